/*
 * TextView that renders with the application's icon typeface and is clickable by default; the
 * shorter constructors chain to the three-argument one, so every instance gets both settings.
 */
package com.elrevia.ppa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elrevia.ppa.PhysiologyApplication;

public class Icon extends TextView {
    public Icon(Context context) {
        this(context, null);
    }

    public Icon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Icon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(PhysiologyApplication.getInstance().getIconTypeface());
        setClickable(true);
    }
}
