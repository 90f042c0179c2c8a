/* Stand-in for the MPAndroidChart v2 chart renderer: it holds what it is given and draws nothing. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

public class XAxis {
    private XAxisValueFormatter valueFormatter;
    private XAxisPosition position;

    public enum XAxisPosition { BOTTOM }

    public void setValueFormatter(XAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
