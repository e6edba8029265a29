/*
 * An AppCompatButton that adds no behaviour. Its three constructors mirror the superclass's, so it
 * can be built in code or inflated from XML, with or without a style attribute.
 */
package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The framework's button, for use in layouts
 */
public class AimButton extends AppCompatButton {

    public AimButton(Context context) {
        super(context);
    }

    public AimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AimButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
