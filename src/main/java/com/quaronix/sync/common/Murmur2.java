/*
 * Computes a whitespace-stripped MurmurHash2 fingerprint of a file. The whole file is read into
 * memory, the four whitespace bytes are dropped, and then the 4-byte little-endian mixing loop,
 * the tail and the final avalanche run with seed 1.
 */
package com.quaronix.sync.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * CurseForge file fingerprint: 32-bit MurmurHash2 with seed 1 over the file's bytes, with the
 * whitespace bytes 9, 10, 13 and 32 left out.
 */
public final class Murmur2 {

    private static final int M = 0x5bd1e995;

    private Murmur2() {}

    /** The fingerprint as an unsigned value (0 to 2^32-1). */
    public static long hash(Path file) throws IOException {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        for (byte b : Files.readAllBytes(file)) {
            if (b != 9 && b != 10 && b != 13 && b != 32) kept.write(b);
        }
        byte[] data = kept.toByteArray();
        int len = data.length;
        // Seed 1 XOR the count of kept bytes, not the file's size on disk.
        int h = 1 ^ len;
        int i = 0;
        for (; len - i >= 4; i += 4) {
            int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
            k *= M;
            k ^= k >>> 24;
            k *= M;
            h = h * M ^ k;
        }
        // The cases fall through, so a 3-byte tail XORs in all three bytes and is then multiplied
        // by M once.
        switch (len - i) {
            case 3: h ^= (data[i + 2] & 0xff) << 16;
            case 2: h ^= (data[i + 1] & 0xff) << 8;
            case 1: h ^= data[i] & 0xff;
                h *= M;
            default: break;
        }
        h ^= h >>> 13;
        h *= M;
        h ^= h >>> 15;
        // The mask gives the int's unsigned value; for example, -1 becomes 4294967295.
        return h & 0xffffffffL;
    }
}
