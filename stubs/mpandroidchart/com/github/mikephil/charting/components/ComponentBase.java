// Stand-in for MPAndroidChart's ComponentBase: keeps the text size (in dp) and color it is given.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
