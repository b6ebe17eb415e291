// Stand-in for Minecraft's text field, in its runtime name; the real one comes with the game.
package net.minecraft;

public class class_342 {
    private String text = "";
    private int cursor;

    /** Sets the text. */
    public void method_1852(String text) {
        this.text = text;
    }

    /** Gets the text. */
    public String method_1882() {
        return this.text;
    }

    /** Puts the cursor at the end. */
    public void method_1872(boolean shiftKeyDown) {
        this.cursor = this.text.length();
    }
}
