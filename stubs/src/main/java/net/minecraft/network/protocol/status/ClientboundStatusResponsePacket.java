// Stand-in for Minecraft's ClientboundStatusResponsePacket (the real game is not served by a reachable registry).
package net.minecraft.network.protocol.status;

public record ClientboundStatusResponsePacket(ServerStatus status) {
}
