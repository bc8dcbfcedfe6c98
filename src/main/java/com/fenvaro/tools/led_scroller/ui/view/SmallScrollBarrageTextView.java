/*
 * Draws one text string in a view measured with the screen's width and height swapped. In mode 0
 * the text is a still block centred in the view; in other modes it is a single line moving along
 * the x axis. Settings are read from shared preferences at construction, changed through the
 * public setters, and read back as a ScrollBarrageParameter. Mode, size and speed changes all end
 * in setScrollState, which refreshes the three paints, resets startOffset and endOffset, and posts
 * ScrollTicker. The ticker steps scrollOffset on the view's Handler and requests redraws, and
 * onDraw paints an offset shadow, an outline and the coloured text, in that order.
 */
package com.fenvaro.tools.led_scroller.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.fenvaro.tools.led_scroller.model.ScrollBarrageParameter;
import com.fenvaro.tools.led_scroller.util.DensityUtils;
import com.fenvaro.tools.led_scroller.util.ScreenUtils;

public class SmallScrollBarrageTextView extends AppCompatTextView {
    public Context context;

    /**
     * Screen size in pixels from ScreenUtils. Both stay 0 when it returns null, and then
     * setScrollState starts no scrolling and mode 0 sizing in setShowTextSize is skipped.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Half of screenWidth. Because onMeasure gives the view a height of screenWidth, this is the
     * vertical centre that onDraw aligns the text on.
     */
    public int halfWidth = 0;

    public boolean firstInit = true;
    /**
     * While true, the ticker keeps stepping and re-posting itself; mode 0 clears it.
     */
    public boolean scrolling = true;
    public Handler handler = new Handler();
    public ScrollTicker scrollTicker = new ScrollTicker();
    /**
     * Wall-clock time of the last offset step, so the ticker spaces steps more than 10 ms apart.
     */
    public long lastTickTime;

    /**
     * The x range of scrollOffset: mode 1 counts down from startOffset to endOffset, and other
     * non-zero modes count up. In mode 0, setShowTextSize instead stores the laid-out text's
     * vertical span here.
     */
    public int startOffset;
    public int endOffset;
    /**
     * The x position where onDraw starts the text in the scrolling modes.
     */
    public float scrollOffset;

    /**
     * 0 shows the text still and centred, 1 moves it toward smaller x, and any other value moves
     * it toward larger x.
     */
    public int scrollMode;
    public int showTextSize;
    /**
     * Only the presets 1.2, 0.8, 0.6 and 0.4 move the text, and a smaller value gives a larger
     * step per tick.
     */
    public float scrollSpeed;
    public int fontIndex;

    public int textColor;

    public boolean secondaryEnabled;
    public boolean flashEnabled;
    public boolean fillEnabled;
    public boolean strokeEnabled;

    /**
     * Non-null only while flashing, so enabling flash twice does not start a second animator.
     */
    public ObjectAnimator flashAnimator;

    /**
     * Rebuilt on every mode 0 draw pass.
     */
    public StaticLayout layout;
    /**
     * Black paint drawn first as a shadow, and only when fill is on.
     */
    public TextPaint primaryPaint;
    /**
     * White fill-and-stroke paint that draws an outline around each glyph, and only when stroke is
     * on.
     */
    public TextPaint outlinePaint;
    /**
     * Draws the text in textColor and is always drawn, on top of the other two passes.
     */
    public TextPaint colorPaint;
    /**
     * Filled with the measured text bounds by the update methods; setScrollState reads its width
     * for mode 1's end offset.
     */
    public Rect textBounds;
    public Rect tempBounds;
    public Rect outlineBounds;
    /**
     * The TextView's own paint, so the size and typeface set on the view reach the other paints
     * when the update methods copy them.
     */
    public TextPaint basePaint;
    /**
     * The top of the last StaticLayout drawn in mode 0, as written by onDraw.
     */
    public float textY;

    public SmallScrollBarrageTextView(Context context) {
        this(context,null);
    }

