/*
 * Drives the client side end to end in one JVM. Before each test the mod is loaded into Launcher's
 * client under a fresh temp dir. Tests then build jars and server MOTDs with Fixtures and
 * MotdCodec, work the screens through console commands, and read the rendered text back. Server
 * lists travel through a real status listener on a free port, and downloads come from Fixtures.Web
 * or ModrinthStandIn. Every server or web server a test opens is registered in running and closed
 * after the test.
 */
package com.quaronix.sync.client;

import static com.quaronix.sync.Fixtures.jar;
import static com.quaronix.sync.Fixtures.sha1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.quaronix.sync.Fixtures;
import com.quaronix.sync.client.core.ModComparator;
import com.quaronix.sync.client.core.ServerPingerUtil;
import com.quaronix.sync.client.core.SyncCache;
import com.quaronix.sync.client.gui.ModDownloadScreen;
import com.quaronix.sync.client.gui.ModSyncConfirmScreen;
import com.quaronix.sync.client.gui.OptionalModsScreen;
import com.quaronix.sync.common.ModEntry;
import com.quaronix.sync.common.MotdCodec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;
import standin.ModrinthStandIn;

/** C1 to C5 through the stand-in client: mixins from the mod's configs, screens driven as the console does. */
class ClientJobsTest {

    @TempDir
    Path dir;

    /**
     * Minecraft.getInstance() gives one shared client, so startClient clears its screen before
     * each test.
     */
    private final Minecraft mc = Minecraft.getInstance();
    private final List<AutoCloseable> running = new ArrayList<>();
    private Path mods;

    @BeforeEach
    void startClient() throws Exception {
        // The tests place and check installed jars in mods, which lives under the same client dir
        // that the mod is loaded with.
        mods = Files.createDirectories(dir.resolve("client/mods"));
        Launcher.loadMods(Dist.CLIENT, dir.resolve("client"));
        mc.runTasks(0);
        mc.setScreen(null);
    }

    @AfterEach
    void stopAll() throws Exception {
        for (AutoCloseable c : running) c.close();
    }

    /** A jar outside the client's mods/, with content unique to this test. */
    private Path file(String name) throws Exception {
        // The content ends with the temp dir path, so any sha1 match in the client's mods/ can
        // only come from a copy made during this test.
        return jar(dir.resolve("files").resolve(name), name + " " + dir);
    }

    private ModEntry entry(Path jar, String url, boolean optional) throws Exception {
        String name = jar.getFileName().toString();
        // source is UNKNOWN without a url and MANUAL with one; murmur2 is 0, autoResolved is
        // false, pageUrl is empty and displayName is the file name. For example, entry(alpha, "",
        // false) gives a mandatory UNKNOWN entry with no link.
        return new ModEntry(name, sha1(jar), Files.size(jar), 0L, url.isBlank() ? "UNKNOWN" : "MANUAL", url, false, optional, "", name);
    }

    private Fixtures.Web web(Path... jars) throws Exception {
        Fixtures.Web web = new Fixtures.Web();
        running.add(web);
        for (Path jar : jars) web.files.put("/" + jar.getFileName(), Files.readAllBytes(jar));
        return web;
    }

    private int server(List<ModEntry> mods) throws Exception {
        Path game = Files.createDirectories(dir.resolve("server"));
        // The MOTD carries a real encoded payload after some text, and server-port=0 lets the
        // status listener take a free port, which getPort reads back.
        Files.writeString(game.resolve("server.properties"), "motd=Test " + MotdCodec.encode(mods, null) + "\nserver-port=0\n");
        MinecraftServer server = new MinecraftServer(game);
        server.startStatusListener();
        // The stop is registered right after the listener starts, so the after-each hook shuts it
        // even when the test fails.
        running.add(server::stop);
        return server.getPort();
    }

