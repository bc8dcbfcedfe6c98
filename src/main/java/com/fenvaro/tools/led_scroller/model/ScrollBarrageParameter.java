package com.fenvaro.tools.led_scroller.model;

/** A snapshot of the scroller's text and settings; booleans are stored as 1 or 0. */
public class ScrollBarrageParameter {
    public String text;
    public int scrollMode;
    public int showTextSize;
    public int fontIndex;
    public int textColor;
    public float scrollSpeed;
    public int secondaryEnabled;
    public int flashEnabled;
    public int fillEnabled;
    public int strokeEnabled;
}
