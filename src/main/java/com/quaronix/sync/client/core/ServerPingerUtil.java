/*
 * Asks a Minecraft server for its status response over a raw socket and decodes a mod list from
 * it. fetchModsFromServer sends a handshake whose next state is status, then a status request,
 * each framed with a VarInt length. It reads the JSON string of the response packet and hands it
 * to MotdCodec, and a non-empty result is stored in SyncCache and returned. Any failure, timeout,
 * oversize reply or empty decode is logged or ignored and yields an empty list.
 */
package com.quaronix.sync.client.core;

import com.quaronix.sync.common.ModEntry;
import com.quaronix.sync.common.MotdCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerPingerUtil {

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");

    private ServerPingerUtil() {}

    public static List<ModEntry> fetchModsFromServer(String host, int port) {
        if (host == null || host.isBlank()) {
            host = "localhost";
        }
        if (port <= 0) {
            port = 25565;
        }
        try (Socket socket = new Socket()) {
            // The 4 s connect timeout and the 4 s read timeout bound each blocking step of the
            // ping.
            socket.connect(new InetSocketAddress(host, port), 4000);
            socket.setSoTimeout(4000);
            
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // 1. Handshake
            byte[] addrBytes = host.getBytes(StandardCharsets.UTF_8);
            // The handshake is built in a buffer first because on the wire it must be preceded by
            // its own length.
            ByteArrayOutputStream handshakeBuf = new ByteArrayOutputStream();
            DataOutputStream hsOut = new DataOutputStream(handshakeBuf);
            writeVarInt(hsOut, 0); // packetId
            writeVarInt(hsOut, 767); // protocol
            writeVarInt(hsOut, addrBytes.length); // address length
            hsOut.write(addrBytes); // address
            // writeShort sends the low 16 bits, so ports up to 65535 go out as an unsigned short.
            hsOut.writeShort(port); // port
            writeVarInt(hsOut, 1); // next state = status

            byte[] hs = handshakeBuf.toByteArray();
            writeVarInt(out, hs.length);
            out.write(hs);

            // 2. Status request
            out.writeByte(1); // packet length
            out.writeByte(0); // packet id
            out.flush();

            // 3. Read response
            readVarInt(in); // packet len
            int packetId = readVarInt(in);
            // Any other packet id falls through to the empty result.
            if (packetId == 0) {
                int strLen = readVarInt(in);
                if (strLen < 0 || strLen > 1024 * 1024) { // max 1MB to prevent OOM
                    LOG.warn("[NexusSync] Сервер отправил слишком большой пакет: {} байт, пропуск.", strLen);
                    return Collections.emptyList();
                }
                byte[] jsonBytes = new byte[strLen];
                in.readFully(jsonBytes);
                String motd = new String(jsonBytes, StandardCharsets.UTF_8);

                List<ModEntry> mods = MotdCodec.decode(motd);
                if (!mods.isEmpty()) {
                    SyncCache.put(mods);
                    LOG.info("[NexusSync] Прямой пинг сервера {}:{} вернул {} модов.", host, port, mods.size());
                    return mods;
                }
            }
        } catch (Throwable e) {
            LOG.warn("[NexusSync] Не удалось получить MOTD напрямую с {}:{}: {}", host, port, e.toString());
        }
        return Collections.emptyList();
    }

    private static void writeVarInt(DataOutputStream out, int value) throws Exception {
        // Sends 7 bits per byte, low bits first, setting the high bit while more bits remain; e.g.
        // 300 becomes 0xAC 0x02. The unsigned shift makes a negative value take five bytes instead
        // of looping forever.
        while ((value & -128) != 0) {
            out.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        out.writeByte(value & 127);
    }

    private static int readVarInt(DataInputStream in) throws Exception {
        int result = 0;
        int i = 0;
        byte b;
        do {
            b = in.readByte();
            // Places each 7-bit group at the next 7-bit offset until a byte arrives without its
            // high bit set; a sixth byte throws, which still allows the five bytes a full 32-bit
            // value needs.
            result |= (b & 127) << i++ * 7;
            if (i > 5) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return result;
    }
}
