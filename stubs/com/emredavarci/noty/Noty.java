/*
 * Stand-in for the Noty library, which no registry reachable here serves: a warning box with a
 * message, put into the given layout, with only the members this app calls.
 */
package com.emredavarci.noty;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Noty {

    public enum WarningStyle { SIMPLE }

    private final TextView box;
    private final RelativeLayout layout;

    private Noty(Context context, String message, RelativeLayout layout) {
        this.layout = layout;
        box = new TextView(context);
        box.setText(message);
        box.setTextColor(Color.WHITE);
        box.setPadding(32, 32, 32, 32);
    }

    /**
     * The style argument is ignored in this stub, unlike Noty, where it sets the kind of box
     * shown.
     */
    public static Noty init(Context context, String message, RelativeLayout layout, WarningStyle style) {
        return new Noty(context, message, layout);
    }

    public Noty setWarningBoxBgColor(String color) {
        box.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public void show() {
        layout.addView(box, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }
}
