/*
 * Shows the preference screen inflated from R.xml.settings, and PreferenceActivity itself saves
 * each choice to the default shared preferences.
 */
package net.torrario.livewallpaper.promia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, opened from the wallpaper picker. Each choice is stored in the
 * default shared preferences, where the running engine picks it up.
 */
public class LiveWallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
