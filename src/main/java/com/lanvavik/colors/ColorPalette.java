/*
 * Picks one of six fixed colors for a text by hashing it, so the same text always gets the same
 * color and null gets the first.
 */
package com.lanvavik.colors;

/**
 * define ColorPalette.
 *
 */
public final class ColorPalette {

    public static final int[] palette = new int[]{0xfffec332, // #FEC332
            0xff5591f7, // #5591F7
            0xff52d283, // #52D283
            0xfffd7051, // #FD7051
            0xff2bc1f4, // #2BC1F4
            0xff6c67de // #6C67DE
    };

    public static int pickColor(final CharSequence text) {
        int color = palette[0];
        if (text != null) {
            // The remainder's absolute value picks the slot, so a hash of 14 gives index 14 % 6 = 2.
            final int h = Math.abs(text.hashCode() % palette.length);
            color = palette[h];
        }
        return color;
    }
}