    private List<String> frame() {
        GuiGraphics graphics = new GuiGraphics();
        // A fresh GuiGraphics collects every text drawn in this frame, and tests compare those
        // strings exactly, such as [Retry].
        mc.screen.render(graphics, 0, 0, 0f);
        return graphics.texts.stream().map(GuiGraphics.Text::text).toList();
    }

    /** Runs the client loop and renders until the screen shows the text. */
    private void await(String text) throws Exception {
        // Polls for up to 30 seconds, running 50 ms of client tasks per round, because the screens
        // finish their work over later runs of the client loop.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            mc.runTasks(50);
            if (frame().contains(text)) return;
        }
        // The message includes the last frame, so the state that was reached shows in the failure.
        fail("Never shown: " + text + " in " + frame());
    }

    private void console(String line) {
        Launcher.clientCommand(line);
    }

    @Test
    void pingFillsTheSyncCacheFromTheMotd() throws Exception {
        List<ModEntry> sent = List.of(entry(file("alpha-1.0.jar"), "", false), entry(file("shaders-1.0.jar"), "", true));
        int port = server(sent);
        console("ping 127.0.0.1:" + port);
        // The assertion needs the cached list to equal sent entry by entry, in order.
        assertEquals(sent, SyncCache.getLastSeen());
    }

    @Test
    void pingerUtilReadsTheListAndGivesNothingOnAClosedPort() throws Exception {
        List<ModEntry> sent = List.of(entry(file("alpha-1.0.jar"), "", false));
        assertEquals(sent, ServerPingerUtil.fetchModsFromServer("127.0.0.1", server(sent)));
        int closed;
        // Binding port 0 and then closing the socket gives a port that nothing listens on, and the
        // pinger must answer it with an empty list rather than throw.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(List.of(), ServerPingerUtil.fetchModsFromServer("127.0.0.1", closed));
    }

    @Test
    void joinOpensTheDownloadScreenForMissingModsAndOtherwiseConnects() throws Exception {
        Path alpha = file("alpha-1.0.jar");
        Path beta = file("beta-2.0.jar");
        Path gamma = file("gamma-3.0.jar");
        // Only alpha is installed, so beta and gamma are the two mods the download screen must
        // handle.
        Files.copy(alpha, mods.resolve("alpha-1.0.jar"));
        int port = server(List.of(entry(alpha, "", false), entry(beta, "", false), entry(gamma, "", false)));

        console("ping 127.0.0.1:" + port);
        console("join 127.0.0.1:" + port);
        assertInstanceOf(ModDownloadScreen.class, mc.screen);
        // Neither has a link and Modrinth is not running: both end as not found.
        await("Downloaded: 0, failed: 0, not found: 2");

        // With beta and gamma copied in, nothing is missing and join goes straight to the connect
        // screen.
        Files.copy(beta, mods.resolve("beta-2.0.jar"));
        Files.copy(gamma, mods.resolve("gamma-3.0.jar"));
        console("join 127.0.0.1:" + port);
        assertInstanceOf(ConnectScreen.class, mc.screen);
    }

    @Test
    void downloadScreenFetchesTheModsAndCloseRemovesOldSyncJarsAndStops() throws Exception {
        Path alpha = file("alpha-1.0.jar");
        Path beta = file("beta-2.0.jar");
        Fixtures.Web web = web(alpha, beta);
        // There are two nexussync jars, and the 0.9 one gets an early modified time; the close
        // step must delete it and keep nexussync-1.0.jar.
        Path old = jar(mods.resolve("nexussync-0.9.jar"), "old");
        Files.setLastModifiedTime(old, FileTime.fromMillis(1_000_000));
        jar(mods.resolve("nexussync-1.0.jar"), "new");
        // An older alpha under the same name before the version; it must be gone once alpha-1.0
        // has been fetched.
        jar(mods.resolve("alpha-0.5.jar"), "older alpha");
        // Same name before the version as beta, but another jar of the server's list.
        Path betaApi = jar(mods.resolve("beta-2.0-api.jar"), "beta api");
        List<ModEntry> needed = List.of(entry(alpha, web.url("/alpha-1.0.jar"), false), entry(beta, web.url("/beta-2.0.jar"), false));
        // The cache holds the server's full list, including beta-2.0-api.jar, which is why that
        // jar must survive.
        SyncCache.put(List.of(needed.get(0), needed.get(1), entry(betaApi, "", false)));

        // The screen is opened directly with the needed list, and no server is started on this
        // host and port in this test.
        mc.setScreen(new ModDownloadScreen(needed, "127.0.0.1", 25565));
        await("All mods are in place");

        assertEquals(sha1(alpha), sha1(mods.resolve("alpha-1.0.jar")));
        assertEquals(sha1(beta), sha1(mods.resolve("beta-2.0.jar")));
        assertFalse(Files.exists(mods.resolve("alpha-0.5.jar")));
        assertTrue(Files.exists(betaApi));
        assertTrue(frame().containsAll(List.of("[Close game to apply]", "[Later]")));
        // The closing buttons must still be there after a resize.
        mc.screen.resize(mc, 400, 300);
        assertTrue(frame().containsAll(List.of("[Close game to apply]", "[Later]")), frame().toString());

        console("click Close game to apply");
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(mods.resolve("nexussync-1.0.jar")));
        assertFalse(mc.isRunning());
    }

    @Test
    void wrongChecksumEndsInThePartialStateWithRetry() throws Exception {
        Path alpha = file("alpha-1.0.jar");
        Fixtures.Web web = web(alpha);
        ModEntry e = entry(alpha, web.url("/alpha-1.0.jar"), false);
        // The entry keeps alpha's name, size and link but has another sha1, so the download
        // completes and then fails its check, and no file may be left in mods/.
        ModEntry wrong = new ModEntry(e.fileName(), "0".repeat(40), e.fileSize(), 0L, e.source(), e.url(), false, false, "", e.fileName());

        mc.setScreen(new ModDownloadScreen(List.of(wrong), "127.0.0.1", 25565));
        await("Downloaded: 0, failed: 1, not found: 0");
        assertFalse(Files.exists(mods.resolve("alpha-1.0.jar")));
        assertTrue(frame().containsAll(List.of("[Retry]", "[Cancel]")));

        // Kept so the test can prove that Retry opens a new screen instead of reusing this one.
        Screen partial = mc.screen;
        console("click Retry");
        assertInstanceOf(ModDownloadScreen.class, mc.screen);
        assertNotSame(partial, mc.screen);
    }

    @Test
    void driveConfirmPageIsFollowedToTheFile() throws Exception {
        Path alpha = file("alpha-1.0.jar");
        Fixtures.Web web = web();
        // The first answer is an HTML page like Drive's virus-scan notice, and the client must
        // follow its Download anyway link to /download; Web keys on the path only, so the query
        // after it does not change what is served.
        web.files.put("/file", ("<!DOCTYPE html><html><body>Google Drive can't scan this file for viruses."
                + "<a href=\"" + web.url("/download") + "?id=abc&amp;confirm=t\">Download anyway</a></body></html>").getBytes());
        web.files.put("/download", Files.readAllBytes(alpha));

        mc.setScreen(new ModDownloadScreen(List.of(entry(alpha, web.url("/file"), false)), "127.0.0.1", 25565));
        await("All mods are in place");
        assertEquals(sha1(alpha), sha1(mods.resolve("alpha-1.0.jar")));
    }

    @Test
    void connectAnywayReconnectsToTheServerOfTheJoin() throws Exception {
        Path alpha = file("alpha-1.0.jar");
        // The server lists alpha, which the client lacks, so join ends on a screen that offers
        // Connect anyway.
        int port = server(List.of(entry(alpha, "", false)));
        console("ping 127.0.0.1:" + port);
        console("join 127.0.0.1:" + port);
        await("[Connect anyway]");

        // alpha is installed before the click, and the port checked afterwards is the one passed
        // to join.
        Files.copy(alpha, mods.resolve("alpha-1.0.jar"));
        console("click Connect anyway");
        assertEquals(port, assertInstanceOf(ConnectScreen.class, mc.screen).getAddress().getPort());
    }

    @Test
    void modWithoutLinkIsFetchedFromModrinthBySha1() throws Exception {
        Path alpha = file("alpha-1.0.jar");
        // One version of two files; the one asked for is neither first nor primary.
        file("multi/lib-1.0-api.jar");
        Path lib = file("multi/lib-1.0.jar");
        // Started on the files folder, which also holds the multi/ folder.
        ModrinthStandIn standIn = ModrinthStandIn.start(alpha.getParent());
        running.add(standIn::stop);

        // Neither entry has a link, so both must be resolved by sha1 through the Modrinth look-up,
        // and lib must resolve to lib-1.0.jar rather than the api file of the same version.
        mc.setScreen(new ModDownloadScreen(List.of(entry(alpha, "", false), entry(lib, "", false)), "127.0.0.1", 25565));
        await("All mods are in place");
        assertEquals(sha1(alpha), sha1(mods.resolve("alpha-1.0.jar")));
        assertEquals(sha1(lib), sha1(mods.resolve("lib-1.0.jar")));
    }

    @Test
    void confirmScreenDownloadsMandatoryAndSelectedOptionalAndRecordsTheRest() throws Exception {
        Path main = file("main-1.0.jar");
        Path picked = file("picked-1.0.jar");
        Path other = file("other-1.0.jar");
        Path local = file("local-1.0.jar");
        Fixtures.Web web = web(main, picked, other, local);
        ModEntry e = entry(local, web.url("/local-1.0.jar"), false);
        // The same entry as e but with a file: page URL; it is still required and must be
        // downloaded from its url.
        ModEntry localPage = new ModEntry(e.fileName(), e.sha1(), e.fileSize(), 0L, e.source(), e.url(), false, false, "file:///home/player/notes.txt", e.fileName());
        mc.setScreen(new ModSyncConfirmScreen(List.of(entry(main, web.url("/main-1.0.jar"), false), localPage),
                List.of(entry(picked, web.url("/picked-1.0.jar"), true), entry(other, web.url("/other-1.0.jar"), true)),
                List.of(), "127.0.0.1", 25565));

        // A row's link opens only when it is a web address.
        PrintStream out = System.out;
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        System.setOut(new PrintStream(opened, true));
        // System.out is swapped only around the two clicks, so the capture holds just what they
        // print, and it is restored even if a click throws.
        try {
            console("clickat 240 119");
            console("clickat 240 145");
        } finally {
            System.setOut(out);
        }
        assertEquals("[open] " + web.url("/main-1.0.jar"), opened.toString().strip());

        // After the optional list opens, the following click must leave picked ticked, which the
        // frame shows as a row starting with [+] picked-1.0.jar.
        console("click Optional (2)");
        console("clickat 60 119");
        assertTrue(frame().stream().anyMatch(t -> t.startsWith("[+] picked-1.0.jar")), frame().toString());
        console("click Download and connect");
        assertInstanceOf(ModDownloadScreen.class, mc.screen);
        await("All mods are in place");

        // main and local are required and picked was chosen; other was left unticked, so it is not
        // downloaded and is the only name written to .nexussync-skipped.txt.
        assertTrue(Files.exists(mods.resolve("main-1.0.jar")));
        assertTrue(Files.exists(mods.resolve("picked-1.0.jar")));
        assertTrue(Files.exists(mods.resolve("local-1.0.jar")));
        assertFalse(Files.exists(mods.resolve("other-1.0.jar")));
        assertEquals(List.of("other-1.0.jar"), Files.readAllLines(mods.resolve(".nexussync-skipped.txt")));
    }

    @Test
    void optionalScreenSkipsAndConnectsStandaloneAndHandsTheSelectionOnIntegrated() throws Exception {
        // The MOTD stored for the last server lists only base-1.0.jar, which is already installed
        // here.
        Path installed = Files.copy(file("base-1.0.jar"), mods.resolve("base-1.0.jar"));
        ServerData data = new ServerData("Server", "127.0.0.1:25566");
        data.motd = Component.literal("Hi " + MotdCodec.encode(List.of(entry(installed, "", false)), null));
        SyncCache.setLastServerDetails(new ServerAddress("127.0.0.1", 25566), data);
        List<ModEntry> optional = List.of(entry(file("one-1.0.jar"), "", true), entry(file("two-1.0.jar"), "", true));

        // Nothing ticked and nothing missing, but an obsolete jar: it is removed before connecting.
        Path obsolete = jar(mods.resolve("old-0.1.jar"), "old");
        SyncCache.put(List.of(entry(installed, "", false)));
        // The third argument holds jars to remove; with nothing ticked, Download selected must
        // delete obsolete and then connect.
        mc.setScreen(new OptionalModsScreen(optional, List.of(), List.of(obsolete), "127.0.0.1", 25566));
        console("click Download selected");
        assertFalse(Files.exists(obsolete));
        assertInstanceOf(ConnectScreen.class, mc.screen);

        mc.setScreen(new OptionalModsScreen(optional, List.of(), List.of(), "127.0.0.1", 25566));
        // Both optional names are written to the skip file, and the test accepts them in any
        // order.
        console("click Skip and connect");
        assertEquals(Set.of("one-1.0.jar", "two-1.0.jar"), Set.copyOf(Files.readAllLines(mods.resolve(".nexussync-skipped.txt"))));
        assertEquals(25566, assertInstanceOf(ConnectScreen.class, mc.screen).getAddress().getPort());

        ModEntry required = entry(file("req-1.0.jar"), "", false);
        Screen parent = new ModSyncConfirmScreen(List.of(required), optional, List.of(), "127.0.0.1", 25566);
        // When a parent confirm screen is given, Apply selection returns to it instead of
        // connecting, and ticking one of the two optional mods leaves the parent showing one
        // required and one optional.
        mc.setScreen(new OptionalModsScreen(optional, List.of(required), List.of(), "127.0.0.1", 25566, parent));
        console("click [ ] one-1.0.jar");
        console("click Apply selection");
        assertInstanceOf(ModSyncConfirmScreen.class, mc.screen);
        assertTrue(frame().containsAll(List.of("[Required (1)]", "[Optional (1)]")), frame().toString());
    }

    @Test
    void comparatorRejectsEscapingNamesAndFindsModsByCaseAndHash() throws Exception {
        Path present = jar(mods.resolve("Alpha-1.0.jar"), "alpha " + dir);
        Path outside = jar(dir.resolve("client/x.jar"), "outside " + dir);
        // ../x.jar resolves outside mods/ to a real file with the same sha1 and size, and it must
        // still be reported as missing.
        ModEntry escaping = new ModEntry("../x.jar", sha1(outside), Files.size(outside));
        // otherCase has an empty sha1 and a name that differs only in case, while renamed carries
        // alpha's sha1 under another name; the assertion expects both to be found.
        ModEntry otherCase = new ModEntry("alpha-1.0.jar", "", Files.size(present));
        ModEntry renamed = new ModEntry("alpha-renamed.jar", sha1(present), Files.size(present));
        assertEquals(List.of(escaping), ModComparator.findMissingOrOutdated(List.of(escaping, otherCase, renamed)));

        ModEntry one = entry(file("one-1.0.jar"), "", true);
        ModEntry two = entry(file("two-1.0.jar"), "", true);
        // After one is recorded as skipped, only two counts as a new unskipped optional mod.
        ModComparator.recordSkippedOptionalMods(List.of(one));
        assertEquals(List.of(two), ModComparator.findNewUnskippedOptionalMods(List.of(one, two)));
    }
}
