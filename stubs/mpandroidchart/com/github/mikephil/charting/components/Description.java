// Stand-in for MPAndroidChart's Description: a chart description with only the common settings.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
