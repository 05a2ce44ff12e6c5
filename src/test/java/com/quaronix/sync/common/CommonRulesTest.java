/*
 * Unit tests of the common code with no game running. They cover MotdCodec round trips and failing
 * inputs, Murmur2 against fixed values, Drive link rewriting, and how BlacklistManager handles its
 * file in a temp dir.
 */
package com.quaronix.sync.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the payload, the fingerprints, the link rewriting and the blacklist file. */
class CommonRulesTest {

    @TempDir
    Path dir;

    @Test
    void motdPayloadRoundTripsAndFailsToAnEmptyList() {
        // A short-form entry sits beside two full ones, and the round trip must keep all three
        // equal.
        List<ModEntry> mods = List.of(
                new ModEntry("alpha-1.0.jar", "0a1b", 1234, 99L, "MODRINTH", "https://cdn.modrinth.com/a.jar", true, false, "https://modrinth.com/mod/alpha", "Alpha"),
                new ModEntry("shaders-2.jar", "ffee", 77, 0L, "UNKNOWN", "", false, true, "", "Shaders"),
                new ModEntry("plain.jar", "abcd", 5));
        String payload = MotdCodec.encode(mods, new BlacklistManager.Config(List.of("xray")));

        // The pattern uses + because a deflated stream is never empty, so a payload always has
        // characters after the marker.
        assertTrue(payload.matches("NXS1:[A-Za-z0-9_-]+"), payload);
        assertEquals(mods, MotdCodec.decode("My Server " + payload));
        // A raw status JSON, as ServerPingerUtil passes it.
        assertEquals(mods, MotdCodec.decode("{\"description\":{\"text\":\"Hi " + payload + "\"},\"players\":{}}"));

        assertEquals(List.of(), MotdCodec.decode("A Minecraft Server"));
        assertEquals(List.of(), MotdCodec.decode(null));
        // Characters that are valid base64url but do not inflate must still give an empty list
        // rather than an exception.
        assertEquals(List.of(), MotdCodec.decode("Hi NXS1:notdeflatedatall"));
        // Half a payload makes either the base64 decode or the inflate fail, and both paths end in
        // an empty list.
        assertEquals(List.of(), MotdCodec.decode("Hi " + payload.substring(0, payload.length() / 2)));
    }

    @Test
    void murmur2IsTheCurseForgeFingerprint() throws Exception {
        // Expected values computed outside the project with the npm package murmurhash 2.0.1:
        // require('murmurhash').v2(text without bytes 9, 10, 13 and 32, 1).
        Path a = Files.writeString(dir.resolve("a.java"), "public class Hello {\n\tint x = 42;\r\n}\n// NexusSync fingerprint sample\n");
        Path b = Files.writeString(dir.resolve("b.java"), "public class Hello {\n\tint x = 42;\r\n}\n// NexusSync sample!\n");
        // Each file holds tabs, newlines and a carriage return, so the expected values check the
        // whitespace filter as well as the hash.
        assertEquals(3271538365L, Murmur2.hash(a));
        assertEquals(508869813L, Murmur2.hash(b));
    }

    @Test
    void driveShareLinksBecomeDirectLinks() {
        String direct = "https://drive.google.com/uc?export=download&id=1AbC_d-9";
        assertEquals(direct, UrlTransformerUtil.transformToDirectUrl("https://drive.google.com/file/d/1AbC_d-9/view?usp=sharing"));
        assertEquals(direct, UrlTransformerUtil.transformToDirectUrl("https://drive.google.com/open?id=1AbC_d-9"));
        assertEquals("https://cdn.modrinth.com/data/x/a.jar", UrlTransformerUtil.transformToDirectUrl("https://cdn.modrinth.com/data/x/a.jar"));
        // A blank URL comes back unchanged, not as null.
        assertEquals(" ", UrlTransformerUtil.transformToDirectUrl(" "));
    }

    @Test
    void blacklistIsGeneratedReadBackAndSurvivesAMalformedFile() throws Exception {
        Path file = dir.resolve("config/nexussync-blacklist.json");
        assertEquals(List.of(), BlacklistManager.loadOrGenerate(dir).blacklist());
        // The generated file is pretty-printed, which is why the check includes a space after the
        // colon.
        assertTrue(Files.readString(file).contains("\"blacklist\": []"));

        Files.writeString(file, "{\"blacklist\": [\"xray\", \"cheat\"]}");
        assertEquals(List.of("xray", "cheat"), BlacklistManager.loadOrGenerate(dir).blacklist());

        Files.writeString(file, "{\"blacklist\": [");
        // The truncated array fails to parse, and the next assertion shows that the file is not
        // overwritten with an empty one.
        assertEquals(List.of(), BlacklistManager.loadOrGenerate(dir).blacklist());
        assertEquals("{\"blacklist\": [", Files.readString(file));
    }
}
