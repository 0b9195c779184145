/*
 * Stand-in for the TextFieldBoxes library's ExtendedEditText, which no registry reachable here
 * serves: an EditText that draws a prefix in front of the typed text, with only the members this
 * app calls.
 */
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class ExtendedEditText extends EditText {
    private String prefix = "";
    private int prefixLeft;

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The prefix is drawn before the text and is not part of getText(). */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
        prefixLeft = getPaddingLeft();
        setPadding(prefixLeft + (int) getPaint().measureText(prefix), getPaddingTop(),
                getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(getPaint());
        paint.setColor(getCurrentHintTextColor());
        canvas.drawText(prefix, getScrollX() + prefixLeft, getLineBounds(0, null), paint);
    }
}
