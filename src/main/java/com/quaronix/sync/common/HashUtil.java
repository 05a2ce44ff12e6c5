package com.quaronix.sync.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * File hashing shared by the server scan and the client checks.
 */
public final class HashUtil {

    private HashUtil() {}

    /** Lowercase hex SHA-1 of the file's bytes; IOException when the file cannot be read. */
    public static String sha1(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream and never 0 for a non-empty buffer, so the
            // > 0 test only stops at the end.
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
        }
        // The 20-byte digest gives 40 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }
}
