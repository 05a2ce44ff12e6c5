// Stand-in for Minecraft's ClientStatusPacketListener (the real game is not served by a reachable registry).
package net.minecraft.network.protocol.status;

public interface ClientStatusPacketListener {
    void handleStatusResponse(ClientboundStatusResponsePacket packet);
}
