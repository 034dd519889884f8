/*
 * Drives the watch face's engine as a host would, under Robolectric. Each test instance builds the
 * service, takes an engine from it and binds the engine to a BitmapSurface. The test then calls
 * engine callbacks and idles the main looper so the queued frame is drawn. Each drawText call is
 * read back from the shadow of the surface's latest canvas, with its text, y position and paint.
 * The shown time is steered by moving the default time zone, not the clock, and show() pairs that
 * move with a visibility change so the engine redraws.
 */
package it.soldavia.nearlywatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class NearlyWatchFaceServiceTest {
    /**
     * JUnit creates a fresh instance per test, so each test gets its own service, engine and
     * surface. The engine must come from the service before the initializer below binds it.
     */
    private final NearlyWatchFaceService service =
            Robolectric.buildService(NearlyWatchFaceService.class).create().get();
    private final CanvasWatchFaceService.Engine engine = service.onCreateEngine();
    private final BitmapSurface surface = new BitmapSurface();

    {
        // Runs after the field initializers above, so both engine and surface already exist here.
        engine.onCreate(surface);
    }

    /** Points the default time zone so that the present reads half past hour:minute. */
    private static void at(int hour, int minute) {
        long day = TimeUnit.DAYS.toMillis(1);
        // Finds the zone offset that makes local time hour:minute:30, folded into one day by
        // floorMod. Worked example: at 10:00:00 UTC with a target of 8:37, the sum is 31,050,000 −
        // 36,000,000, which floorMod turns into 81,450,000. The half minute keeps a test's few
        // seconds inside the same minute.
        long offset = Math.floorMod((hour * 60 + minute) * 60_000L + 30_000 - System.currentTimeMillis(), day);
        // Anything past half a day is taken as a negative offset. In the example, 81,450,000
        // becomes −4,950,000 (−1h22m30s), so 10:00:00 reads 8:37:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "at"));
    }

    private static void idle() {
        // Runs only tasks already due on the paused main looper, such as a posted frame or a
        // broadcast. Delayed tasks like the next second tick stay queued, which nextTick() relies
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowLegacyCanvas frame() {
        // This is the canvas of the most recent frame, because BitmapSurface makes a new one on
        // each lock.
        return Shadow.extract(surface.canvas);
    }

    private List<TextHistoryEvent> lines() {
        List<TextHistoryEvent> lines = new ArrayList<>();
        for (int i = 0; i < frame().getTextHistoryCount(); i++) {
            lines.add(frame().getDrawnTextEvent(i));
        }
        return lines;
    }

    private String text() {
        List<String> text = new ArrayList<>();
        for (TextHistoryEvent line : lines()) {
            text.add(line.text);
        }
        // The newline join matches the expected strings written in the tests.
        return String.join("\n", text);
    }

    /** Shows the face at hour:minute, as a watch does after a time zone change. */
    private String show(int hour, int minute) {
        at(hour, minute);
        engine.onVisibilityChanged(true);
        idle();
        return text();
    }

    private float yOffset() {
        return service.getResources().getDimension(R.dimen.digital_y_offset);
    }

    @Test
    public void boundEngineDrawsTheWordsLine50PxApart() {
        assertEquals("Sono quasi\nle nove\nmeno venti", show(8, 37));
        List<TextHistoryEvent> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            // Line i sits at yOffset + 50·i, so the third line is at yOffset + 100, with an exact
            // match required.
            assertEquals(yOffset() + 50 * i, lines.get(i).y, 0);
        }
    }

    @Test
    public void minuteBucketsNameTheCurrentHourUpTo35PastThenTheNext() {
        // The rows straddle each bucket edge. For example, 9:35 still names nine while 9:36 names
        // ten. The last three rows check the names for midnight, noon and one o'clock.
        String[][] cases = {
            {"9:00", "Sono\nle nove\nin punto"}, {"9:03", "Poco dopo\nle nove"},
            {"9:07", "Sono quasi\nle nove\ne dieci"}, {"9:10", "Sono\nle nove\ne dieci"},
            {"9:12", "Sono quasi\nle nove\ne un quarto"}, {"9:15", "Sono\nle nove\ne un quarto"},
            {"9:17", "Poco dopo\nle nove\ne un quarto"}, {"9:20", "Sono\nle nove\ne venti"},
            {"9:25", "Poco dopo\nle nove\ne venti"}, {"9:28", "Sono quasi\nle nove\ne mezza"},
            {"9:30", "Sono\nle nove\ne mezza"}, {"9:35", "Poco dopo\nle nove\ne mezza"},
            {"9:36", "Sono quasi\nle dieci\nmeno venti"}, {"9:40", "Sono\nle dieci\nmeno venti"},
            {"9:44", "Sono quasi\nle dieci\nmeno un quarto"}, {"9:45", "Sono\nle dieci\nmeno un quarto"},
            {"9:46", "Poco dopo\nle dieci\nmeno un quarto"}, {"9:50", "Sono\nle dieci\nmeno dieci"},
            {"9:55", "Poco dopo\nle dieci\nmeno dieci"}, {"9:59", "Sono quasi\nle dieci"},
            {"0:05", "Poco dopo\nmezzanotte"}, {"12:15", "È\nmezzogiorno\ne un quarto"},
            {"13:20", "È\nl'una\ne venti"},
        };
        for (String[] c : cases) {
            String[] time = c[0].split(":");
            // The h:mm string is the failure message, so a failing row names itself.
            assertEquals(c[0], c[1], show(Integer.parseInt(time[0]), Integer.parseInt(time[1])));
        }
    }

    @Test
    public void verbAndArticleFollowTheNamedHour() {
        // The verb and article follow the hour being named, not the current hour. 23:40 names
        // midnight and takes the singular "È", while 1:40 names two and takes "Sono le".
        assertEquals("È\nmezzanotte\nmeno venti", show(23, 40));
        assertEquals("Sono\nle due\nmeno venti", show(1, 40));
        assertEquals("È quasi\nmezzogiorno", show(11, 57));
    }

    @Test
    @Config(qualifiers = "de")
    public void germanHalfPastNamesTheFollowingHour() {
        // With German resources, half past eight names the next hour.
        assertTrue(show(8, 30).contains("halb neun"));
        assertTrue(show(8, 20).contains("zwanzig nach acht"));
    }

    @Test
    public void tapTogglesExactTimeAndDateWhileTouchAndCancelOnlyRedraw() {
        String words = show(9, 0);
        // The clock may pass a second boundary during the tap, so the exact-time line may match
        // either the time before the tap or the time after it.
        String before = DateFormat.getTimeInstance().format(new Date());
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 0, 0, 0);
        idle();
        String after = DateFormat.getTimeInstance().format(new Date());
        List<TextHistoryEvent> lines = lines();
        assertTrue(lines.get(0).text.equals(before) || lines.get(0).text.equals(after));
        assertEquals(DateFormat.getDateInstance().format(new Date()), lines.get(1).text);
        // The date line sits 90 px below the y offset.
        assertEquals(yOffset() + 90, lines.get(1).y, 0);
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 0, 0, 0);
        idle();
        assertEquals(words, text());

        // Touch and touch-cancel must each draw exactly one new frame and leave the words
        // unchanged.
        for (int tapType : new int[] {CanvasWatchFaceService.TAP_TYPE_TOUCH, CanvasWatchFaceService.TAP_TYPE_TOUCH_CANCEL}) {
            int frames = surface.frames;
            engine.onTapCommand(tapType, 0, 0, 0);
            idle();
            assertEquals(frames + 1, surface.frames);
            assertEquals(words, text());
        }

        // Each pass first taps into exact time, then switches ambient mode either way. The words
        // must be back afterwards.
        for (boolean ambient : new boolean[] {true, false}) {
            engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 0, 0, 0);
            engine.onAmbientModeChanged(ambient);
            idle();
            assertEquals(words, text());
        }
    }

    @Test
    public void ambientDrawsBlackAndDropsAntiAliasOnLowBitScreens() {
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        // The low-bit property is set before the first frame is drawn.
        engine.onPropertiesChanged(properties);
        show(9, 0);
        assertEquals(service.getColor(R.color.background), frame().getLastDrawnRect().paint.getColor());
        assertTrue(lines().get(0).paint.isAntiAlias());

        engine.onAmbientModeChanged(true);
        idle();
        // The ambient frame records no rect draws at all.
        assertEquals(0, frame().getRectPaintHistoryCount());
        assertFalse(lines().get(0).paint.isAntiAlias());
        int frames = surface.frames;
        // A time tick in ambient mode redraws exactly once.
        engine.onTimeTick();
        idle();
        assertEquals(frames + 1, surface.frames);

        engine.onAmbientModeChanged(false);
        idle();
        assertTrue(lines().get(0).paint.isAntiAlias());
    }

    private Duration nextTick() {
        // Gives the main looper's next task time on the uptime clock, or Duration.ZERO when
        // nothing is queued.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
    }

    @Test
    public void secondTimerRunsOnlyWhileVisibleAndInteractive() {
        long start = System.currentTimeMillis();
        show(9, 0);
        long end = System.currentTimeMillis();
        long delay = nextTick().toMillis() - SystemClock.uptimeMillis();
        // The tick must be pending and must fall on a whole wall-clock second, give or take the
        // time show() took. Example: with end at …000,420 and a delay of 580, end + delay is
        // …001,000, and 1,000 mod 1000 is 0.
        assertTrue(delay > 0 && (end + delay) % 1000 <= end - start);

        engine.onVisibilityChanged(false);
        idle();
        assertEquals(Duration.ZERO, nextTick());
        show(9, 0);
        engine.onAmbientModeChanged(true);
        idle();
        assertEquals(Duration.ZERO, nextTick());
        engine.onAmbientModeChanged(false);
        // Destroy is called right after returning to interactive mode, with no idle in between,
        // and still leaves nothing queued.
        engine.onDestroy();
        idle();
        assertEquals(Duration.ZERO, nextTick());
    }

    @Test
    public void timeZoneBroadcastMovesTheHourOnlyWhileVisible() {
        show(9, 0);
        at(14, 0);
        service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        // The broadcast alone, with no visibility call, redraws with the new zone: 14:00 reads as
        // two o'clock.
        assertEquals("Sono\nle due\nin punto", text());

        engine.onVisibilityChanged(false);
        idle();
        int frames = surface.frames;
        service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        // While hidden, the same broadcast draws no frame.
        assertEquals(frames, surface.frames);
    }

    @Test
    public void roundAndSquareInsetsPickTheirTextSize() {
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        show(9, 0);
        assertEquals(service.getResources().getDimension(R.dimen.digital_text_size_round), lines().get(0).paint.getTextSize(), 0);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(false).build());
        // The time tick forces a redraw, so the square size shows after the inset change.
        engine.onTimeTick();
        idle();
        assertEquals(service.getResources().getDimension(R.dimen.digital_text_size), lines().get(0).paint.getTextSize(), 0);
    }
}
