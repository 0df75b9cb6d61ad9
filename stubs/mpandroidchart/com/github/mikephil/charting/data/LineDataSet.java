// Stand-in for MPAndroidChart's LineDataSet: keeps the line and circle styling it is given for LineChart to draw.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private float lineWidth = 2.5f;
    private float circleRadius = 8f;
    private boolean drawCircles = true;
    private int[] circleColors;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /**
     * With no circle colors set, this follows the set's color. MPAndroidChart keeps a separate
     * circle default that setColor leaves alone.
     */
    public int getCircleColor(int index) {
        return circleColors == null || circleColors.length == 0 ? getColor() : circleColors[index % circleColors.length];
    }

    public void setCircleColors(int... colors) {
        circleColors = colors;
    }
}
