// Stand-in for Minecraft's text field, in its runtime name; the real one comes with the game.
package net.minecraft;

public class class_342 {
    private String text = "";

    /** Sets the text. */
    public void method_1852(String text) {
        // Any length is kept here; the game's field cuts the text to its maximum length.
        this.text = text;
    }

    /** Gets the text. */
    public String method_1882() {
        return this.text;
    }

    /** Puts the cursor at the end; nothing here reads the cursor, so none is kept. */
    public void method_1872(boolean shiftKeyDown) {}
}
