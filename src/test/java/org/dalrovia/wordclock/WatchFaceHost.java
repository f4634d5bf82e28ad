package org.dalrovia.wordclock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The start: plays the watch's part for the real face under Robolectric and writes the frame that
 * it draws to target/watchface.png. Run it as
 * {@code mvn -B test -Dtest=WatchFaceHost -Dtime=2026-12-12T10:40:00Z -Dshape=round -Dzone=Asia/Tokyo}
 * (shape round, square or chin; -Dlowbit=true and -Dambient=true are optional).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceHost {
    /**
     * Every frame is SIZE by SIZE pixels; the layout test measures word positions against this
     * size.
     */
    static final int SIZE = 320;
    /**
     * Height in pixels of the flat bottom of a chin screen, handed to the face as a bottom system
     * inset.
     */
    static final int CHIN = 30;
    static final String OUTPUT = "target/watchface.png";

    /** A word that the face drew, with the paint it drew it with. */
    static class Word {
        final String text;
        final float x, y, width, textSize;
        final int color;
        final boolean antiAlias;

        /**
         * Values are read from the paint at draw time, because the face may change the same paint
         * before it draws the next word.
         */
        Word(String text, float x, float y, Paint paint) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.width = paint.measureText(text);
            this.textSize = paint.getTextSize();
            this.color = paint.getColor();
            this.antiAlias = paint.isAntiAlias();
        }
    }

    /** One frame: the watch's screen, and each word drawn on it. */
    static class Frame extends Canvas {
        final Bitmap bitmap;
        final List<Word> words = new ArrayList<>();

        Frame(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Still draws into the bitmap, so the saved PNG shows the words as well as the list.
            super.drawText(text, x, y, paint);
            words.add(new Word(text, x, y, paint));
        }

        /** The words drawn in white, in the order drawn. */
        String lit() {
            StringBuilder sb = new StringBuilder();
            for (Word word : words) {
                // Only opaque white counts as lit; dim words and words of any other colour are
                // left out.
                if (word.color == 0xFFFFFFFF) {
                    // Words are joined by single spaces, and a frame with no white word gives an
                    // empty string.
                    sb.append(sb.length() > 0 ? " " : "").append(word.text);
                }
            }
            return sb.toString();
        }
    }

    /** The watch's screen, SIZE pixels square: it keeps each frame that the face posts. */
    static class Screen implements SurfaceHolder {
        final List<Frame> frames = new ArrayList<>();

        /**
         * Throws IndexOutOfBoundsException when no frame has been posted yet.
         */
        Frame last() {
            return frames.get(frames.size() - 1);
        }

        @Override
        public Canvas lockCanvas() {
            // A new bitmap for every frame, so a posted frame keeps its pixels when later ones are
            // drawn.
            return new Frame(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888));
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored, and each frame is drawn whole.
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Only canvases from lockCanvas pass this cast; any other canvas throws
            // ClassCastException.
            frames.add((Frame) canvas);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, SIZE, SIZE);
        }

        /**
         * Callbacks are dropped, so the holder never reports surface changes; the engine learns of
         * the screen only through onCreate.
         */
        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        /**
         * There is no real surface, and code that reads it gets null.
         */
        @Override
        public Surface getSurface() {
            return null;
        }
    }

    /** Sets the watch's clock to an instant in UTC, such as 2026-12-12T10:40:00Z. */
    static void setTime(String instant) {
        // Instant.parse needs the ISO form with an offset, such as the trailing Z, or it throws.
        // The clock only moves forward, so times set in one run must rise.
        SystemClock.setCurrentTimeMillis(Instant.parse(instant).toEpochMilli());
    }

    /**
     * Creates the face as a watch does, and hands its engine the screen, the insets of a round,
     * square or chin (round with a flat bottom) screen, and the low-bit ambient property.
     */
    static CanvasWatchFaceService.Engine createEngine(Screen screen, String shape, boolean lowBit) {
        WallpaperService service = Robolectric.setupService(WordClockWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = (CanvasWatchFaceService.Engine) service.onCreateEngine();
        // The screen is handed over first, and insets and properties come after it.
        engine.onCreate(screen);
        engine.onApplyWindowInsets(new WindowInsets.Builder()
                .setRound(!shape.equals("square"))
                .setSystemWindowInsets(Insets.of(0, 0, 0, shape.equals("chin") ? CHIN : 0))
                .build());
        Bundle properties = new Bundle();
        // Sent even when false, so the face always gets one properties call.
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBit);
        engine.onPropertiesChanged(properties);
        return engine;
    }

    /** Moves the engine into or out of ambient mode by the watch's command. */
    static void setAmbient(CanvasWatchFaceService.Engine engine, boolean inAmbientMode) {
        Bundle extras = new Bundle();
        extras.putBoolean(CanvasWatchFaceService.COMMAND_AMBIENT_MODE, inAmbientMode);
        // The engine acts only when the mode differs from its current one, so sending the same
        // mode twice does nothing.
        engine.onCommand(CanvasWatchFaceService.COMMAND_AMBIENT_MODE, 0, 0, 0, extras, false);
    }

    /** Broadcasts a change of time zone as the watch does, and lets the receivers run. */
    static void changeTimeZone(String zone) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        // Receivers run on the main looper, and idling it makes the change land before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void show() throws IOException {
        // UTC by default, so a zone other than UTC comes only from -Dzone, through the broadcast.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        setTime(System.getProperty("time", "2026-12-12T10:40:00Z"));
        Screen screen = new Screen();
        CanvasWatchFaceService.Engine engine = createEngine(
                screen, System.getProperty("shape", "round"), Boolean.getBoolean("lowbit"));
        // The face must be visible before the zone broadcast, or it does not follow the change
        // (see followsTimeZoneChangesWhileVisible).
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        if (System.getProperty("zone") != null) {
            changeTimeZone(System.getProperty("zone"));
        }
        if (Boolean.getBoolean("ambient")) {
            setAmbient(engine, true);
        }
        // The face takes a new zone at its next redraw; the watch asks for one now.
        engine.invalidate();
        // FileOutputStream does not create the target directory, so it must already exist.
        try (OutputStream out = new FileOutputStream(OUTPUT)) {
            // The quality argument is ignored for PNG, which is lossless.
            screen.last().bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(OUTPUT + ": " + screen.last().lit());
    }
}
