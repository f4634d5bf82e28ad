/*
 * Checks the Word Clock face through WatchFaceHost: each test sets the clock and builds an engine
 * on a Screen, then reads back the frames that the engine posts. Frame records the text, position,
 * size, colour and anti-aliasing of each drawText, so tests judge the words without reading
 * pixels. Timing tests count frames while Robolectric's main looper is idled forward.
 */
package org.dalrovia.wordclock;

import static org.dalrovia.wordclock.WatchFaceHost.CHIN;
import static org.dalrovia.wordclock.WatchFaceHost.SIZE;
import static org.dalrovia.wordclock.WatchFaceHost.changeTimeZone;
import static org.dalrovia.wordclock.WatchFaceHost.createEngine;
import static org.dalrovia.wordclock.WatchFaceHost.setAmbient;
import static org.dalrovia.wordclock.WatchFaceHost.setTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;

import org.dalrovia.wordclock.WatchFaceHost.Frame;
import org.dalrovia.wordclock.WatchFaceHost.Screen;
import org.dalrovia.wordclock.WatchFaceHost.Word;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WordClockWatchFaceServiceTest {
    /**
     * The grey that every unlit word must have; spellsTheTimeInLitWordsOverDimOnes accepts only
     * this or white.
     */
    private static final int DIM = Color.rgb(100, 100, 100);

    @Before
    public void setUp() {
        // The expected phrases read the instant as UTC wall time unless a test sets another zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * In the stub engine, invalidate draws and posts at once, so the last frame is the one just
     * drawn.
     */
    private static Frame draw(CanvasWatchFaceService.Engine engine, Screen screen) {
        engine.invalidate();
        return screen.last();
    }

    private static void idleFor(long seconds) {
        // Advances the main looper's clock and runs the tasks that fall due; zero runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theWatchFindsTheFaceAsAWatchFace() throws Exception {
        // Queries as the watch does, by the wallpaper service action plus the watch face category;
        // exactly one match, this service guarded by BIND_WALLPAPER, must come back.
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE)
                .addCategory("com.google.android.wearable.watchface.category.WATCH_FACE");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA);

        assertEquals(1, found.size());
        assertEquals(WordClockWatchFaceService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        // Reads the android.service.wallpaper meta-data as the system does, or throws.
        new WallpaperInfo(RuntimeEnvironment.getApplication(), found.get(0));
    }

    @Test
    public void theFaceSetsItsStyle() {
        // The style is read straight after creation, so the face must set it while the engine is
        // being created.
        CanvasWatchFaceService.Engine engine = createEngine(new Screen(), "round", false);

        WatchFaceStyle style = engine.getWatchFaceStyle();
        assertEquals(WatchFaceStyle.PEEK_MODE_SHORT, style.getCardPeekMode());
        assertEquals(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE, style.getBackgroundVisibility());
        assertFalse(style.getShowSystemUiTime());
    }

    @Test
    public void spellsTheTimeInLitWordsOverDimOnes() {
        setTime("2026-12-12T10:40:00Z");
        Screen screen = new Screen();
        Frame frame = draw(createEngine(screen, "square", false), screen);

        assertEquals("IT IS TWENTY MINUTES TO ELEVEN", frame.lit());
        for (Word word : frame.words) {
            assertTrue(word.text, word.color == Color.WHITE || word.color == DIM);
        }
        // Pixel (1,1) is the top-left corner, which no word reaches, so it shows the background.
        assertEquals(Color.BLACK, frame.bitmap.getPixel(1, 1));
    }

    @Test
    public void laysTheWordsOutByShape() {
        // Counts include dim words: square and chin draw 26 at 24 px, while round draws 24 at 28
        // px.
        assertLayout("square", 26, 24f);
        assertLayout("chin", 26, 24f);
        assertLayout("round", 24, 28f);
        // A second face in the same process, as when the face is shown again.
        assertLayout("round", 24, 28f);
    }

    private static void assertLayout(String shape, int words, float textSize) {
        Screen screen = new Screen();
        Frame frame = draw(createEngine(screen, shape, false), screen);

        assertEquals(shape, words, frame.words.size());
        List<Word> sorted = new ArrayList<>(frame.words);
        // Sorting by baseline and then by x puts the words of one line next to each other, left to
        // right.
        sorted.sort(Comparator.comparingDouble((Word w) -> w.y).thenComparingDouble(w -> w.x));
        for (int i = 0; i < sorted.size(); i++) {
            Word word = sorted.get(i);
            assertEquals(shape, textSize, word.textSize, 0f);
            // All four corners must lie on the screen, with the word's top taken as 0.7 of its
            // text size above the baseline.
            assertTrue(shape + " " + word.text, inside(shape, word.x, word.y)
                    && inside(shape, word.x + word.width, word.y - word.textSize * 0.7f)
                    && inside(shape, word.x, word.y - word.textSize * 0.7f)
                    && inside(shape, word.x + word.width, word.y));
            if (i > 0 && sorted.get(i - 1).y == word.y) {
                Word left = sorted.get(i - 1);
                // Neighbours on the same baseline must not overlap.
                assertTrue(shape + " " + left.text + " " + word.text, left.x + left.width <= word.x);
            }
        }
    }

    /** Whether a point lies on the screen: a square, a circle, or a circle cut by the chin. */
    private static boolean inside(String shape, float x, float y) {
        // dx and dy are measured from the centre (160, 160).
        float dx = x - SIZE / 2f, dy = y - SIZE / 2f;
        if (shape.equals("square")) {
            return x >= 0 && x <= SIZE && y >= 0 && y <= SIZE;
        }
        // The circle has radius SIZE/2, so r² is 25600, and the chin also cuts off y > 290. For
        // example, (160, 300) has dy 140 and 19600 ≤ 25600, so it is inside for round but outside
        // for chin.
        return dx * dx + dy * dy <= SIZE * SIZE / 4f && (shape.equals("round") || y <= SIZE - CHIN);
    }

    @Test
    public void redrawsEachMinuteWhileInteractiveAndOnTicksInAmbient() {
        // At 10:40:15 the next minute boundary is 45 s away.
        setTime("2026-12-12T10:40:15Z");
        Screen screen = new Screen();
        CanvasWatchFaceService.Engine engine = createEngine(screen, "square", false);
        engine.onVisibilityChanged(true);
        // Runs what the visibility change queued, so frames counts from a settled start.
        idleFor(0);
        int frames = screen.frames.size();

        // Up to 10:40:59 no frame, at 10:41:00 one, and a second at 10:42:00.
        idleFor(44);
        assertEquals(frames, screen.frames.size());
        idleFor(1);
        assertEquals(frames + 1, screen.frames.size());
        idleFor(60);
        assertEquals(frames + 2, screen.frames.size());

        setAmbient(engine, true);
        // Recounted because the ambient change itself draws a frame.
        frames = screen.frames.size();
        idleFor(120);
        assertEquals(frames, screen.frames.size());
        // In ambient only the tick redraws, and it does so at once.
        engine.onTimeTick();
        assertEquals(frames + 1, screen.frames.size());

        setAmbient(engine, false);
        engine.onVisibilityChanged(false);
        idleFor(0);
        frames = screen.frames.size();
        // Hidden and interactive, the face posts nothing over two minutes.
        idleFor(120);
        assertEquals(frames, screen.frames.size());
    }

    @Test
    public void turnsAntiAliasingOffInAmbientModeOnLowBitScreens() {
        Screen screen = new Screen();
        CanvasWatchFaceService.Engine engine = createEngine(screen, "square", true);
        setAmbient(engine, true);
        // setAmbient redraws, so the last frame's first word carries the paint in use.
        assertFalse(screen.last().words.get(0).antiAlias);
        setAmbient(engine, false);
        assertTrue(screen.last().words.get(0).antiAlias);

        // The same screen is reused; without the low-bit property, ambient keeps anti-aliasing.
        engine = createEngine(screen, "square", false);
        setAmbient(engine, true);
        assertTrue(screen.last().words.get(0).antiAlias);
    }

    @Test
    public void followsTimeZoneChangesWhileVisible() {
        setTime("2026-12-12T10:40:00Z");
        Screen screen = new Screen();
        CanvasWatchFaceService.Engine engine = createEngine(screen, "square", false);
        // Set after creation but before the face is shown; in December 10:40Z is 05:40 in New York
        // (UTC−5) and 19:40 in Tokyo (UTC+9).
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        engine.onVisibilityChanged(true);
        assertEquals("IT IS TWENTY MINUTES TO SIX", draw(engine, screen).lit());

        changeTimeZone("Asia/Tokyo");
        assertEquals("IT IS TWENTY MINUTES TO EIGHT", draw(engine, screen).lit());

        engine.onVisibilityChanged(false);
        // While hidden, the London change is not taken up; London would read TWENTY MINUTES TO
        // ELEVEN.
        changeTimeZone("Europe/London");
        assertEquals("IT IS TWENTY MINUTES TO EIGHT", draw(engine, screen).lit());
        engine.onVisibilityChanged(false);
    }

    @Test
    public void timeRulesOnBothWordLists() {
        // Rows check a five-minute rounding: 10:02:29 still reads TEN O'CLOCK and 10:58 already
        // reads ELEVEN O'CLOCK, while 05:05 uses FIVE as both minutes and hour.
        String[][] table = {
                {"05:05:00", "IT IS FIVE MINUTES PAST FIVE"},
                {"10:02:29", "IT IS TEN O'CLOCK"},
                {"10:05:00", "IT IS FIVE MINUTES PAST TEN"},
                {"10:10:00", "IT IS TEN MINUTES PAST TEN"},
                {"10:15:00", "IT IS A QUARTER PAST TEN"},
                {"10:25:00", "IT IS TWENTY FIVE MINUTES PAST TEN"},
                {"10:30:00", "IT IS HALF PAST TEN"},
                {"10:58:00", "IT IS ELEVEN O'CLOCK"},
                {"11:45:00", "IT IS A QUARTER TO TWELVE"},
        };
        // The square screen takes the small word list, the round one the large; the clock only
        // moves forward, so each list gets a day of its own.
        String[][] lists = {{"square", "2026-12-12"}, {"round", "2026-12-13"}};
        for (String[] list : lists) {
            Screen screen = new Screen();
            CanvasWatchFaceService.Engine engine = createEngine(screen, list[0], false);
            // One engine redraws every row, and the rows run in ascending time within their day.
            for (String[] row : table) {
                setTime(list[1] + "T" + row[0] + "Z");
                assertEquals(list[0] + " " + row[0], row[1], draw(engine, screen).lit());
            }
        }
    }
}
