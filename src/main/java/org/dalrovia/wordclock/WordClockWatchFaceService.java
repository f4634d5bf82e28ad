/*
 * Draws a word clock as a watch face, with every word in a fixed layout drawn in gray and the
 * words that spell the current time, rounded to the nearest five minutes, drawn in white.
 * calcWordPositions packs the word list into rows that fill a circle and stores each word's offset
 * from the screen centre in wordX and wordY. The Engine redraws on every time tick, and also at
 * each minute boundary through its handler while the face is visible and not in ambient mode.
 * onDraw reads those offsets and turns the clock time into a five-minute period and a 12-hour
 * index that choose which words are white.
 */
package org.dalrovia.wordclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.TimeZone;

public class WordClockWatchFaceService extends CanvasWatchFaceService {
    /**
     * Text sizes in pixels for the two layouts; the larger one is used on round screens with no
     * chin.
     */
    private static final float PTS_SMALL = 24.0f;
    private static final float PTS_LARGE = 28.0f;
    /**
     * Current text size, which calcWordPositions also uses as the row height; it changes only
     * together with words.
     */
    private float PTS = PTS_SMALL;

    /**
     * Interval of the interactive redraw timer: one minute.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 60 * 1000;
    static final int MSG_UPDATE_TIME = 0;
    Paint mPaint;
    Time mTime;

    /**
     * Layout for most screens; its order sets where each word is placed. The minute FIVE and TEN
     * sit below index 10 and the hour FIVE and TEN above it, which onDraw relies on.
     */
    String[] words_small = {"IT", "IS", "HALF", "A",
            "TEN", "TWENTY", "AND", "FIVE", "MINUTES", "QUARTER", "TO", "PAST",
            "ONE", "FIVE", "FOUR", "THREE", "SIX",
            "SEVEN", "EIGHT", "NINE", "TWELVE",
            "ELEVEN", "TWO", "FROM", "TEN", "O'CLOCK"};

    /**
     * Layout for round screens with no chin; the index rule for the two FIVEs and the two TENs
     * holds here too (4 and 6 against 12 and 22).
     */
    String[] words_large = {"IT", "IS", "HALF", "A",
            "TEN", "TWENTY", "FIVE", "MINUTES", "QUARTER", "TO", "PAST",
            "ONE", "FIVE", "FOUR", "THREE", "SIX",
            "TWELVE",
            "SEVEN", "EIGHT", "NINE", "TWO",
            "ELEVEN", "TEN", "O'CLOCK"};

    String[] words = words_small;
    /**
     * Horizontal and vertical offsets of each word from the screen centre, parallel to words and
     * rebuilt by calcWordPositions.
     */
    float[] wordX = null;
    float[] wordY = null;