    public SmallScrollBarrageTextView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SmallScrollBarrageTextView(Context context, AttributeSet attrs, int defStyle) {
        // Both the superclass and the context field get the application context, so the view keeps
        // that context rather than the one passed in.
        super(context.getApplicationContext(), attrs, defStyle);

        this.context = context.getApplicationContext();

        // Each setting has a default when absent: scroll mode 1, speed 0.8 (a 10 px step), 120 dp
        // converted to pixels for the size, font 0, colour from ViewConstants, and every effect
        // off.
        SharedPreferences preferences = this.context.getSharedPreferences(ViewConstants.PREFS_NAME,Context.MODE_PRIVATE);
        this.scrollMode = preferences.getInt(ViewConstants.KEY_SCROLL_MODE,1);
        this.scrollSpeed = preferences.getFloat(ViewConstants.KEY_SCROLL_SPEED,0.8f);
        this.showTextSize = preferences.getInt(ViewConstants.KEY_SHOW_TEXT_SIZE,DensityUtils.dpToPx(this.context,120));
        this.fontIndex = preferences.getInt(ViewConstants.KEY_FONT_INDEX,0);
        this.secondaryEnabled = preferences.getBoolean(ViewConstants.KEY_SECONDARY,false);
        this.flashEnabled = preferences.getBoolean(ViewConstants.KEY_FLASH,false);
        this.fillEnabled = preferences.getBoolean(ViewConstants.KEY_FILL,false);
        this.strokeEnabled = preferences.getBoolean(ViewConstants.KEY_STROKE,false);
        this.textColor = preferences.getInt(ViewConstants.KEY_TEXT_COLOR,ViewConstants.DEFAULT_TEXT_COLOR);

        // The screen size is read only here, so the measured size and offsets keep the values from
        // construction.
        getScreenWidthAndHeight();

        setLayerType(LAYER_TYPE_HARDWARE, null);
        // The three paints are layered by onDraw as shadow, outline and coloured text.
        if (primaryPaint == null) {
            primaryPaint = new TextPaint();
            primaryPaint.setColor(Color.BLACK);
        }

        if (outlinePaint == null) {
            outlinePaint = new TextPaint();
            outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            outlinePaint.setColor(Color.WHITE);
        }

        if (colorPaint == null) {
            colorPaint = new TextPaint();
            colorPaint.setStyle(Paint.Style.FILL);
        }

        if (textBounds == null) {
            textBounds = new Rect();
        }
        if (tempBounds == null){
            tempBounds = new Rect();
        }
        if (outlineBounds == null) {
            outlineBounds = new Rect();
        }

        if (basePaint == null) {
            this.basePaint = getPaint();
        }

        setTypeface(fontIndex);

        if (!firstInit){
            setShowTextSize(this.showTextSize);
        }

        firstInit = false;

        setBarrageTextColor(this.textColor);
        setFillEnabled(this.fillEnabled);
        setStrokeEnabled(this.strokeEnabled);
        invalidate();

        // Called last; with flash on, this starts the endless alpha loop as soon as the view is
        // built.
        setTextEffectFlash(this.flashEnabled);
    }

