/* Stand-in for the MPAndroidChart v2 chart renderer: it holds what it is given and draws nothing. */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
