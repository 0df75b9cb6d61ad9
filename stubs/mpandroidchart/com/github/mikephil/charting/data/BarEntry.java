// Stand-in for MPAndroidChart's BarEntry: a bar value or a stack whose y is the sum of its parts.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float[] vals) {
        super(x, 0f);
        yVals = vals;
        for (float v : vals) {
            y += v;
            low += Math.min(v, 0f);
        }
    }

    public float[] getYVals() {
        return yVals;
    }

    public float getPositiveSum() {
        return yVals == null ? Math.max(y, 0f) : y - low;
    }

    public float getNegativeSum() {
        return yVals == null ? Math.min(y, 0f) : low;
    }
}
