/*
 * Plays the wallpaper host's part for tests: start() gives an anonymous LiveEngine the
 * BitmapSurfaceHolder and replays the lifecycle calls a visible wallpaper receives, openSettings()
 * finds the settings activity through the service's meta-data, and save() writes a bitmap as PNG
 * under target/preview. LiveWallpaperTest uses the first two, and preview() chains all three.
 */
package net.torrario.livewallpaper.promia;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does what Android's wallpaper system does with the wallpaper and saves what it drew
 * to target/preview/wallpaper.png, then opens its settings screen as the wallpaper picker does and
 * saves it to target/preview/settings.png. Run it with: mvn test -Dtest=WallpaperPreview
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class WallpaperPreview {

    /**
     * Builds the service, makes its engine and shows it on a surface the size of the display. The
     * engine is the LiveEngine that onCreateEngine() makes, with getSurfaceHolder() handing it the
     * host's surface (stubs/): under Robolectric nothing attaches one to the engine's own holder.
     */
    static LiveWallpaperService.LiveEngine start(BitmapSurfaceHolder holder) {
        LiveWallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
        LiveWallpaperService.LiveEngine engine = service.new LiveEngine() {
            @Override
            public SurfaceHolder getSurfaceHolder() {
                return holder;
            }
        };
        // The surface takes the display's size: 720x1280 px in portrait under these qualifiers,
        // 1280x720 under +land.
        Display display = ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        engine.onCreate(holder);
        // Creating the bitmap between onCreate and onSurfaceCreated means lockCanvas gives a
        // canvas from the first surface callback on.
        holder.create(display.getWidth(), display.getHeight());
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, display.getWidth(), display.getHeight());
        // Tests read pixels as soon as start() returns, so the first frame must be drawn by the
        // end of these calls.
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Opens the settings activity that the wallpaper's meta-data names, as the picker does. */
    static Activity openSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first service answering the wallpaper action is taken; get(0) throws when none is
        // registered.
        ResolveInfo service = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        // WallpaperInfo reads the settings activity's class name from the service's wallpaper
        // meta-data.
        String settings = new WallpaperInfo(context, service).getSettingsActivity();
        // setup() takes the activity through create, start, resume and visible, so its decor view
        // is laid out with a size preview() can draw.
        return Robolectric.buildActivity(Class.forName(settings).asSubclass(Activity.class),
                new Intent().setClassName(context, settings)).setup().get();
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        // The relative path resolves against the working directory.
        File file = new File("target/preview", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    @Test
    public void preview() throws Exception {
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder();
        start(holder);
        save(holder.getBitmap(), "wallpaper.png");

        View screen = openSettings().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and draw() paints the whole view tree
        // into it.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        save(shot, "settings.png");
    }
}