    /**
     * On a time zone change, moves mTime to the zone ID carried in the intent and reloads the
     * current time.
     */
    final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTime.clear(intent.getStringExtra("time-zone"));
            mTime.setToNow();
        }
    };

    /**
     * Set from the device properties; when true, anti-aliasing is switched off while in ambient
     * mode.
     */
    boolean mLowBitAmbient;
    private boolean mBurnInProtection;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Handles the watch face lifecycle: it sets up the paint and layout, reacts to property,
     * inset, visibility and ambient changes, and draws each frame.
     */
    private class Engine extends CanvasWatchFaceService.Engine {

        private boolean mRegisteredTimeZoneReceiver;
        // The ambient mode that the face last acted on; isInAmbientMode() already holds the new
        // mode when onAmbientModeChanged is called.
        private boolean mWasInAmbientMode;

        /**
         * Screen shape and bottom inset from the last window insets; onDraw reads both to choose
         * the layout.
         */
        private boolean mIsRound;
        private int mChinSize;

        /**
         * Each MSG_UPDATE_TIME redraws the face and, while shouldTimerBeRunning holds, posts the
         * next message, so the loop stops once the face is hidden or ambient.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Waits until the next whole minute of wall-clock time: at 15 000 ms
                            // past a minute the delay is 60 000 − 15 000 = 45 000 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Short card peeks, the background shown only for interruptive cards, and no system
            // time drawn over the face.
            setWatchFaceStyle(new WatchFaceStyle.Builder(WordClockWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setTypeface(Typeface.MONOSPACE);
            mPaint.setSubpixelText(true);
            // Must run after mPaint exists, because the layout is measured with it.
            calcWordPositions();
            mTime = new Time();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Acts only on a real change of mode, compared with the stored mode.
            if (inAmbientMode != mWasInAmbientMode) {
                mWasInAmbientMode = inAmbientMode;
                if (mLowBitAmbient) {
                    // Low-bit ambient screens get hard-edged text; anti-aliasing returns when
                    // interactive mode comes back.
                    mPaint.setAntiAlias(!inAmbientMode);
                }
                invalidate();
                // Starts the minute timer when leaving ambient mode and stops it when entering it.
                updateTimer();
            }
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            mIsRound = insets.isRound();
            // A non-zero bottom inset marks a flat chin, which keeps the default layout.
            mChinSize = insets.getSystemWindowInsetBottom();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            super.onDraw(canvas, bounds);
            mTime.setToNow();
            int width = bounds.width();
            int height = bounds.height();

            // A round screen with no chin gets the larger layout once per face. The check on PTS
            // stops the positions being recomputed every frame. words must be switched before
            // calcWordPositions, which sizes its arrays from words.length.
            if (mIsRound && mChinSize == 0 && PTS != PTS_LARGE) {
                words = words_large;
                PTS = PTS_LARGE;
                calcWordPositions();
            }

            float centerX = width / 2f;
            float centerY = height / 2f;

            // Fills the whole frame with opaque black before the words are drawn.
            mPaint.setARGB(255, 0, 0, 0);
            canvas.drawRect(bounds, mPaint);

            // Maps the time to a step of five minutes measured from the half hour and rounded,
            // giving −6 to 6. At 10:07:30, (7.5 − 30) / 5 = −4.5, which Math.round makes −4: "TEN
            // MINUTES PAST". Zero is half past, positive values count down to the next hour and ±6
            // is o'clock.
            int period = Math.round((mTime.minute + mTime.second/60.0f-30) / 5);
            int absPeriod = Math.abs(period);
            // Positive periods name the next hour, and the result is 0 to 11, with 0 lighting
            // TWELVE. At 23:50 the period is 4, so (23 + 1) % 12 = 0: "TEN MINUTES TO TWELVE".
            int hour = (mTime.hour + (period > 0 ? 1 : 0)) % 12;

            for(int i=0; i<words.length; i++) {
                // Each word starts gray; any of the checks below can raise it to white, and the
                // last colour set before drawText is the one drawn.
                mPaint.setARGB(255, 100, 100, 100);
                String word = words[i];

                if("IT".equals(word) || "IS".equals(word)) {
                    mPaint.setARGB(255, 255, 255, 255);
                }
                if("FIVE".equals(word)) {
                    if(absPeriod == 1 || absPeriod == 5) {
                        // The index test picks the minute FIVE before index 10, so the hour FIVE
                        // stays gray here.
                        if(i < 10) {
                            mPaint.setARGB(255, 255, 255, 255);
                        }
                    }
                }
                if("TEN".equals(word)) {
                    if(absPeriod == 4) {
                        if(i < 10) {
                            mPaint.setARGB(255, 255, 255, 255);
                        }
                    }
                }
                if("QUARTER".equals(word) || "A".equals(word)) {
                    if(absPeriod == 3) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("TWENTY".equals(word)) {
                    // TWENTY is lit for 25 minutes (with FIVE) and for 20 minutes.
                    if (absPeriod == 1 || absPeriod == 2) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("MINUTES".equals(word)) {
                    if(absPeriod == 1 || absPeriod == 2 || absPeriod == 4 || absPeriod == 5) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("HALF".equals(word)) {
                    if(absPeriod == 0) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("TO".equals(word)) {
                    // TO covers periods 1 to 5, PAST covers −5 to 0, and ±6 lights neither,
                    // showing only O'CLOCK.
                    if(period > 0 && period < 6) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if ("PAST".equals(word)) {
                    if(period <= 0 && period > -6){
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("ONE".equals(word)) {
                    if(hour == 1){
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("TWO".equals(word)) {
                    if (hour == 2) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("THREE".equals(word)) {
                    if (hour == 3) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("FOUR".equals(word)) {
                    if (hour == 4) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("FIVE".equals(word)) {
                    // Only the hour FIVE, past index 10, can show the hour.
                    if(i > 10) {
                        if (hour == 5) {
                            mPaint.setARGB(255, 255, 255, 255);
                        }
                    }
                }
                if("SIX".equals(word)) {
                    if (hour == 6) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("SEVEN".equals(word)) {
                    if(hour == 7) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("EIGHT".equals(word)) {
                    if(hour == 8){
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("NINE".equals(word)) {
                    if(hour == 9){
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                // The index test keeps the minute TEN from showing hour 10.
                if("TEN".equals(word) && i > 10){
                    if(hour == 10){
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("ELEVEN".equals(word)) {
                    if(hour == 11){
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("TWELVE".equals(word)) {
                    if (hour == 0){
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }
                if("O'CLOCK".equals(word)){
                    if(absPeriod == 6) {
                        mPaint.setARGB(255, 255, 255, 255);
                    }
                }

                float x = centerX + wordX[i];
                // Turns the row centre into a text baseline half a text size lower, raised by 3
                // pixels.
                float y = wordY[i] + centerY + PTS/2 - 3;
                canvas.drawText(words[i], x, y, mPaint);
            }
        }

        private void updateTimer() {
            // Clears any pending message first, so at most one redraw loop runs.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // The timer runs only when the face is visible and interactive; in ambient mode
            // onTimeTick drives the redraws.
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();
                // Reset the time zone to the current default.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        private void registerReceiver() {
            // The flag keeps the receiver from being registered twice or unregistered while not
            // registered; Android throws on the second.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            WordClockWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            WordClockWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }
    }

    private void calcWordPositions() {

        // New arrays sized to the current words, which is why words must be set before this call.
        wordX = new float[words.length];
        wordY = new float[words.length];

        mPaint.setTextSize(PTS);

        StringBuilder sb = new StringBuilder();
        for(String s : words) {
            sb.append(s);
            sb.append(" ");
        }
        // Drops the trailing space so that w is the width of all words on one line with single
        // spaces between them.
        sb.deleteCharAt(sb.length()-1);

        float w = mPaint.measureText(sb.toString());
        float spaceWidth = mPaint.measureText(" ");

        // Area of that single line at row height PTS; a circle of the same area gives the radius,
        // so the rows fill a disc.
        float area = w * PTS;
        float circleRadius = (float)Math.sqrt(area / Math.PI);
        double circleRadiusSq = (double) circleRadius * circleRadius;

        // Determine how many rows
        int numRows = (int)Math.ceil(circleRadius * 2 / PTS);

        int currentWord = 0;

        for(int row=0; row<numRows; row++) {
            // Row centres are spaced by PTS and placed evenly about zero; with 5 rows they sit at
            // −2, −1, 0, 1 and 2 times PTS.
            float rowY = (row - (numRows-1)/2.0f)*PTS;
            // Chord width of the circle at this row's height. The outermost centre is less than
            // radius from zero, so the root stays real.
            float rowWidth = (float)(2 * Math.sqrt(circleRadiusSq - ((double) rowY * rowY)));
            int startWord = currentWord;

            float rowNeededWidth = 0;
            while(currentWord < words.length) {
                float nextWordWidth = mPaint.measureText(words[currentWord]);
                // End the row once a word would overhang the row width by more than the space left before it.
                if((rowNeededWidth + nextWordWidth - rowWidth) > (rowWidth - rowNeededWidth)) {
                    break;
                }
                wordX[currentWord] = rowNeededWidth;
                wordY[currentWord++] = rowY;
                rowNeededWidth += nextWordWidth + spaceWidth;
            }
            // Removes the space added after the last word; with no word in the row this leaves
            // −spaceWidth.
            rowNeededWidth -= spaceWidth;

            // Leftover width of the row; it is negative when the last word overhangs.
            float xAdj = (rowWidth - rowNeededWidth);
            // With several words the leftover is split over the gaps, so word k moves by k·xAdj/(n
            // − 1): the first word stays at the left edge and the last ends at rowWidth.
            if(currentWord - startWord > 1) {
                for (int i = startWord; i < currentWord; i++) {
                    wordX[i] += (i - startWord) * (xAdj / (currentWord - startWord - 1));
                }
            }else if(currentWord > startWord){
                // A lone word is centred in its row.
                wordX[currentWord-1] += xAdj/2;
            }
            for (int i = startWord; i < currentWord; i++) {
                // Shifts the row so that its offsets are measured from the centre rather than from
                // the left edge.
                wordX[i] -= rowWidth/2;
            }
        }
    }
}
