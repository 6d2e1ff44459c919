package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this class of a later SDK in its methods;
 * Android 15's framework has none, so the shadow can't load without this empty stand-in.
 */
public final class WallpaperDescription {
}
