/*
 * Starts a full server through Launcher against a temp game dir and checks what the mod writes.
 * That covers the payload added to the MOTD in server.properties and in pings, the config.json
 * sections, the manifest and blacklist files, and the reload command. Each test lays out jars and
 * config files first and then calls start, which records the server so the after-each hook stops
 * it. Mod lists are read back with MotdCodec.decode from either the server.properties text or a
 * status ping.
 */
package com.quaronix.sync.server;

import static com.quaronix.sync.Fixtures.jar;
import static com.quaronix.sync.Fixtures.sha1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.quaronix.sync.common.ModEntry;
import com.quaronix.sync.common.MotdCodec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.network.chat.Component;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;
import standin.ModrinthStandIn;

/** S1 to S3 through the stand-in launcher, and the start's error paths. */
class ServerJobsTest {

    @TempDir
    Path game;

    private final List<Launcher.Server> started = new ArrayList<>();

    @AfterEach
    void stopServers() throws Exception {
        for (Launcher.Server s : started) s.stop();
    }

    private Launcher.Server start() throws Exception {
        Launcher.Server server = Launcher.startServer(game);
        started.add(server);
        return server;
    }

    private Path mods(String name) {
        return game.resolve("mods").resolve(name);
    }

    private void properties(String motd) throws Exception {
        // server-port=0 gives each started server a free port, and the motd line is the one the
        // mod extends.
        Files.writeString(game.resolve("server.properties"), "motd=" + motd + "\nserver-port=0\n");
    }

    private Map<String, ModEntry> byName(List<ModEntry> mods) {
        // toMap throws on a duplicate file name, so a payload that lists a jar twice fails the
        // test.
        return mods.stream().collect(Collectors.toMap(ModEntry::fileName, Function.identity()));
    }

    private String ping(Launcher.Server server) throws Exception {
        // Pings the running server over its real port, so the MOTD checked is the one clients see.
        ServerData data = new ServerData("test", "127.0.0.1:" + server.server().getPort());
        new ServerStatusPinger().pingServer(data);
        return data.motd.getString();
    }

