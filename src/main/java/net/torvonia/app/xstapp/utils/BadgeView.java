/*
 * Turns a text view into a pill-shaped count badge with centred, single-line text.
 */
package net.torvonia.app.xstapp.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * 未读数角标：文字居中的圆角小标签，底色取布局里设的背景色（没有时为红色）
 */
public class BadgeView extends AppCompatTextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        // Uses the platform textViewStyle as the default style, so ordinary text view attributes
        // apply.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        GradientDrawable shape = new GradientDrawable();
        // The super constructor has already applied any XML background. Only a plain colour
        // drawable keeps its colour; any other background, or none, becomes red.
        shape.setColor(getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.RED);
        // A 100 dp radius is larger than half the badge height, so both ends come out fully round.
        shape.setCornerRadius(100 * getResources().getDisplayMetrics().density);
        setBackground(shape);
        setGravity(Gravity.CENTER);
        setSingleLine();
        // With a 16 dp minimum width, a single digit still gets a round badge rather than a narrow
        // oval.
        setMinWidth((int) (16 * getResources().getDisplayMetrics().density));
    }
}
