// Stand-in for MPAndroidChart's Legend: keeps the alignment it is given.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }
}
