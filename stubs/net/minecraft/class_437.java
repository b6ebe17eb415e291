// Stand-in for Minecraft's screen base class, in its runtime name; the real one comes with the game.
package net.minecraft;

public class class_437 {
    /** The text renderer. */
    protected class_327 field_22793;
    /** Width. */
    public int field_22789;
    /** Height. */
    public int field_22790;

    protected class_437(String title) {}
}
