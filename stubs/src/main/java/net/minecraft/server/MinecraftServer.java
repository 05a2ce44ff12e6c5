// Stand-in for Minecraft's dedicated server (the real game is not served by a reachable registry):
// server.properties, the in-memory MOTD and a status listener answering server-list pings.
package net.minecraft.server;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import standin.StatusProtocol;

public class MinecraftServer {

    private volatile String motd = "A Minecraft Server";
    private int port = 25565;
    private volatile String status;
    private ServerSocket socket;

    /** Reads server.properties from the game folder, as the server does once mods are constructed. */
    public MinecraftServer(Path gameDir) throws IOException {
        Path props = gameDir.resolve("server.properties");
        if (Files.exists(props)) {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
                p.load(r);
            }
            motd = p.getProperty("motd", motd);
            port = Integer.parseInt(p.getProperty("server-port", "25565").trim());
        }
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    /** Drops the cached status, so the next ping is answered with the MOTD as it is now. */
    public void invalidateStatus() {
        status = null;
    }

    /** The port the status listener is bound to (server-port; an ephemeral one for 0). */
    public int getPort() {
        return socket != null ? socket.getLocalPort() : port;
    }

    public void startStatusListener() throws IOException {
        // The listener binds only the loopback address, while the real server binds server-ip or,
        // by default, every interface.
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread t = new Thread(() -> answer(client), "status-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "status-listener");
        accept.setDaemon(true);
        accept.start();
        System.out.println("[server] Status listener on 127.0.0.1:" + getPort());
    }

    public void stop() throws IOException {
        if (socket != null) socket.close();
    }

    private String status() {
        String s = status;
        if (s == null) {
            JsonObject version = new JsonObject();
            // The version, protocol, max of 20 and online count of 0 are fixed here; the real
            // server takes them from its game version, max-players and player list.
            version.addProperty("name", "1.21.1");
            version.addProperty("protocol", 767);
            JsonObject players = new JsonObject();
            players.addProperty("max", 20);
            players.addProperty("online", 0);
            JsonObject description = new JsonObject();
            description.addProperty("text", motd);
            JsonObject root = new JsonObject();
            root.add("version", version);
            root.add("players", players);
            root.add("description", description);
            s = status = root.toString();
        }
        return s;
    }

    /** Handshake, then status request and ping, as the status protocol has them. */
    private void answer(Socket client) {
        try (client) {
            client.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataInputStream handshake = StatusProtocol.readPacket(in);
            if (StatusProtocol.readVarInt(handshake) != 0) return;
            StatusProtocol.readVarInt(handshake);
            StatusProtocol.readString(handshake);
            handshake.readUnsignedShort();
            // Only status connections are served: a handshake asking for login closes the socket,
            // where the real server would go on to log the player in.
            if (StatusProtocol.readVarInt(handshake) != 1) return;
            while (true) {
                DataInputStream packet = StatusProtocol.readPacket(in);
                int id = StatusProtocol.readVarInt(packet);
                if (id == 0) {
                    StatusProtocol.Packet response = new StatusProtocol.Packet(0);
                    StatusProtocol.writeString(response, status());
                    response.send(client.getOutputStream());
                } else if (id == 1) {
                    StatusProtocol.Packet pong = new StatusProtocol.Packet(1);
                    pong.writeLong(packet.readLong());
                    pong.send(client.getOutputStream());
                    return;
                } else {
                    return;
                }
            }
        } catch (IOException ignored) {
            // The client went away.
        }
    }
}
