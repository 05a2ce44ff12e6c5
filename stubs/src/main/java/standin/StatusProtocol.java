// Part of the stand-in host: the framing of Minecraft's status protocol (VarInt-length packets,
// VarInt ids, VarInt-length UTF-8 strings), shared by the server's status listener and the pinger.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class StatusProtocol {

    private StatusProtocol() {}

    public static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift > 28) throw new IOException("VarInt too big");
            byte b = in.readByte();
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            out.writeByte(value & 0x7f | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    public static String readString(DataInputStream in) throws IOException {
        // No length limit is checked, unlike Minecraft, which rejects strings longer than each
        // field allows.
        byte[] bytes = new byte[readVarInt(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    /** Reads one packet and returns its body, packet id first. */
    public static DataInputStream readPacket(DataInputStream in) throws IOException {
        byte[] body = new byte[readVarInt(in)];
        in.readFully(body);
        return new DataInputStream(new java.io.ByteArrayInputStream(body));
    }

    /** A packet body under construction; send() prefixes its length. */
    public static final class Packet extends DataOutputStream {
        public Packet(int id) throws IOException {
            super(new ByteArrayOutputStream());
            writeVarInt(this, id);
        }

        public void send(OutputStream target) throws IOException {
            byte[] body = ((ByteArrayOutputStream) out).toByteArray();
            DataOutputStream framed = new DataOutputStream(target);
            writeVarInt(framed, body.length);
            framed.write(body);
            framed.flush();
        }
    }
}
