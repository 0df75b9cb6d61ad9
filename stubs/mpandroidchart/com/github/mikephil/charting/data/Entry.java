// Stand-in for MPAndroidChart's Entry: keeps the x and y values and the attached data object.
package com.github.mikephil.charting.data;

public class Entry {
    float x;
    float y;
    float low;
    private Object data;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
        low = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
