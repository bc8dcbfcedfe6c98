/*
 * Checks the scroller view's saved settings and defaults, its offsets per mode and speed, flash,
 * fill and stroke drawing, fonts, snapshot, measuring and empty or screenless cases. Tests seed
 * settings with prefs() before view() inflates, because the view reads them when it is built.
 * started() readies the ticker, tick() runs one step by hand, and draw() with ink() turns a frame
 * into boxes of pixels for position checks.
 */
package com.fenvaro.tools.led_scroller.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvaro.tools.led_scroller.R;
import com.fenvaro.tools.led_scroller.model.ScrollBarrageParameter;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The view as MainActivity's layout inflates it with the app's context and preferences. The main
 * looper stays paused and each tick is run by hand: it is idled only while no ticker re-posts itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallScrollBarrageTextViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Edits the same preferences file the view reads; callers commit before calling view(), since
     * later edits don't reach a view that is already built.
     */
    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences(ViewConstants.PREFS_NAME, Context.MODE_PRIVATE).edit();
    }

    private SmallScrollBarrageTextView view() {
        // The layout's root is the scroller view itself, which the cast relies on; no parent is
        // given.
        return (SmallScrollBarrageTextView) LayoutInflater.from(app).inflate(R.layout.activity_main, null);
    }

    /** The view set going as MainActivity does, once the tasks queued before it have run. */
    private SmallScrollBarrageTextView started() {
        SmallScrollBarrageTextView view = view();
        // Idling is only safe here, before the scroll starts: once the ticker re-posts itself,
        // idling would keep running it.
        shadowOf(Looper.getMainLooper()).idle();
        // Passing the current size back mirrors MainActivity; as
        // sizeAndModeChangesRestartTheScroll shows, this resets the offset and starts the ticker.
        view.setShowTextSize(view.showTextSize);
        return view;
    }

    /** Runs the next posted ticker as if 10 ms had passed since the last tick. */
    private static void tick(SmallScrollBarrageTextView view) {
        // Clearing lastTickTime makes each tick count as one full step, so offsets move by a fixed
        // amount, e.g. 10 px at the default speed 0.8.
        view.lastTickTime = 0;
        // Runs only the head task; the ticker it re-posts waits for the next tick() call.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static Bitmap draw(SmallScrollBarrageTextView view) {
        // Width and height are swapped to match the view's measured size, screenHeight wide and
        // screenWidth tall.
        Bitmap bitmap = Bitmap.createBitmap(view.screenHeight, view.screenWidth, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The box of the pixels in the given colour, or of all painted pixels where the colour is 0. */
    private static Rect ink(Bitmap bitmap, int color) {
        // The box starts inverted so the first union sets it to that pixel; when nothing matches,
        // right stays -1, which the empty-text test reads as nothing drawn.
        Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // An exact colour match leaves out blended edge pixels, and colour 0 instead
                // counts any pixel that is not fully transparent.
                if (color == 0 ? Color.alpha(pixel) > 0 : pixel == color) {
                    box.union(x, y);
                }
            }
        }
        return box;
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void takesSavedSettingsOrDefaults() {
        // With no saved keys, the view gets mode 1, speed 0.8, size 180, the default typeface,
        // amber and every effect off, so it has no flash animator.
        SmallScrollBarrageTextView plain = view();
        assertEquals(1, plain.scrollMode);
        assertEquals(0.8f, plain.scrollSpeed, 0);
        assertEquals(180, plain.showTextSize);
        assertSame(Typeface.DEFAULT, plain.getTypeface());
        assertEquals(ViewConstants.DEFAULT_TEXT_COLOR, plain.textColor);
        assertFalse(plain.fillEnabled || plain.strokeEnabled || plain.flashEnabled || plain.secondaryEnabled);
        assertNull(plain.flashAnimator);

        // Every key is saved in one commit before the second inflation, and a saved flash setting
        // already has its animator started by the end of construction.
        prefs().putInt(ViewConstants.KEY_SCROLL_MODE, 2).putFloat(ViewConstants.KEY_SCROLL_SPEED, 0.4f)
                .putInt(ViewConstants.KEY_SHOW_TEXT_SIZE, 50).putInt(ViewConstants.KEY_FONT_INDEX, 3)
                .putBoolean(ViewConstants.KEY_SECONDARY, true).putBoolean(ViewConstants.KEY_FLASH, true)
                .putBoolean(ViewConstants.KEY_FILL, true).putBoolean(ViewConstants.KEY_STROKE, true)
                .putInt(ViewConstants.KEY_TEXT_COLOR, Color.GREEN).commit();
        SmallScrollBarrageTextView saved = view();
        assertEquals(2, saved.scrollMode);
        assertEquals(0.4f, saved.scrollSpeed, 0);
        assertEquals(50, saved.showTextSize);
        assertEquals(3, saved.fontIndex);
        assertEquals(Color.GREEN, saved.textColor);
        assertTrue(saved.fillEnabled && saved.strokeEnabled && saved.flashEnabled && saved.secondaryEnabled);
        assertTrue(saved.flashAnimator.isStarted());
    }

    @Test
    public void modeOneScrollsDownFromTheWidthOtherModesUpFromZeroAndBothWrap() {
        SmallScrollBarrageTextView view = started();
        // Mode 1 starts at screenHeight, and one tick at 0.8 moves it down by 10.
        assertEquals(view.screenHeight, view.scrollOffset, 0);
        tick(view);
        assertEquals(view.screenHeight - 10, view.scrollOffset, 0);
        view.scrollOffset = 20;
        // At offset 20 the coloured text's left edge lies within a tenth of the text size of 20,
        // and it is centred on halfWidth, so x is the scroll axis.
        Rect ink = ink(draw(view), view.textColor);
        assertEquals(view.halfWidth, ink.centerY(), view.showTextSize / 10f);
        assertEquals(view.scrollOffset, ink.left, view.showTextSize / 10f);
        view.scrollOffset = 0;
        // Offset 0 does not wrap: it keeps falling to -10.
        tick(view);
        assertEquals(-10, view.scrollOffset, 0);
        Rect text = new Rect();
        view.getPaint().getTextBounds(view.getShowText(), 0, view.getShowText().length(), text);
        // At minus the text's width the text is wholly off the left edge, so the next tick wraps
        // to screenHeight.
        view.scrollOffset = -text.width();
        tick(view);
        assertEquals(view.screenHeight, view.scrollOffset, 0);

        // Mode 2 restarts at 0 and climbs 10 per tick, and reaching screenHeight wraps it back to
        // 0.
        view.setScrollAnimation(2);
        assertEquals(0, view.scrollOffset, 0);
        tick(view);
        assertEquals(10, view.scrollOffset, 0);
        view.scrollOffset = view.screenHeight;
        tick(view);
        assertEquals(0, view.scrollOffset, 0);
    }

    @Test
    public void eachSpeedRestartsTheScrollAndStepsByItsPresetOrNotAtAll() {
        SmallScrollBarrageTextView view = started();
        // Each setScrollSpeed restarts at screenHeight, so one tick leaves screenHeight minus the
        // paired step: 1.2 gives 5, 0.8 gives 10, 0.6 gives 15 and 0.4 gives 20, while 1.0 leaves
        // the offset unmoved with scrolling still true.
        float[] speeds = {1.2f, 0.8f, 0.6f, 0.4f, 1.0f};
        int[] steps = {5, 10, 15, 20, 0};
        for (int i = 0; i < speeds.length; i++) {
            view.setScrollSpeed(speeds[i]);
            tick(view);
            assertEquals("speed " + speeds[i], view.screenHeight - steps[i], view.scrollOffset, 0);
        }
        assertTrue(view.scrolling);
    }

    @Test
    public void modeZeroStopsTheTickerAndDrawsTheTextCentred() {
        SmallScrollBarrageTextView view = started();
        view.setScrollAnimation(0);
        // The tick already queued runs once and does not re-post, so the looper ends idle.
        tick(view);
        assertFalse(view.scrolling);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        Rect ink = ink(draw(view), view.textColor);
        // The text is centred on both axes, within 2 px across and a tenth of the text size down.
        assertEquals(view.screenHeight / 2f, ink.exactCenterX(), 2);
        assertEquals(view.halfWidth, ink.exactCenterY(), view.showTextSize / 10f);
    }

    @Test
    public void sizeAndModeChangesRestartTheScroll() {
        SmallScrollBarrageTextView view = started();
        tick(view);
        // Even after a tick, a size change returns the offset to screenHeight and sets both the
        // view's paint and colorPaint to 60.
        view.setShowTextSize(60);
        assertEquals(view.screenHeight, view.scrollOffset, 0);
        assertEquals(60, view.getTextSize(), 0);
        assertEquals(60, view.colorPaint.getTextSize(), 0);

        tick(view);
        // Mode 3 restarts at 0 with endOffset at screenHeight.
        view.setScrollAnimation(3);
        assertEquals(0, view.scrollOffset, 0);
        assertEquals(view.screenHeight, view.endOffset);
    }

    @Test
    public void flashRepeatsOneAlphaAnimationAndOffRestoresFullAlpha() {
        SmallScrollBarrageTextView view = view();
        view.setTextEffectFlash(true);
        ObjectAnimator flash = view.flashAnimator;
        // Enabling twice reuses the one animator rather than starting a second.
        view.setTextEffectFlash(true);
        assertSame(flash, view.flashAnimator);
        assertEquals("alpha", flash.getPropertyName());
        assertEquals(360, flash.getDuration());
        assertEquals(ValueAnimator.INFINITE, shadowOf(flash).getActualRepeatCount());

        assertTrue(flash.isRunning());
        // At 180 ms, half of the 360 ms cycle, alpha is 0.2; at 450 ms, a quarter into the next
        // cycle, it is 0.6.
        flash.setCurrentPlayTime(180);
        assertEquals(0.2f, view.getAlpha(), 0.01f);
        flash.setCurrentPlayTime(360 + 90);
        assertEquals(0.6f, view.getAlpha(), 0.01f);

        // Turning flash off ends and drops the animator and puts alpha back to 1.
        view.setTextEffectFlash(false);
        assertFalse(flash.isStarted());
        assertNull(view.flashAnimator);
        assertEquals(1f, view.getAlpha(), 0);
    }

    @Test
    public void fillDrawsBlackOneStrokeRightAndStrokeAWhiteOutlineUnderTheColour() {
        prefs().putInt(ViewConstants.KEY_SHOW_TEXT_SIZE, 80).putBoolean(ViewConstants.KEY_FILL, true)
                .putBoolean(ViewConstants.KEY_STROKE, true).commit();
        for (int mode : new int[] {1, 0}) {
            SmallScrollBarrageTextView view = view();
            view.setScrollAnimation(mode);
            view.scrollOffset = 20;
            Bitmap bitmap = draw(view);
            Rect white = ink(bitmap, Color.WHITE);
            Rect black = ink(bitmap, Color.BLACK);
            Rect colour = ink(bitmap, view.textColor);
            // The stroke width is a sixteenth of the text size, 5 px at size 80; black extends
            // that far right of white in both modes, but below white only in mode 0.
            float stroke = view.getTextSize() / 16;
            assertEquals("mode " + mode, stroke, black.right - white.right, 1);
            assertEquals(mode == 0 ? stroke : 0, black.bottom - white.bottom, 1);
            assertTrue(white.contains(colour));

            SmallScrollBarrageTextView plain = view();
            // The fields are cleared after inflation, so this view draws without fill or stroke
            // even though the saved settings are on; its coloured box must equal the effects
            // view's box.
            plain.fillEnabled = plain.strokeEnabled = false;
            plain.setScrollAnimation(mode);
            plain.scrollOffset = 20;
            assertEquals(colour, ink(draw(plain), plain.textColor));
        }
    }

    @Test
    public void fontIndexOneToFourLoadsFourAssetFontsAndAnyOtherTheDefault() {
        Set<Float> widths = new HashSet<>();
        float defaultWidth = 0;
        // Index -1 runs first and sets the default width at size 120; indexes 1 to 4 must each
        // differ from it, and 0 and 5 must match it.
        for (int index = -1; index <= 5; index++) {
            prefs().putInt(ViewConstants.KEY_FONT_INDEX, index).commit();
            SmallScrollBarrageTextView view = view();
            view.setShowTextSize(120);
            float width = view.getPaint().measureText(view.getShowText());
            if (index == -1) {
                defaultWidth = width;
                assertSame(Typeface.DEFAULT, view.getTypeface());
            } else if (index >= 1 && index <= 4) {
                assertNotEquals("font " + index, defaultWidth, width, 0);
                widths.add(width);
            } else {
                assertEquals("font " + index, defaultWidth, width, 0);
            }
        }
        // Four distinct widths show that the four fonts are all different.
        assertEquals(4, widths.size());
    }

    @Test
    public void snapshotHoldsTheTextAndCurrentSettingsWithBooleansAsOneOrZero() {
        prefs().putBoolean(ViewConstants.KEY_FILL, true).putInt(ViewConstants.KEY_FONT_INDEX, 2).commit();
        SmallScrollBarrageTextView view = started();
        // The values set after start, not the saved ones, appear in the snapshot, and the three
        // flags left off sum to 0.
        view.setScrollSpeed(0.6f);
        view.setShowTextSize(70);
        ScrollBarrageParameter parameter = view.getScrollBarrageParameter();
        assertEquals(app.getString(R.string.scroll_text), parameter.text);
        assertEquals(1, parameter.scrollMode);
        assertEquals(0.6f, parameter.scrollSpeed, 0);
        assertEquals(70, parameter.showTextSize);
        assertEquals(2, parameter.fontIndex);
        assertEquals(ViewConstants.DEFAULT_TEXT_COLOR, parameter.textColor);
        assertEquals(1, parameter.fillEnabled);
        assertEquals(0, parameter.strokeEnabled + parameter.flashEnabled + parameter.secondaryEnabled);
    }

    @Test
    public void measuresAsTheScreenWithItsSidesSwapped() {
        SmallScrollBarrageTextView view = view();
        // The exact 10 px width and the unspecified height are ignored: the measured width is the
        // screen's height and the measured height is its width.
        view.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), 0);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        assertEquals(screen.heightPixels, view.getMeasuredWidth());
        assertEquals(screen.widthPixels, view.getMeasuredHeight());
    }

    @Test
    public void emptyTextAndAnUnreadableScreenAreHarmless() {
        SmallScrollBarrageTextView empty = started();
        empty.setText("");
        empty.setShowTextSize(80);
        // Empty text paints no pixel at all, so right stays -1.
        assertEquals(-1, ink(draw(empty), 0).right);
        empty.setScrollAnimation(0);
        draw(empty);

        // The wrapper returns itself as the application context and null for the window service,
        // so ScreenUtils.getScreenSize finds no display.
        Context noScreen = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        SmallScrollBarrageTextView blind = new SmallScrollBarrageTextView(noScreen);
        shadowOf(Looper.getMainLooper()).idle();
        blind.setShowTextSize(80);
        // With no screen size, every dimension is 0, the offset is 0, and starting the scroll
        // leaves nothing queued on the looper.
        assertEquals(0, blind.screenWidth + blind.screenHeight + blind.halfWidth);
        assertEquals(0, blind.scrollOffset, 0);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
