// Stand-in for MPAndroidChart's ComponentBase: keeps the text size and color it is given.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private float textSize = 10f;
    private int textColor;

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
