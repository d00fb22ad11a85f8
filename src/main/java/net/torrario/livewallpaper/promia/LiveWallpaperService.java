/*
 * Runs a live wallpaper that draws a scaled background with three randomly chosen pictures, each
 * outlined by a coloured frame, and swaps the pictures on a timer. The engine builds a list of
 * picture resource ids by reflection in onCreate and decodes a random three of them in loadImage.
 * draw renders one frame and then reposts drawRunnable on the shared handler while the wallpaper
 * is visible. drawRunnable swaps the pictures when the change interval has passed, and the new
 * ones fade in over several fast frames. Two shared preferences, the change interval and a colour
 * filter, are read at construction and again whenever they change.
 */
package net.torrario.livewallpaper.promia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LiveWallpaperService extends WallpaperService {

    /**
     * Built with no Looper argument, so it posts drawRunnable on the thread that constructed the
     * service; every redraw loop runs there.
     */
    private final Handler drawHandler = new Handler();

    @Override
    public Engine onCreateEngine() {
        return new LiveEngine();
    }

    public class LiveEngine extends Engine implements
            OnSharedPreferenceChangeListener {

        Bitmap img1;

        /**
         * Resource ids of the three pictures on screen, picked from drawableList by loadImage.
         */
        private int ran1, ran2, ran3;
        /**
         * Positions are in background-bitmap pixels; draw multiplies them by magnification, so
         * they keep their place on the artwork at any screen size.
         */
        private int img01x, img01y, img02x, img02y, img03x, img03y; // 画面指定
        private float magnification;

        String mode;

        /**
         * Gap in milliseconds before the next scheduled draw: 30 while a fade is running,
         * otherwise set to imagechangetime once the fade ends.
         */
        private int delayTime = 10000;
        private int imagechangetime = 30000;

        private HashMap<String, Integer> drawableMap;
        private ArrayList<Integer> drawableList;

        private int w, h; // 汎用画像x.y
        private int xscreen, yscreen; // 画面サイズx.y

        /**
         * When 1, drawimage applies a sepia colour matrix to the pictures; any other value draws
         * them unfiltered.
         */
        private int color_filter = 0;
        private int timecount = 0;

        private int xpos = 0, ypos = 0;
        private float xoffset = 0, yoffset = 0; // ホームの可動

        private int offset_xpos, offset_ypos;

        /**
         * Alpha applied to the three pictures; alphatime is true only while a fade-in after a swap
         * is in progress.
         */
        private int alpha = 255;
        private boolean alphatime = false;

        private int ran4 = 0, ran5 = 0, ran6 = 0; //差し替えのため

        Bitmap img2;
        Bitmap img3;
        Bitmap background; //背景画像
        Bitmap frame_1;
        Bitmap frame_2;
        Bitmap frame_3;

        private boolean visible;

        public BitmapDrawable bitmapDrawable;

        /**
         * Calling the listener by hand for both keys loads the stored interval and filter right
         * away, instead of waiting for the user to change a setting.
         */
        public LiveEngine() {

            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            setting.registerOnSharedPreferenceChangeListener(this);

            onSharedPreferenceChanged(setting, "image_change_key");
            onSharedPreferenceChanged(setting, "color_filter_key");

        }

        /**
         * Time of the last picture swap; drawRunnable measures the elapsed interval from here.
         */
        public long autotimer = System.currentTimeMillis();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dp = wm.getDefaultDisplay();

        /**
         * Canvas locked by draw; drawimage paints into it, so drawimage may only run between
         * draw's lockCanvas and unlockCanvasAndPost.
         */
        public Canvas c = null;

        /**
         * Walks the nested classes of R, finds the one named drawable, and records every field
         * whose name starts with "ev" as a picture candidate.
         */
        public void createDrawableCollection() {
            Field[] fields;
            Class[] classes;
            classes = R.class.getClasses();

            for (Class<?> c : classes) {
                if (c.getSimpleName().equals("drawable")) {
                    fields = c.getFields();
                    for (Field f : fields) {
                        // Integer類を全取得

                        try {
                            String name;
                            name = f.getName();
                            // For example, ev006a passes and goes into both collections, while
                            // frame, frame_blue and ic_launcher are skipped.
                            if (name.matches("ev.*")) {
                                // The fields are static, so Field.get ignores its argument and
                                // returns the resource id.
                                this.drawableMap.put(name,
                                        (Integer) f.get(name));
                                drawableList.add((Integer) f.get(name));
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Each scheduled tick checks whether the change interval has elapsed and then draws. draw
         * reposts this runnable, which keeps the loop going.
         */
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                long autotimer_n = System.currentTimeMillis();
                long stime = autotimer_n - autotimer;

                // With imagechangetime 60000 and the last swap 61000 ms ago, new pictures load,
                // alpha resets to 0 and the frame rate jumps to one draw about every 30 ms for the
                // fade.
                if (imagechangetime < stime) {
                    // 指定時間を経過
                    delayTime = 30;
                    loadImage();
                    alpha = 0;
                    alphatime = true;
                    autotimer = autotimer_n;
                }
                draw();

            }
        };

        /**
         * Recycles every bitmap before decoding replacements, so at no point are two full sets
         * held in memory.
         */
        public void loadImage() {
            if (background != null) {
                background.recycle();
                background = null;
            }

            if (frame_1 != null) {
                frame_1.recycle();
                frame_1 = null;
            }
            if (frame_2 != null) {
                frame_2.recycle();
                frame_2 = null;
            }
            if (frame_3 != null) {
                frame_3.recycle();
                frame_3 = null;
            }

            if (img1 != null) {
                img1.recycle();
                img1 = null;
            }

            if (img2 != null) {
                img2.recycle();
                img2 = null;
            }
            if (img3 != null) {
                img3.recycle();
                img3 = null;
            }
            System.gc();

            final BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel, so
            // transparency comes only from the drawable alpha set in drawimage.
            bitmapoptions.inPurgeable = true;
            bitmapoptions.inPreferredConfig = Bitmap.Config.RGB_565;
            Resources r = getResources();

            background = BitmapFactory.decodeResource(r, R.drawable.frame, bitmapoptions);
            frame_1 = BitmapFactory.decodeResource(r, R.drawable.frame_blue, bitmapoptions);
            frame_2 = BitmapFactory.decodeResource(r, R.drawable.frame_red, bitmapoptions);
            frame_3 = BitmapFactory.decodeResource(r, R.drawable.frame_yellow, bitmapoptions);

            // Shuffling and taking the first three entries gives three different list positions.
            // The previous ids are first copied into ran4–ran6.
            Collections.shuffle(drawableList);

            // ランダムに選出
            ran4 = ran1;
            ran5 = ran2;
            ran6 = ran3;

            // drawableList must hold at least three ids here, or get throws
            // IndexOutOfBoundsException.
            ran1 = drawableList.get(0);
            ran2 = drawableList.get(1);
            ran3 = drawableList.get(2);

            img1 = BitmapFactory.decodeResource(LiveWallpaperService.this.getResources(), ran1, bitmapoptions);
            img2 = BitmapFactory.decodeResource(LiveWallpaperService.this.getResources(), ran2, bitmapoptions);
            img3 = BitmapFactory.decodeResource(LiveWallpaperService.this.getResources(), ran3, bitmapoptions);

        }

        /**
         * createDrawableCollection must fill the list before loadImage draws from it, and both run
         * before any draw needs the bitmaps.
         */
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {

            // These must exist before createDrawableCollection fills them.
            drawableMap = new HashMap<String, Integer>();
            drawableList = new ArrayList<Integer>();
            createDrawableCollection();
            loadImage();

            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .unregisterOnSharedPreferenceChangeListener(this);
            // Cancels the pending tick so the shared handler does not call draw on a destroyed
            // engine.
            drawHandler.removeCallbacks(drawRunnable);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // Becoming visible draws at once, which also restarts the repost loop. Becoming hidden
            // only cancels the pending tick, so no drawing happens off screen.
            if (visible) {

                draw();
            } else {
                drawHandler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            super.onSurfaceCreated(surfaceHolder);

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                                     int height) {
            super.onSurfaceChanged(holder, format, width, height);
            draw();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);

            // Clearing visible stops draw from reposting if a draw is already in flight when the
            // surface goes away.
            visible = false;
            drawHandler.removeCallbacks(drawRunnable);
        }

        /**
         * Stores the launcher scroll position; only xoffset, from 0 at the first home page to 1 at
         * the last, is read by draw.
         */
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
                                     float yStep, int xPixel, int yPixel) {
            xoffset = xOffset;
            yoffset = yOffset;
            xpos = xPixel;
            ypos = yPixel;

            draw();
        }

        /**
         * Scales everything from the background's size, draws the background, the pictures and
         * then the frames, and always unlocks the canvas in finally. It then schedules the next
         * tick.
         */
        private void draw() {
            final SurfaceHolder holder = getSurfaceHolder();

            try {
                c = holder.lockCanvas();
                if (c != null) {
                    w = background.getWidth();
                    h = background.getHeight();
                    // A display narrower than it is tall counts as portrait. Portrait scales to
                    // fit the height and lets the wider background pan sideways.
                    if (dp.getWidth() < dp.getHeight()) {
                        // 縦画面
                        magnification = (float) dp.getHeight() / h; // 縮尺率

                        img01x = 1040;
                        img01y = 540;
                        img02x = 160;
                        img02y = 560;
                        img03x = 680;
                        img03y = 130;

                        xscreen = (int) (w * magnification);
                        yscreen = (int) (h * magnification);

                        // For example, a 1600x900 background on a 720x1280 screen gives
                        // magnification 1.422 and xscreen 2275. At xoffset 0.5 the shift is -(0.5
                        // × 1555) = -777 px.
                        offset_xpos = -1 * (int) (xoffset * (xscreen - dp.getWidth()));
                        offset_ypos = 0;


                    } else {

                        // 横画面
                        magnification = (float) dp.getWidth() / w;

                        img01x = 1040;
                        img01y = 620;
                        img02x = 180;
                        img02y = 600;
                        img03x = 680;
                        img03y = 130;

                        xscreen = (int) (w * magnification);
                        yscreen = (int) (h * magnification);
                        // In landscape the background bounds are the full display, and offsets
                        // stay 0, so there is no panning.
                        xscreen = dp.getWidth();
                        yscreen = dp.getHeight();

                        offset_xpos = 0;
                        offset_ypos = 0;

                    }

                    // 背景描画
                    bitmapDrawable = new BitmapDrawable(background);
                    bitmapDrawable.setBounds(offset_xpos + 0, offset_ypos + 0, offset_xpos + xscreen, offset_ypos + yscreen);

                    bitmapDrawable.draw(c);

                    // Each frame raises alpha by 16: 0, 16, …, 240, then 256 clamps to 255 on the
                    // sixteenth draw. That ends the fade and restores the long delay.
                    if (alphatime) {
                        // 画像差し替え時

                        alpha = alpha + 16;
                        if (alpha > 255) {
                            alpha = 255;
                            alphatime = false;
                            delayTime = imagechangetime;
                        }
                    }

                    // Picture size and position both scale by the same factor, so the layout keeps
                    // its proportions. The shared offsets keep the pictures attached to the
                    // panning background.
                    w = (int) (img1.getWidth() * magnification);
                    h = (int) (img1.getHeight() * magnification);

                    int xx = (int) (img01x * magnification);
                    int yy = (int) (img01y * magnification);

                    drawimage(img1, w, h, xx, yy, alpha);

                    w = (int) (img2.getWidth() * magnification);
                    h = (int) (img2.getHeight() * magnification);

                    xx = (int) (img02x * magnification);
                    yy = (int) (img02y * magnification);
                    drawimage(img2, w, h, xx, yy, alpha);

                    w = (int) (img3.getWidth() * magnification);
                    h = (int) (img3.getHeight() * magnification);

                    xx = (int) (img03x * magnification);
                    yy = (int) (img03y * magnification);
                    drawimage(img3, w, h, xx, yy, alpha);

                    //枠の表示
                    w = (int) (frame_1.getWidth() * magnification);
                    h = (int) (frame_1.getHeight() * magnification);

                    // All three frames use frame_1's scaled size, and each sits 12 px left of its
                    // picture and 18 px above it, in background pixels.
                    xx = (int) ((img01x - 12) * magnification);
                    yy = (int) ((img01y - 18) * magnification);

                    bitmapDrawable = new BitmapDrawable(frame_1);
                    bitmapDrawable.setBounds(offset_xpos + xx, offset_ypos + yy, offset_xpos + xx + w, offset_ypos + yy + h);
                    bitmapDrawable.draw(c);

                    xx = (int) ((img02x - 12) * magnification);
                    yy = (int) ((img02y - 18) * magnification);

                    bitmapDrawable = new BitmapDrawable(frame_2);
                    bitmapDrawable.setBounds(offset_xpos + xx, offset_ypos + yy, offset_xpos + xx + w, offset_ypos + yy + h);
                    bitmapDrawable.draw(c);

                    xx = (int) ((img03x - 12) * magnification);
                    yy = (int) ((img03y - 17) * magnification);

                    bitmapDrawable = new BitmapDrawable(frame_3);
                    // The third frame is raised by 17 instead of 18 and drawn one pixel shorter.
                    bitmapDrawable.setBounds(offset_xpos + xx, offset_ypos + yy, offset_xpos + xx + w, offset_ypos + yy + h - 1);
                    bitmapDrawable.draw(c);
                }
            } finally {
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }
            // Removing any pending tick before posting keeps at most one tick queued, even when
            // draw is also triggered by offset or preference changes.
            drawHandler.removeCallbacks(drawRunnable);

            if (visible)
                drawHandler.postDelayed(drawRunnable, delayTime);
        }

        // 画像の表示

        private void drawimage(Bitmap img, int w, int h, int xx, int yy, int alpha) {
            // A fresh BitmapDrawable per call means a filter or alpha set here never carries over
            // to the next image.
            bitmapDrawable = new BitmapDrawable(img);
            if (color_filter == 1) {
                ColorMatrix cm = new ColorMatrix();

                // Sepia weights: each output colour channel is a weighted sum of the input red,
                // green and blue, while alpha passes through unchanged.
                cm.set(new float[] {
                        0.393f, 0.769f, 0.189f, 0, 0, //R
                        0.349f, 0.686f, 0.168f, 0, 0, //G
                        0.272f, 0.534f, 0.131f, 0, 0, //B
                        0, 0, 0, 1, 0});

                ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);

                bitmapDrawable.setColorFilter(cmcf);
            }

            bitmapDrawable.setBounds(offset_xpos + xx, offset_ypos + yy, offset_xpos + xx + w, offset_ypos + yy + h);
            // Uses the fade alpha from draw: 0 right after a swap, 255 in steady state.
            bitmapDrawable.setAlpha(alpha);
            bitmapDrawable.draw(c);

        }


        // 設定の変更の場合　起動時にも呼ばれる

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Values are stored as strings, so a non-numeric value throws NumberFormatException
            // from parseInt.
            if (key.equals("image_change_key")) {
                imagechangetime = Integer.parseInt(sharedPreferences.getString(key, "60000"));
            }
            if (key.equals("color_filter_key")) {
                color_filter = Integer.parseInt(sharedPreferences.getString(key, "0"));
            }

            // Redraws at once so a changed filter shows without waiting for the next tick. A new
            // interval only affects the next swap check.
            draw();
        }

    }

}
