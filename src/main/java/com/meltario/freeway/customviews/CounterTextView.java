package com.meltario.freeway.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One digit slot of the balance counter. CounterViewHandler stores the digit to show in the view's
 * tag and then calls setDigit with it.
 */
public class CounterTextView extends TextView {

    /**
     * The digit on display; -1 until the first setDigit.
     */
    private int digit = -1;

    public CounterTextView(Context context) {
        super(context);
    }

    public CounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CounterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows a single digit, 0 to 9. A value outside that range keeps its last decimal place, so 12
     * shows 2. Setting the digit already on display leaves the text untouched.
     */
    public void setDigit(int value) {
        int newDigit = Math.abs(value) % 10;
        if (newDigit != digit) {
            digit = newDigit;
            setText(String.valueOf(newDigit));
        }
    }
}
