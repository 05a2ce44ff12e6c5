// Stand-in for Minecraft's ServerStatus (the real game is not served by a reachable registry).
package net.minecraft.network.protocol.status;

import net.minecraft.network.chat.Component;

/**
 * The game's record also holds players, version and favicon.
 */
public record ServerStatus(Component description) {
}
