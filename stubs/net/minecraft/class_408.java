// Stand-in for Minecraft's chat screen, in its runtime name; the real one comes with the game.
package net.minecraft;

public class class_408 extends class_437 {
    public class_408(String text) {
        super(text);
    }
}
