/*
 * Drives the engine through WallpaperPreview.start() on a BitmapSurfaceHolder and reads pixels at
 * fixed spots to tell pictures, frames and background apart. pictureOf() maps a screen pixel back
 * to a picture by matching each drawable's own colour, or gives -1. Time passes only when
 * advance() idles the Robolectric main looper, which runs the engine's posted redraws. Settings
 * reach the engine either by direct writes to the default shared preferences or by clicks on the
 * real settings screen.
 */
package net.torrario.livewallpaper.promia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * At xhdpi, twice the mdpi density, 360x640 dp is a 720x1280 px display, the size the spot
 * coordinates assume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class LiveWallpaperTest {

    // On the 720x1280 portrait display the 1280x720 background is scaled by 16/9.
    // Spots, unpanned: the second picture and its red frame; the third picture, seen at x offset 0.5;
    // the first picture, seen at x offset 1.
    private static final int[] PICTURE_2 = {426, 1075}, RED_FRAME = {270, 1075}, BACKGROUND = {50, 50};
    /**
     * Scaled by 16/9 the background is 2275 px wide, 1555 more than the display; the pan test's
     * shift of 388 at offset 0.25 is a quarter of that.
     */
    private static final int[] PICTURE_3_HALF = {573, 311}, PICTURE_1_FULL = {436, 1040};

    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

    /**
     * Valid only after start(), since the holder's bitmap is null until created.
     */
    private int pixel(int[] spot) {
        return holder.getBitmap().getPixel(spot[0], spot[1]);
    }

    private static int colourOf(int drawable) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(5, 5);
    }

    /**
     * Alpha is ignored and each channel may differ by up to 8: red 100 against 108 is near,
     * against 109 it is not.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 9 && Math.abs(Color.green(a) - Color.green(b)) < 9
                && Math.abs(Color.blue(a) - Color.blue(b)) < 9;
    }

    private static final int[] PICTURES = {R.drawable.ev006a, R.drawable.ev010e, R.drawable.ev013a, R.drawable.ev017a,
            R.drawable.ev045ab, R.drawable.ev047, R.drawable.ev062aa, R.drawable.ev063a, R.drawable.ev072a,
            R.drawable.ev901, R.drawable.ev903, R.drawable.ev905};

    private int[] pictureColours;

    /** The picture drawn at colour c, or -1 where c is no picture's own colour. */
    private int pictureOf(int c) {
        if (pictureColours == null) {
            pictureColours = new int[PICTURES.length];
            for (int i = 0; i < PICTURES.length; i++) {
                pictureColours[i] = colourOf(PICTURES[i]);
            }
        }
        // The first close match wins, so where two pictures' colours lie within 8 of each other
        // the earlier one in PICTURES is reported.
        for (int i = 0; i < PICTURES.length; i++) {
            if (near(pictureColours[i], c)) {
                return PICTURES[i];
            }
        }
        return -1;
    }

    /** Sepia maps every colour to one whose red, green and blue fall in that order. */
    private boolean sepia(int c) {
        // Equal channels pass too: (200, 150, 100) and the grey (128, 128, 128) both count as
        // sepia, while a picture's own colour never does.
        return pictureOf(c) == -1 && Color.red(c) >= Color.green(c) && Color.green(c) >= Color.blue(c);
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due within that span, such
     * as the engine's redraws.
     */
    private static void advance(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether new pictures start to fade in within the given time, watched at each 10 s redraw. */
    private boolean changesWithin(long millis) {
        int shown = pixel(PICTURE_2);
        // Takes ceil(millis / 10 s) samples, so 40 000 ms checks at 10, 20, 30 and 40 s; any pixel
        // difference counts, so a first faint fade frame is enough.
        for (long waited = 0; waited < millis; waited += 10_000) {
            advance(10_000);
            if (pixel(PICTURE_2) != shown) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsThreeDifferentPicturesInTheirFramesOnTheBackground() {
        LiveWallpaperService.LiveEngine engine = WallpaperPreview.start(holder);

        assertTrue(near(colourOf(R.drawable.frame), pixel(BACKGROUND)));
        assertTrue(near(colourOf(R.drawable.frame_red), pixel(RED_FRAME)));
        Set<Integer> shown = new HashSet<>();
        shown.add(pictureOf(pixel(PICTURE_2)));
        // Arguments go in Android's order: x offset, y offset, x step, y step, x pixels, y pixels;
        // a step of 0.5 is what a three-page home screen sends.
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -360, 0);
        shown.add(pictureOf(pixel(PICTURE_3_HALF)));
        engine.onOffsetsChanged(1, 0, 0.5f, 0, -720, 0);
        shown.add(pictureOf(pixel(PICTURE_1_FULL)));
        // Checking for -1 first keeps a faded or unmatched spot from counting as one of the three.
        assertFalse(shown.contains(-1));
        assertEquals(3, shown.size());
    }

    @Test
    public void pansWithTheHomeScreenInPortrait() {
        LiveWallpaperService.LiveEngine engine = WallpaperPreview.start(holder);
        int picture = pixel(PICTURE_2);

        // x offset 0.25 shifts the 2275 px wide background by -388.
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -180, 0);
        assertTrue(near(colourOf(R.drawable.frame), pixel(PICTURE_2)));
        assertTrue(near(picture, holder.getBitmap().getPixel(PICTURE_2[0] - 388, PICTURE_2[1])));
    }

    @Test
    @Config(qualifiers = "+land")
    public void stretchesTheBackgroundInLandscapeAndIgnoresOffsets() {
        LiveWallpaperService.LiveEngine engine = WallpaperPreview.start(holder);
        int[] first = {1120, 665}, second = {260, 645}, third = {760, 175};

        engine.onOffsetsChanged(1, 0, 0.5f, 0, -720, 0);
        for (int[] spot : new int[][] {first, second, third}) {
            assertNotEquals(-1, pictureOf(pixel(spot)));
        }
        assertTrue(near(colourOf(R.drawable.frame), pixel(new int[] {1270, 10})));
    }

    @Test
    public void changesThePicturesAfterThePeriodWithAFadeIn() {
        WallpaperPreview.start(holder);
        int before = pixel(PICTURE_2);

        advance(60_000);
        assertEquals(before, pixel(PICTURE_2));
        advance(10_000); // the first redraw past the 60 s default: new pictures at alpha 16
        int faint = pixel(PICTURE_2);
        // A faded pixel matches no picture and differs from the background, so it is neither fully
        // drawn nor missing.
        assertEquals(-1, pictureOf(faint));
        assertNotEquals(pixel(BACKGROUND), faint);
        advance(15 * 30); // sixteen frames, 30 ms apart, reach alpha 255
        int full = pixel(PICTURE_2);
        assertNotEquals(-1, pictureOf(full));
        // The redraw period is now the change period: the next change starts 60 s after the fade.
        advance(60_000 - 1);
        assertEquals(full, pixel(PICTURE_2));
        advance(1);
        assertEquals(-1, pictureOf(pixel(PICTURE_2)));
    }

    @Test
    public void stopsRedrawingWhenHiddenOrGoneAndRestartsWhenShown() {
        // Without a surface the host's holder gives no canvas, and draw() draws nothing.
        LiveWallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
        WallpaperService.Engine plain = service.onCreateEngine();
        plain.onCreate(plain.getSurfaceHolder());
        plain.onVisibilityChanged(true);
        plain.onVisibilityChanged(false);

        LiveWallpaperService.LiveEngine engine = WallpaperPreview.start(holder);
        // Each pass shows the engine, proves a 10 s redraw paints over magenta, then stops it one
        // way and proves 70 s, past both the redraw and the 60 s change, leave the magenta
        // untouched.
        Runnable[] stops = {() -> engine.onVisibilityChanged(false), () -> engine.onSurfaceDestroyed(holder), engine::onDestroy};
        for (Runnable stop : stops) {
            // The third pass shows the engine again after onSurfaceDestroyed with no new
            // onSurfaceCreated, and the redraw must still come, into the holder's kept bitmap.
            engine.onVisibilityChanged(true);
            holder.getBitmap().eraseColor(Color.MAGENTA);
            advance(10_000);
            assertTrue(near(colourOf(R.drawable.frame), pixel(BACKGROUND)));

            stop.run();
            holder.getBitmap().eraseColor(Color.MAGENTA);
            advance(70_000);
            assertEquals(Color.MAGENTA, pixel(BACKGROUND));
        }
    }

    @Test
    public void appliesTheSettingsAtStartAndOnEachChange() {
        // Written before start(), so the engine must read both values when it starts.
        settings().edit().putString("color_filter_key", "1").putString("image_change_key", "30000").commit();
        WallpaperPreview.start(holder);

        assertTrue(sepia(pixel(PICTURE_2)));
        for (String unfiltered : new String[] {"0", "2"}) {
            // The pixel is read right after commit() with no looper idling, so the engine must
            // redraw on the change at once; values 0 and 2 both show the picture's own colour.
            settings().edit().putString("color_filter_key", unfiltered).commit();
            assertNotEquals(-1, pictureOf(pixel(PICTURE_2)));
        }
        // With a 30 s period the change starts at the first 10 s redraw past 30 s, that is by 40
        // s, which the 60 s default would not reach.
        assertTrue(changesWithin(40_000));
    }

    /** Picks the entry with the given value from a list on the settings screen, as a user does. */
    private static void pick(PreferenceActivity screen, String key, String value) {
        ListPreference list = (ListPreference) screen.findPreference(key);
        ListAdapter rows = screen.getListView().getAdapter();
        for (int row = 0; row < rows.getCount(); row++) {
            if (rows.getItem(row) == list) {
                screen.getListView().performItemClick(null, row, row);
            }
        }
        shadowOf(getMainLooper()).idle(); // the dialog is shown before it is tapped
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findIndexOfValue turns the value into the dialog row; clicking that row stores the
        // value.
        dialog.getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void settingsScreenChoicesReachTheRunningWallpaper() throws Exception {
        WallpaperPreview.start(holder);
        PreferenceActivity screen = (PreferenceActivity) WallpaperPreview.openSettings();

        pick(screen, "color_filter_key", "1");
        assertEquals("1", settings().getString("color_filter_key", null));
        assertTrue(sepia(pixel(PICTURE_2)));

        pick(screen, "image_change_key", "30000");
        assertTrue(changesWithin(40_000));
    }
}