    private JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(mods("nexussync/config.json"))).getAsJsonObject();
    }

    @Test
    void serverStartPutsTheModListIntoTheMotdAndItsFiles() throws Exception {
        Path alpha = jar(mods("alpha-1.0.jar"), "alpha");
        Path beta = jar(mods("beta-2.0.jar"), "beta");
        Path shaders = jar(mods("nexussync/optional/shaders-1.0.jar"), "shaders");
        jar(mods("spark-1.0.jar"), "spark");
        Files.writeString(mods("nexussync/config.json"),
                "{\"mandatory_mods\": {\"beta-2.0.jar\": {\"url\": \"https://example.org/beta.jar\"}}}");
        properties("My Server");

        // The config names only beta, with a manual url; after start, alpha must be added as
        // mandatory, shaders must come from the optional folder, and spark must stay out of the
        // payload.
        start();

        String props = Files.readString(game.resolve("server.properties"));
        // The payload is appended after the existing text, separated by one space.
        assertTrue(props.contains("motd=My Server NXS1:"), props);
        // decode finds the payload anywhere in the whole properties file, so the motd line needs
        // no separate parsing.
        Map<String, ModEntry> sent = byName(MotdCodec.decode(props));
        assertEquals(List.of("alpha-1.0.jar", "beta-2.0.jar", "shaders-1.0.jar"), sent.keySet().stream().sorted().toList());
        for (Path jar : List.of(alpha, beta, shaders)) {
            ModEntry e = sent.get(jar.getFileName().toString());
            assertEquals(sha1(jar), e.sha1());
            assertEquals(Files.size(jar), e.fileSize());
        }
        assertEquals("https://example.org/beta.jar", sent.get("beta-2.0.jar").url());
        assertEquals("MANUAL", sent.get("beta-2.0.jar").source());
        // The Modrinth stand-in is not running: the look-up is refused and the start goes on.
        assertEquals("UNKNOWN", sent.get("alpha-1.0.jar").source());
        assertTrue(sent.get("shaders-1.0.jar").optional());
        assertFalse(sent.get("alpha-1.0.jar").optional());

        assertTrue(Files.exists(game.resolve("config/nexussync-manifest.json")));
        assertTrue(Files.exists(game.resolve("config/nexussync-blacklist.json")));
        JsonObject config = config();
        // The three sections split the four jars: alpha and beta are mandatory, shaders is
        // optional and spark is server-only.
        assertEquals(List.of("alpha-1.0.jar", "beta-2.0.jar"), config.getAsJsonObject("mandatory_mods").keySet().stream().sorted().toList());
        assertEquals(List.of("shaders-1.0.jar"), List.copyOf(config.getAsJsonObject("optional_mods").keySet()));
        assertEquals(List.of("spark-1.0.jar"), List.copyOf(config.getAsJsonObject("server_only_mods").keySet()));
    }

    @Test
    void aboutToStartLeavesExactlyOnePayloadInThePingedMotd() throws Exception {
        jar(mods("alpha-1.0.jar"), "alpha");
        properties("My Server");
        Launcher.Server server = start();

        String motd = ping(server);
        assertTrue(motd.startsWith("My Server NXS1:"), motd);
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // marker count; for example, one marker gives two pieces.
        assertEquals(1, motd.split("NXS1:", -1).length - 1);
        assertEquals(List.of("alpha-1.0.jar"), MotdCodec.decode(motd).stream().map(ModEntry::fileName).toList());

        // Posting the about-to-start event again must not add a second payload, so the next ping
        // must match the first exactly.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server.server()));
        assertEquals(motd, ping(server));
    }

    @Test
    void reloadByAnOperatorRebuildsTheListAndOthersAreRefused() throws Exception {
        jar(mods("alpha-1.0.jar"), "alpha");
        properties("My Server");
        Launcher.Server server = start();
        // gamma is added after start, so only a rebuilt list can contain it.
        jar(mods("gamma-3.0.jar"), "gamma");

        List<String> messages = new ArrayList<>();
        // The source runs at permission level 2, and its messages are collected in order.
        server.run("nexussync reload", new CommandSourceStack(server.server(), "Op", 2, c -> messages.add(c.getString())));

        assertEquals(List.of("Reloading NexusSync configuration...", "NexusSync reloaded: 2 mods in the manifest."), messages);
        assertEquals(List.of("alpha-1.0.jar", "gamma-3.0.jar"),
                MotdCodec.decode(ping(server)).stream().map(ModEntry::fileName).sorted().toList());

        CommandSourceStack player = new CommandSourceStack(server.server(), "Player", 0, c -> messages.add(c.getString()));
        // At level 0 the command fails its permission check at dispatch, which Brigadier reports
        // as a CommandSyntaxException.
        assertThrows(CommandSyntaxException.class, () -> server.dispatcher().execute("nexussync reload", player));
    }

    @Test
    void reloadFailureIsReportedToTheSender() throws Exception {
        properties("My Server");
        Launcher.Server server = start();
        List<Component> messages = new ArrayList<>();
        // A source whose first message cannot be delivered stands for any failure inside the reload.
        CommandSourceStack broken = new CommandSourceStack(server.server(), "Op", 4, c -> {
            messages.add(c);
            // Only the first send throws; the second, the failure report, is recorded normally.
            if (messages.size() == 1) throw new IllegalStateException("disk full");
        });
        // The command returns 0 on failure and sends the error text as its second message.
        assertEquals(0, server.dispatcher().execute("nexussync reload", broken));
        assertEquals("NexusSync reload failed: disk full", messages.get(1).getString());
    }

    @Test
    void disabledSyncSendsNothingAndLeavesServerPropertiesAlone() throws Exception {
        jar(mods("alpha-1.0.jar"), "alpha");
        Files.createDirectories(mods("nexussync"));
        Files.writeString(mods("nexussync/config.json"), "{\"enabled\": false}");
        properties("My Server");

        Launcher.Server server = start();

        // With enabled false, the properties file keeps its exact text and the manifest lists no
        // mods.
        assertEquals("motd=My Server\nserver-port=0\n", Files.readString(game.resolve("server.properties")));
        assertEquals("My Server", ping(server));
        assertTrue(Files.readString(game.resolve("config/nexussync-manifest.json")).contains("\"mod_count\": 0"));
        // The config is neither rewritten nor filled in.
        assertEquals("{\"enabled\": false}", Files.readString(mods("nexussync/config.json")));
    }

    @Test
    void configWithASyntaxErrorIsLeftAsItIs() throws Exception {
        jar(mods("alpha-1.0.jar"), "alpha");
        Files.createDirectories(mods("nexussync"));
        // The missing comma between the two entries makes this invalid JSON.
        String broken = "{\"mandatory_mods\": {\"alpha-1.0.jar\": {\"url\": \"https://example.org/alpha.jar\"} \"beta-2.0.jar\": {}}}";
        Files.writeString(mods("nexussync/config.json"), broken);
        properties("My Server");

        start();

        assertEquals(broken, Files.readString(mods("nexussync/config.json")));
        // The start still sends the one jar in mods/.
        assertEquals(1, MotdCodec.decode(Files.readString(game.resolve("server.properties"))).size());
    }

    @Test
    void legacyModsyncFolderIsMigrated() throws Exception {
        jar(mods("alpha-1.0.jar"), "alpha");
        jar(mods("beta-2.0.jar"), "beta");
        // The older layout has modsync/ with an optional subfolder, modsync.json for mandatory
        // urls, and serveronly.json as a plain array.
        jar(mods("modsync/optional/shaders-1.0.jar"), "shaders");
        Files.writeString(mods("modsync/modsync.json"),
                "{\"mandatory_mods\": {\"alpha-1.0.jar\": {\"url\": \"https://example.org/alpha.jar\"}}}");
        Files.writeString(mods("modsync/serveronly.json"), "[\"beta-2.0.jar\"]");
        properties("My Server");

        start();

        Map<String, ModEntry> sent = byName(MotdCodec.decode(Files.readString(game.resolve("server.properties"))));
        assertEquals(List.of("alpha-1.0.jar", "shaders-1.0.jar"), sent.keySet().stream().sorted().toList());
        assertEquals("https://example.org/alpha.jar", sent.get("alpha-1.0.jar").url());
        assertTrue(sent.get("shaders-1.0.jar").optional());
        // After start the optional jar is found under nexussync/optional, serveronly.json is gone,
        // and beta is recorded in config.json.
        assertTrue(Files.exists(mods("nexussync/optional/shaders-1.0.jar")));
        assertFalse(Files.exists(mods("modsync/serveronly.json")));
        assertTrue(config().getAsJsonObject("server_only_mods").has("beta-2.0.jar"));
    }

    @Test
    void startWithoutServerPropertiesCompletesAndWritesNone() throws Exception {
        jar(mods("alpha-1.0.jar"), "alpha");
        Launcher.Server server = start();
        // Without a properties file, the payload lives only in the in-memory MOTD, which is read
        // through getMotd.
        assertFalse(Files.exists(game.resolve("server.properties")));
        assertTrue(Files.readString(game.resolve("config/nexussync-manifest.json")).contains("alpha-1.0.jar"));
        assertEquals(1, MotdCodec.decode(server.server().getMotd()).size());
    }

    @Test
    void modrinthGivesUrlsAndSidesOnTheFirstStartOnly() throws Exception {
        Path alpha = jar(mods("alpha-1.0.jar"), "alpha");
        Path beta = jar(mods("beta-2.0.jar"), "beta");
        jar(mods("gamma-3.0.jar"), "gamma");
        Path lib = jar(mods("lib-1.0.jar"), "lib");
        // ModrinthStandIn serves this folder, and gamma is never copied here, so it must stay
        // UNKNOWN with an empty url.
        Path modrinth = game.resolve("modrinth");
        // One version of two files, the one on the server second.
        jar(modrinth.resolve("lib/lib-1.0-api.jar"), "lib api");
        Files.copy(lib, modrinth.resolve("lib/lib-1.0.jar"));
        Files.copy(alpha, modrinth.resolve("alpha-1.0.jar"));
        Files.copy(beta, modrinth.resolve("beta-2.0.jar"));
        // The sides entry for beta must keep it out of the payload and put it under
        // server_only_mods.
        Files.writeString(modrinth.resolve("sides.properties"), "beta-2.0.jar=unsupported,required\n");
        properties("My Server");

        ModrinthStandIn standIn = ModrinthStandIn.start(modrinth);
        try {
            start();
            Map<String, ModEntry> sent = byName(MotdCodec.decode(Files.readString(game.resolve("server.properties"))));
            assertEquals(List.of("alpha-1.0.jar", "gamma-3.0.jar", "lib-1.0.jar"), sent.keySet().stream().sorted().toList());
            ModEntry a = sent.get("alpha-1.0.jar");
            assertEquals("MODRINTH", a.source());
            // The url must be a Modrinth CDN version path that ends in the jar's name, and the
            // same url is saved in config.json.
            assertTrue(a.url().matches("https://cdn\\.modrinth\\.com/data/\\w+/versions/\\w+/alpha-1\\.0\\.jar"), a.url());
            assertEquals(a.url(), config().getAsJsonObject("mandatory_mods").getAsJsonObject("alpha-1.0.jar").get("url").getAsString());
            // lib must resolve to its own file, not to the first file of its version.
            assertTrue(sent.get("lib-1.0.jar").url().endsWith("/lib-1.0.jar"), sent.get("lib-1.0.jar").url());
            assertEquals("UNKNOWN", sent.get("gamma-3.0.jar").source());
            assertEquals("", sent.get("gamma-3.0.jar").url());
            assertTrue(config().getAsJsonObject("server_only_mods").has("beta-2.0.jar"));

            // With config.json in place, sides are not asked again.
            Files.writeString(modrinth.resolve("sides.properties"), "alpha-1.0.jar=unsupported,required\n");
            // The first server is stopped and removed from started before the second start, so the
            // after-each hook does not stop it twice.
            started.remove(0).stop();
            start();
            // alpha stays mandatory, and the payload still lists the same three mods.
            assertTrue(config().getAsJsonObject("mandatory_mods").has("alpha-1.0.jar"));
            assertEquals(3, MotdCodec.decode(Files.readString(game.resolve("server.properties"))).size());
        } finally {
            standIn.stop();
        }
    }
}
