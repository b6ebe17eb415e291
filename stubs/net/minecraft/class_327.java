// Stand-in for Minecraft's text renderer, in its runtime name: every character is one fixed width.
package net.minecraft;

public class class_327 {
    public static final int CHAR_WIDTH = 6;

    /** A string's width in pixels. */
    public int method_1727(String text) {
        return text.length() * CHAR_WIDTH;
    }
}
