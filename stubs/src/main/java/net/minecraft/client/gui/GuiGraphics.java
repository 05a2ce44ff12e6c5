// Stand-in for Minecraft's GuiGraphics (the real game is not served by a reachable registry): it
// records the texts drawn, so the host can print a frame as text; fills draw nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {

    /** A text drawn at x, y (its left edge). */
    public record Text(int x, int y, String text) {}

    public final List<Text> texts = new ArrayList<>();

    /**
     * Colour and shadow are ignored; only the position and text are kept.
     */
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(x, y, text));
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }
}
