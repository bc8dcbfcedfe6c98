package com.fenvaro.tools.led_scroller.ui;

import android.app.Activity;
import android.os.Bundle;

import com.fenvaro.tools.led_scroller.R;
import com.fenvaro.tools.led_scroller.ui.view.SmallScrollBarrageTextView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SmallScrollBarrageTextView view = findViewById(R.id.scroll_text);
        // The view reads every saved setting but leaves starting the scroll to its caller.
        view.setShowTextSize(view.showTextSize);
    }
}
