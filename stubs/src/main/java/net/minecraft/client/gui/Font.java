// Stand-in for Minecraft's Font (the real game is not served by a reachable registry): 6 px a character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
