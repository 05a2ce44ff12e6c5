// Stand-in for Minecraft's ChatFormatting (the real game is not served by a reachable registry);
// the text stand-in draws no styles.
package net.minecraft;

public enum ChatFormatting {
    YELLOW,
    GREEN,
    RED,
    BOLD
}
