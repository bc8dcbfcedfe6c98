package com.fenvaro.tools.led_scroller.ui.view;

/** The SharedPreferences file that holds the scroller's settings, and its keys. */
public final class ViewConstants {
    public static final String PREFS_NAME = "led_scroller_settings";

    public static final String KEY_SCROLL_MODE = "scroll_mode";
    public static final String KEY_SCROLL_SPEED = "scroll_speed";
    public static final String KEY_SHOW_TEXT_SIZE = "show_text_size";
    public static final String KEY_FONT_INDEX = "font_index";
    public static final String KEY_SECONDARY = "secondary";
    public static final String KEY_FLASH = "flash";
    public static final String KEY_FILL = "fill";
    public static final String KEY_STROKE = "stroke";
    public static final String KEY_TEXT_COLOR = "text_color";

    /** Amber, opaque, so that it reads on a black screen. */
    public static final int DEFAULT_TEXT_COLOR = 0xFFFFB300;

    private ViewConstants() {
    }
}
