/* Stand-in for the MPAndroidChart v2 chart renderer: it holds what it is given and draws nothing. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

public interface XAxisValueFormatter {
    String getXValue(String original, int index, ViewPortHandler viewPortHandler);
}
