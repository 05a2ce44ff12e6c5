// Stand-in for Minecraft's ServerStatusPinger (the real game is not served by a reachable registry):
// pings a server with the status protocol. Its first anonymous class, ServerStatusPinger$1, is the
// response listener, one of the mod's injection points.
package net.minecraft.client.multiplayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ClientStatusPacketListener;
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket;
import net.minecraft.network.protocol.status.ServerStatus;
import standin.Mixins;
import standin.StatusProtocol;

public class ServerStatusPinger {

    public void pingServer(ServerData data) throws IOException {
        ClientStatusPacketListener listener = new ClientStatusPacketListener() {
            @Override
            public void handleStatusResponse(ClientboundStatusResponsePacket packet) {
                // Only the description is stored here; Minecraft's listener also records players,
                // version and icon, then sends a ping to measure latency.
                data.motd = packet.status().description();
                Mixins.inject(getClass().getName(), "handleStatusResponse", "TAIL", packet);
            }
        };
        ServerAddress address = ServerAddress.parseString(data.ip);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), 4000);
            socket.setSoTimeout(4000);
            StatusProtocol.Packet handshake = new StatusProtocol.Packet(0);
            StatusProtocol.writeVarInt(handshake, 767);
            StatusProtocol.writeString(handshake, address.getHost());
            handshake.writeShort(address.getPort());
            StatusProtocol.writeVarInt(handshake, 1);
            handshake.send(socket.getOutputStream());
            new StatusProtocol.Packet(0).send(socket.getOutputStream());

            DataInputStream response = StatusProtocol.readPacket(new DataInputStream(socket.getInputStream()));
            if (StatusProtocol.readVarInt(response) != 0) throw new IOException("Unexpected status packet");
            JsonElement description = JsonParser.parseString(StatusProtocol.readString(response))
                    .getAsJsonObject().get("description");
            // A description object yields only its top-level text field here, dropping the extra
            // parts and styles that Minecraft's chat parser keeps.
            String text = description.isJsonObject() ? description.getAsJsonObject().get("text").getAsString()
                    : description.getAsString();
            listener.handleStatusResponse(new ClientboundStatusResponsePacket(new ServerStatus(Component.literal(text))));
        }
    }
}