    /**
     * Maps font indexes 1 to 4 to asset fonts, while 0 and any other index use the default
     * typeface. Each call loads a new Typeface from the assets.
     */
    private void setTypeface(int fontIndex){
        this.fontIndex = fontIndex;
        String fontPath = null;
        switch (this.fontIndex){
            case 0:
                setTypeface(Typeface.DEFAULT);
                return;
            case 1:
                fontPath = "fonts/font_square_dots.otf";
                break;
            case 2:
                fontPath = "fonts/font_circle_dots.otf";
                break;
            case 3:
                fontPath = "fonts/font_serat.ttf";
                break;
            case 4:
                fontPath = "fonts/font_trueno.otf";
                break;
            default:
                setTypeface(Typeface.DEFAULT);
                return;
        }

        if (fontPath != null){
            Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), fontPath);
            setTypeface(typeface);
        }
    }

    /**
     * Returns before touching any field when ScreenUtils gives null, so the sizes keep their
     * previous values, which are 0 on the first call.
     */
    private void getScreenWidthAndHeight() {
        Point point = ScreenUtils.getScreenSize(this.context);
        if (point == null) {
            return;
        }
        this.screenWidth = point.x;
        this.halfWidth = this.screenWidth / 2;
        this.screenHeight = point.y;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(this.screenHeight, this.screenWidth);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The ticker re-posts itself while scrolling, so it is taken off the queue here; else it
        // would run, and hold the view, after the view has left its window.
        handler.removeCallbacks(scrollTicker);
    }

    public String getShowText(){
        return getText().toString();

    }

    /**
     * A mode change goes through setShowTextSize, so the offsets are recomputed for the new mode
     * before setScrollState restarts it.
     */
    public void setScrollAnimation(int scrollMode) {
        this.scrollMode = scrollMode;
        setShowTextSize(showTextSize);
    }

    /**
     * Restarts the scroll from startOffset through setScrollState, and the ticker uses the new
     * step on its next run.
     */
    public void setScrollSpeed(float speed) {
        this.scrollSpeed = speed;
        setScrollState(this.scrollMode);
    }

    /**
     * Applies the size in pixels, recomputes the offset range for the current mode, refreshes the
     * shadow paint when it is used, and restarts the scroll state.
     */
    public void setShowTextSize(int textSize) {
        this.showTextSize = textSize;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (scrollMode == 0){
            if (screenHeight > 0){
                TextPaint textPaint = new TextPaint();
                textPaint.set(getPaint());
                textPaint.setTextSize(showTextSize);
                // The text is wrapped into centred lines in a box screenHeight wide. The offsets
                // then span from the top of the second line to the bottom of the last, centred in
                // screenHeight and padded by one stroke width (textSize/16).
                StaticLayout staticLayout = new StaticLayout(getShowText(),textPaint,screenHeight, Layout.Alignment.ALIGN_CENTER,1.0f,0,true);
                int textLineCount = staticLayout.getLineCount();
                int topSpace = (screenHeight - staticLayout.getHeight()) / 2;
                int topOffset = staticLayout.getLineTop(1);
                int bottomOffset = staticLayout.getLineBottom(textLineCount - 1);
                startOffset = (int) (topSpace + topOffset - getTextSize() / 16);
                endOffset = (int) (topSpace + bottomOffset + getTextSize() / 16);
            }
        }else {
            Rect textBounds = new Rect();
            getPaint().getTextBounds(getShowText(), 0, getShowText().length(), textBounds);

            // Example: at textSize 320 the stroke width is 20, so text 800 px wide keeps a range
            // only when endOffset is at least 840. In mode 1 the range then runs from that old
            // endOffset down to −800; below 840, both offsets reset to 0.
            if (endOffset >= textBounds.width() + 2 * getTextSize() / 16) {
                if (scrollMode == 1) {
                    this.startOffset = endOffset;
                    this.endOffset = -textBounds.width();
                }
            } else {
                this.startOffset = 0;
                this.endOffset = 0;
            }
        }

        if (secondaryEnabled || fillEnabled){
            updatePrimaryPaint();
        }
        // For non-zero modes, setScrollState overwrites these offsets again once the screen size
        // is known.
        setScrollState(scrollMode);
    }

    /**
     * A snapshot of the current settings, with each boolean effect stored as 1 or 0.
     */
    public ScrollBarrageParameter getScrollBarrageParameter(){
        ScrollBarrageParameter parameter = new ScrollBarrageParameter();
        parameter.text = getShowText();
        parameter.scrollMode = this.scrollMode;
        parameter.scrollSpeed = this.scrollSpeed;
        parameter.showTextSize = this.showTextSize;
        parameter.fontIndex = this.fontIndex;
        parameter.secondaryEnabled = this.secondaryEnabled ? 1 : 0;
        parameter.flashEnabled = this.flashEnabled ? 1 : 0;
        parameter.fillEnabled = this.fillEnabled ? 1 : 0;
        parameter.strokeEnabled = this.strokeEnabled ? 1 : 0;
        parameter.textColor = this.textColor;
        return parameter;
    }

    /**
     * Enabling starts an endless linear alpha cycle from 1 to 0.2 and back every 360 ms. Disabling
     * cancels it and restores full opacity so the text is not left faded.
     */
    public void setTextEffectFlash(boolean enabled) {
        this.flashEnabled = enabled;
        if (this.flashEnabled) {
            if (flashAnimator == null) {
                flashAnimator = ObjectAnimator.ofFloat(this,"alpha",1.0f,0.2f,1.0f);
                flashAnimator.setDuration(360);
                flashAnimator.setRepeatCount(ValueAnimator.INFINITE);
                flashAnimator.setInterpolator(new LinearInterpolator());
                flashAnimator.start();
            }
        } else {
            if (flashAnimator != null){
                flashAnimator.cancel();
                this.setAlpha(1.0f);
                flashAnimator = null;
            }
        }
    }



    /**
     * Refreshes all three paints first, because mode 1 needs the textBounds that updateColorPaint
     * measures. It then either restarts the scroll and posts the ticker for non-zero modes, or
     * stops the ticker and redraws the still text for mode 0.
     */
    public final void setScrollState(int scrollMode) {
        updatePrimaryPaint();
        updateOutlinePaint();
        updateColorPaint();
        if (scrollMode != 0){
            if (this.screenHeight == 0 || this.screenWidth == 0) {
                return;
            }

            if (scrollMode == 1) {
                // Offsets set here replace any that the update calls above assigned. Mode 1 runs
                // from screenHeight down to minus the text width (textBounds, which updateColorPaint
                // has just measured), so the text leaves the view before it starts over; other
                // non-zero modes run from 0 up to screenHeight.
                this.startOffset = this.screenHeight;
                this.endOffset = -textBounds.width();
            } else {
                this.startOffset = 0;
                this.endOffset = this.screenHeight;
            }

            // Each call restarts from the start of the range rather than continuing from the
            // current position.
            this.scrollOffset = startOffset;
            this.scrolling = true;

            if (this.handler != null){
                this.handler.post(this.scrollTicker);
            }
        }else {
            // The ticker sees false on its next run and stops re-posting.
            if (scrolling){
                scrolling = false;
            }
            this.postInvalidate();
        }
    }

    /**
     * These setters only store values, which the update methods and onDraw read later.
     */
    private void setBarrageTextColor(int color){
        this.textColor = color;
    }

    private void setFillEnabled(boolean enabled){
        this.fillEnabled = enabled;
    }

    private void setStrokeEnabled(boolean enabled){
        this.strokeEnabled = enabled;
    }

    /**
     * Acts only when fill is on. It copies the size and typeface from the view's paint, and when
     * the outline is also on it thickens the shadow by one stroke width so the shadow matches the
     * outlined glyphs.
     */
    public final void updatePrimaryPaint(){
        if (fillEnabled) {
            primaryPaint.setTextSize(basePaint.getTextSize());
            primaryPaint.setTypeface(basePaint.getTypeface());
            if (strokeEnabled) {
                primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                primaryPaint.setStrokeWidth(getTextSize() / 16);
            } else {
                primaryPaint.setStyle(Paint.Style.FILL);
            }

            if (scrollMode != 0){
                // This check rewrites the range only when endOffset already exceeds the text width
                // plus two stroke widths. Otherwise it leaves the offsets as they are.
                getPaint().getTextBounds(getShowText(), 0, getShowText().length(), textBounds);
                if (endOffset >= textBounds.width() + 2 * (getTextSize() / 16)) {
                    if (scrollMode == 1) {
                        startOffset = endOffset;
                        endOffset = -textBounds.width();
                    } else {
                        startOffset = 0;
                        endOffset = startOffset;
                    }
                }
            }
        }
    }

    /**
     * Acts only when the outline is on, giving a stroke of textSize/16 around each glyph.
     */
    public final void updateOutlinePaint(){
        if (strokeEnabled){
            outlinePaint.setTextSize(basePaint.getTextSize());
            outlinePaint.setTypeface(basePaint.getTypeface());

            outlinePaint.setStrokeWidth(getTextSize() / 16);
            if (scrollMode != 0){
                getPaint().getTextBounds(getShowText(), 0, getShowText().length(), textBounds);
                if (endOffset >= textBounds.width() + 2 * (getTextSize() / 16)) {
                    if (scrollMode == 1) {
                        startOffset = endOffset;
                        endOffset = -textBounds.width();
                    } else {
                        startOffset = 0;
                        endOffset = startOffset;
                    }
                }
            }
        }
    }

    /**
     * Runs every time, so after setScrollState, textBounds always holds the current text's bounds
     * in the scrolling modes.
     */
    public final void updateColorPaint(){
        colorPaint.setTextSize(basePaint.getTextSize());
        colorPaint.setTypeface(basePaint.getTypeface());
        colorPaint.setColor(textColor);
        if (scrollMode != 0){
            getPaint().getTextBounds(getShowText(), 0, getShowText().length(), textBounds);
            if (endOffset >= textBounds.width() + 2 * (getTextSize() / 16)) {
                if (scrollMode == 1) {
                    startOffset = endOffset;
                    endOffset = -textBounds.width();
                } else {
                    startOffset = 0;
                    endOffset = startOffset;
                }
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The scroll modes centre the text on halfWidth, one baseline for the three passes.
        float baseline = halfWidth - (colorPaint.ascent() + colorPaint.descent()) / 2;
        // Example: with halfWidth 540, ascent −100 and descent 30, the baseline is 540 − (−70)/2 =
        // 575.
        if (fillEnabled) {
            if (scrollMode == 0) {
                if (layout != null) {
                    layout = null;
                }
                // Rebuilt on every draw from the current text. This shadow pass is shifted right
                // and down by one stroke width from the other passes.
                layout = new StaticLayout(getShowText(), primaryPaint, screenHeight, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
                canvas.save();
                // Example: with halfWidth 540 and textHeight 200, translateY = 540 - 100 = 440
                // before the stroke-width shift.
                int textHeight = Math.abs(layout.getTopPadding()) + layout.getHeight() - Math.abs(layout.getBottomPadding());
                float translateX = getTextSize() / 16;
                float translateY = halfWidth - textHeight / 2 + getTextSize() / 16;
                textY = translateY;
                canvas.translate(translateX, translateY);
                layout.draw(canvas);
                canvas.restore();

            } else {
                // The shadow is shifted right by one stroke width from scrollOffset, on the shared
                // baseline.
                canvas.drawText(this.getShowText(),scrollOffset + getTextSize() / 16,baseline,primaryPaint);
            }
        }

        if (strokeEnabled) {
            if (scrollMode == 0) {
                if (layout != null) {
                    layout = null;
                }
                // The outline pass is not shifted, so it lines up with the colour pass drawn after
                // it.
                layout = new StaticLayout(getShowText(), outlinePaint, screenHeight, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
                canvas.save();
                int textHeight = Math.abs(layout.getTopPadding()) + layout.getHeight() - Math.abs(layout.getBottomPadding());
                float translateX = 0;
                float translateY = halfWidth - textHeight / 2;
                textY = translateY;
                canvas.translate(translateX, translateY);
                layout.draw(canvas);
                canvas.restore();

            }else {
                canvas.drawText(getShowText(), scrollOffset, baseline, outlinePaint);
            }
        }

        if (scrollMode == 0) {
            if (layout != null) {
                layout = null;
            }
            // The colour pass is drawn last so it sits over the shadow and outline.
            layout = new StaticLayout(getShowText(), colorPaint, screenHeight, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
            canvas.save();
            int textHeight = Math.abs(layout.getTopPadding()) + layout.getHeight() - Math.abs(layout.getBottomPadding());
            float translateX = 0;
            float translateY = halfWidth - textHeight / 2;
            textY = translateY;
            canvas.translate(translateX, translateY);
            layout.draw(canvas);
            canvas.restore();
        }else {
            canvas.drawText(getShowText(), scrollOffset, baseline, colorPaint);
        }

    }



    // Advances the scroll offset at most every 10 ms, stepping by an amount chosen from the speed preset.
    private class ScrollTicker implements Runnable {

        /**
         * Example: in mode 1 with screenHeight 1920, text 800 px wide and speed 0.8, each step is
         * 10 px. The text needs 272 steps, over 2.7 s, to reach −800, and then jumps back to 1920.
         */
        @Override
        public final void run() {
            if (scrolling){
                long now = System.currentTimeMillis();
                // A run that comes within 10 ms of the last step skips the step but still
                // re-posts, so the loop keeps polling the queue.
                if (now - lastTickTime > 10) {
                    lastTickTime = now;
                    if (scrollMode == 1) {
                        if (scrollOffset > endOffset) {
                            // Only these four exact values move the text; any other speed leaves
                            // scrollOffset unchanged.
                            if (scrollSpeed == 1.2f) {
                                scrollOffset -= 5;
                            } else if (scrollSpeed == 0.8f) {
                                scrollOffset -= 10;
                            } else if (scrollSpeed == 0.6f) {
                                scrollOffset -= 15;
                            } else if (scrollSpeed == 0.4f) {
                                scrollOffset -= 20;
                            }
                        } else {
                            scrollOffset = startOffset;
                        }
                    } else {
                        // Other non-zero modes count up and wrap to startOffset once they reach
                        // endOffset.
                        if (scrollOffset < endOffset) {
                            if (scrollSpeed == 1.2f) {
                                scrollOffset += 5;
                            } else if (scrollSpeed == 0.8f) {
                                scrollOffset += 10;
                            } else if (scrollSpeed == 0.6f) {
                                scrollOffset += 15;
                            } else if (scrollSpeed == 0.4f) {
                                scrollOffset += 20;
                            }
                        } else {
                            scrollOffset = startOffset;
                        }
                    }

                    // A redraw is requested only after a step, so skipped runs cost no drawing.
                    postInvalidate();
                }
                // The ticker re-posts itself for as long as scrolling is true; setting scrolling
                // to false ends the loop on its next run, and onDetachedFromWindow ends it at once.
                handler.post(scrollTicker);
            }
        }
    }

}
