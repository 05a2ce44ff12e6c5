/*
 * Packs the server's mod list and blacklist keywords into one token that fits in a MOTD, and reads
 * the mod list back out of any text holding it. encode builds a JSON tree with Gson, deflates it
 * at best compression and base64url-encodes it without padding behind the marker. decode finds the
 * first marker match, inflates it, parses it and rebuilds each entry with null strings replaced.
 * The blacklist is written but decode never reads it, and decode returns an empty list rather than
 * throwing on bad input.
 */
package com.quaronix.sync.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The mod list as it travels in the MOTD: "NXS1:" followed by the unpadded base64url form of the
 * deflated UTF-8 JSON {"mods":[...],"blacklist":[...]}.
 */
public final class MotdCodec {

    private static final String MARKER = "NXS1:";
    /**
     * The character class is exactly the unpadded base64url alphabet, so the match stops at the
     * first space, quote or other character after the payload, as when the text is a raw status
     * JSON.
     */
    private static final Pattern TOKEN = Pattern.compile(Pattern.quote(MARKER) + "([A-Za-z0-9_-]*)");
    private static final Gson GSON = new Gson();

    private MotdCodec() {}

    public static String encode(List<ModEntry> mods, BlacklistManager.Config blacklist) {
        JsonObject root = new JsonObject();
        root.add("mods", GSON.toJsonTree(mods));
        root.add("blacklist", GSON.toJsonTree(blacklist != null ? blacklist.blacklist() : List.of()));

        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(root.toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return MARKER + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }

    /**
     * Reads the first payload anywhere in the text; no marker or any failure gives an empty list.
     */
    public static List<ModEntry> decode(String text) {
        List<ModEntry> mods = new ArrayList<>();
        if (text == null) return mods;
        Matcher m = TOKEN.matcher(text);
        if (!m.find()) return mods;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(Base64.getUrlDecoder().decode(m.group(1)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // A zero-byte inflate that still wants input means the stream was cut short, as
                // with a truncated payload; without this check the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) return new ArrayList<>();
                out.write(buf, 0, n);
            }
            JsonObject root = GSON.fromJson(out.toString(StandardCharsets.UTF_8), JsonObject.class);
            JsonArray array = root.getAsJsonArray("mods");
            for (int i = 0; i < array.size(); i++) {
                ModEntry e = GSON.fromJson(array.get(i), ModEntry.class);
                String fileName = nz(e.fileName());
                // Callers never see null strings: missing ones become empty and a missing
                // displayName falls back to the file name, while fileSize, murmur2 and both flags
                // pass through as parsed.
                mods.add(new ModEntry(fileName, nz(e.sha1()), e.fileSize(), e.murmur2(), nz(e.source()), nz(e.url()),
                        e.autoResolved(), e.optional(), nz(e.pageUrl()), e.displayName() != null ? e.displayName() : fileName));
            }
            return mods;
        } catch (Exception e) {
            return new ArrayList<>();
        } finally {
            inflater.end();
        }
    }

    private static String nz(String s) {
        return s != null ? s : "";
    }
}
