/*
 * Stand-in for the TextFieldBoxes library's ExtendedEditText, which no registry reachable here
 * serves: a plain EditText for the layouts, with only the members this app calls.
 */
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ExtendedEditText extends EditText {

    /**
     * Unlike the library, prefix and suffix attributes are ignored.
     */
    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
