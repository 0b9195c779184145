/*
 * Stand-in for the PassCodeView library, which no registry reachable here serves: four dots and
 * ten digit keys, with only the members this app calls.
 */
package in.arjsna.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PassCodeView extends LinearLayout {

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    /**
     * The dot count is fixed at four here, unlike the library, which takes the number of digits
     * from a layout attribute.
     */
    private final ImageView[] dots = new ImageView[4];
    private String digits = "";
    private boolean error;
    private int emptyDrawable;
    private int filledDrawable;
    private TextChangeListener listener;

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        addView(row);
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(context);
            dots[i].setPadding(8, 8, 8, 8);
            row.addView(dots[i]);
        }
        // keys 1 to 9 in rows of three, then 0
        for (int k = 0; k < 10; k++) {
            if (k % 3 == 0) {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                addView(row);
            }
            final String digit = String.valueOf((k + 1) % 10);
            Button key = new Button(context);
            key.setText(digit);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(digit);
                }
            });
            row.addView(key);
        }
    }

    private void press(String digit) {
        if (digits.length() == dots.length) {
            return;
        }
        error = false;
        digits += digit;
        showDots();
        if (listener != null) {
            listener.onTextChanged(digits);
        }
    }

    private void showDots() {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setImageResource(i < digits.length() ? filledDrawable : emptyDrawable);
            if (error) {
                dots[i].setColorFilter(Color.RED);
            } else {
                dots[i].clearColorFilter();
            }
        }
    }

    public void setEmptyDrawable(int resId) {
        emptyDrawable = resId;
        showDots();
    }

    public void setFilledDrawable(int resId) {
        filledDrawable = resId;
        showDots();
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public void reset() {
        digits = "";
        error = false;
        showDots();
    }

    /** Marks the entry wrong (red dots) and clears it, so that the next entry starts afresh. */
    public void setError(boolean error) {
        digits = "";
        this.error = error;
        showDots();
    }
}
