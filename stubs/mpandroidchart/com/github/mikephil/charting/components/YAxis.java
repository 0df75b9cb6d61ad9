// Stand-in for MPAndroidChart's YAxis: an axis with only the common settings.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
