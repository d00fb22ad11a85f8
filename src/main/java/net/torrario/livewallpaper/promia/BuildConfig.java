package net.torrario.livewallpaper.promia;

public final class BuildConfig {

    public static final boolean DEBUG = true;
};
