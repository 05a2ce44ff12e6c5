// Stand-in for Minecraft's TransferState (the real game is not served by a reachable registry);
// the stand-in host makes no transfers.
package net.minecraft.client.multiplayer;

public record TransferState() {
}
