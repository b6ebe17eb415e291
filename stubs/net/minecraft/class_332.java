// Stand-in for Minecraft's draw context, in its runtime name: it keeps the text drawn, in order,
// instead of rendering it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<Drawn> drawn = new ArrayList<>();

    /** Fills a rectangle; nothing here reads fills, so none is kept. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    /** Draws text in a colour. */
    public void method_25303(class_327 font, String text, int x, int y, int color) {
        this.drawn.add(new Drawn(text, x, y, color));
    }

    public record Drawn(String text, int x, int y, int color) {}
}
