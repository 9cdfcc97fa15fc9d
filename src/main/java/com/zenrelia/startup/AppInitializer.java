/*
 * Start-up state shared by every process: the animation level the panel plays at and the device
 * flags derived with it. init reads the memory class and the GL renderer a previous run stored;
 * TouchPointView hands in the GL strings at its first draw, and commitGlInfo recomputes the flags
 * from them.
 */
package com.zenrelia.startup;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.zenrelia.freeswipe.util.Prefs;

public final class AppInitializer {

    private static final String KEY_GL_RENDERER = "sp_key_gl_renderer";
    private static final String KEY_GL_VENDOR = "sp_key_gl_vendor";
    private static final String KEY_GL_VERSION = "sp_key_gl_version";

    /** Little memory: the panel only fades and the flippers get no hardware layers. */
    public static boolean lowEndDevice;
    /** The cells scale and turn one by one, so the flippers draw through hardware layers. */
    public static boolean animationsEnabled;
    /** Views are redrawn by hand after an alpha change; set for a software GL renderer. */
    public static boolean needsInvalidate;

    private static int animMode;
    private static String glRenderer;

    public static void init(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        lowEndDevice = am.getMemoryClass() <= 32
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && am.isLowRamDevice());
        glRenderer = Prefs.getString(context, KEY_GL_RENDERER, null);
        update();
    }

    /**
     * The animation level: below 5 the panel only fades, from 5 each cell scales and turns, and
     * from 10 the backdrop fades as well.
     */
    public static int getAnimMode() {
        return animMode;
    }

    public static void setGlRenderer(Context context, String renderer) {
        glRenderer = renderer;
        Prefs.putString(context, KEY_GL_RENDERER, renderer);
    }

    public static void setGlVendor(Context context, String vendor) {
        Prefs.putString(context, KEY_GL_VENDOR, vendor);
    }

    public static void setGlVersion(Context context, String version) {
        Prefs.putString(context, KEY_GL_VERSION, version);
    }

    /** Applies the GL info just set; later processes read it back in init. */
    public static void commitGlInfo() {
        update();
    }

    /**
     * Low memory or a software renderer gives level 0, fewer than four cores level 5, and
     * anything else level 10. An unknown renderer (none stored yet) counts as hardware.
     */
    private static void update() {
        boolean softwareRenderer = isSoftwareRenderer(glRenderer);
        if (lowEndDevice || softwareRenderer) {
            animMode = 0;
        } else if (Runtime.getRuntime().availableProcessors() < 4) {
            animMode = 5;
        } else {
            animMode = 10;
        }
        animationsEnabled = animMode >= 5;
        needsInvalidate = softwareRenderer;
    }

    private static boolean isSoftwareRenderer(String renderer) {
        if (renderer == null) {
            return false;
        }
        String r = renderer.toLowerCase();
        return r.contains("pixelflinger") || r.contains("swiftshader") || r.contains("llvmpipe");
    }
}
