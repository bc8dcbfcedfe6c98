/*
 * Launches MainActivity through Robolectric on the instrumentation's main thread, lets real time
 * pass, and checks that the layout's view shows the string resource in mode 1 and has moved. It
 * then tears the activity down and checks that no scroll ticker is left queued. One-element arrays
 * carry values out of the runOnMainSync lambdas, because a lambda can only capture effectively
 * final locals.
 */
package com.fenvaro.tools.led_scroller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenvaro.tools.led_scroller.R;
import com.fenvaro.tools.led_scroller.ui.view.SmallScrollBarrageTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/** Starts the app: MainActivity, with the main looper on its own thread so the text scrolls in real time. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MainActivityTest {
    @Test
    public void startShowsTheLayoutTextAndScrollsIt() throws InterruptedException {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A generic array can't be created directly, so a raw ActivityController array is
        // assigned, which needs the unchecked suppression.
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity>[] activity = new ActivityController[1];
        SmallScrollBarrageTextView[] view = new SmallScrollBarrageTextView[1];
        float[] offset = new float[1];
        boolean[] queued = new boolean[1];
        instrumentation.runOnMainSync(() -> view[0] = (activity[0] = Robolectric.buildActivity(MainActivity.class))
                .setup().get().findViewById(R.id.scroll_text));
        // The sleep is on the test thread, so the looper running on its own thread is free to run
        // ticks for about 100 ms.
        Thread.sleep(100);
        instrumentation.runOnMainSync(() -> offset[0] = view[0].scrollOffset);

        assertEquals(view[0].getContext().getString(R.string.scroll_text), view[0].getShowText());
        assertEquals(1, view[0].scrollMode);
        assertTrue(view[0].scrolling);
        // In mode 1 the offset starts at screenHeight and falls with each tick, so a value
        // strictly between 0 and screenHeight shows that ticks ran and the text has not yet
        // wrapped.
        assertTrue("scrolled from " + view[0].screenHeight + " to " + offset[0],
                offset[0] < view[0].screenHeight && offset[0] > 0);

        instrumentation.runOnMainSync(() -> {
            activity[0].pause().stop().destroy();
            // Checked in the same main-thread block as the teardown, so no tick can run and
            // re-post between destroy and the check.
            queued[0] = view[0].handler.hasCallbacks(view[0].scrollTicker);
        });
        assertFalse("the ticker outlives the screen", queued[0]);
    }
}
