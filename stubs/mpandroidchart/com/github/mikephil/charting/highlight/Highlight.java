// Stand-in for MPAndroidChart's Highlight: the highlighted value type passed to markers.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
