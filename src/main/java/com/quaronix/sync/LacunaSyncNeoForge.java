/*
 * On a dedicated server, builds the server's mod manifest and blacklist settings at mod
 * construction, writes the manifest file, and embeds an encoded copy of both in the MOTD. The MOTD
 * is written twice: once into server.properties during construction, and again in server memory
 * when the server is about to start. The fields serverManifest and serverBlacklistConfig are
 * filled by buildServerSide and read later by the event handlers. The instance joins the NeoForge
 * event bus only after that build succeeds. stripOldPayload removes an earlier payload before a
 * new one is appended, so repeated starts replace the payload instead of stacking copies.
 */
package com.quaronix.sync;

import com.quaronix.sync.common.BlacklistManager;
import com.quaronix.sync.common.ModEntry;
import com.quaronix.sync.common.MotdCodec;
import com.quaronix.sync.server.ManifestBuilder;
import com.quaronix.sync.server.ModSyncConfigManager;
import com.quaronix.sync.server.NexusSyncCommandHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(LacunaSyncNeoForge.MOD_ID)
public class LacunaSyncNeoForge {

    public static final String MOD_ID = "nexussync";
    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");

    /**
     * Starts as an empty list rather than null, so the isEmpty checks below hold even before
     * buildServerSide has replaced it.
     */
    private List<ModEntry> serverManifest = List.of();
    private BlacklistManager.Config serverBlacklistConfig = null;

    public LacunaSyncNeoForge(IEventBus bus) {
        // Any other dist does nothing here. Registration comes after the build in the same try, so
        // if the build throws, the command and MOTD handlers are never registered.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            try {
                buildServerSide();
                NeoForge.EVENT_BUS.register(this);
            } catch (Throwable t) {
                LOG.error("[NexusSync] Ошибка инициализации сервера", t);
            }
        }
    }

    private void buildServerSide() throws Exception {
        var gameDir = FMLPaths.GAMEDIR.get();
        LOG.info("[NexusSync] Инициализация менеджера синхронизации модов...");

        // The manifest has to exist before it is written out and before any MOTD is built, since
        // both are derived from it.
        serverManifest = ModSyncConfigManager.processAndSync(gameDir);
        ManifestBuilder.writeManifestFile(gameDir, serverManifest);
        serverBlacklistConfig = BlacklistManager.loadOrGenerate(gameDir);

        // With an empty manifest server.properties is left untouched, and onServerAboutToStart
        // also returns early.
        if (!serverManifest.isEmpty()) {
            writeMotd(gameDir, serverManifest, serverBlacklistConfig);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        NexusSyncCommandHandler.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        try {
            MinecraftServer server = event.getServer();
            if (server == null || serverManifest.isEmpty()) return;

            // Encodes the same manifest and blacklist pair that writeMotd used, so the in-memory
            // MOTD carries the same payload as the file.
            String payload = MotdCodec.encode(serverManifest, serverBlacklistConfig);
            // For example, a current MOTD of "My Server NXS1:abc" is cut back to "My Server",
            // which then becomes "My Server " followed by the fresh payload.
            String base = stripOldPayload(server.getMotd());
            // A blank MOTD, or one that was only a payload, gets a default base so the payload is
            // never the whole MOTD.
            if (base.isBlank()) base = "A Minecraft Server";

            server.setMotd(base + " " + payload);
            // Marks the cached server status as stale so that later status replies carry the new
            // MOTD.
            server.invalidateStatus();
            LOG.info("[NexusSync] Динамический MOTD успешно обновлен в памяти сервера с {} модами.", serverManifest.size());
        } catch (Throwable t) {
            LOG.warn("[NexusSync] Ошибка динамического обновления MOTD: {}", t.toString());
        }
    }

    /** Физическое обновление MOTD */
    private void writeMotd(Path gameDir, List<ModEntry> manifest, BlacklistManager.Config blacklistConfig) {
        // Failures are logged and swallowed, so a bad or unwritable server.properties never aborts
        // construction.
        try {
            Path propsFile = gameDir.resolve("server.properties");
            if (!Files.exists(propsFile)) {
                LOG.debug("[NexusSync] Файл server.properties отсутствует -> MOTD не обновлен.");
                return;
            }

            String payload = MotdCodec.encode(manifest, blacklistConfig);
            List<String> lines = Files.readAllLines(propsFile);
            List<String> updated = new ArrayList<>();

            boolean found = false;
            boolean changed = false;

            // Every line starting with "motd=" is rebuilt and all other lines are copied
            // unchanged, which keeps the file's order and its other settings.
            for (String line : lines) {
                if (line.startsWith("motd=")) {
                    String existing = line.substring("motd=".length());
                    String cleanBase = stripOldPayload(existing);
                    
                    if (cleanBase.isBlank()) cleanBase = "A Minecraft Server";
                    String newLine = "motd=" + cleanBase + " " + payload;
                    // A file that already holds the same base and payload stays unchanged, and the
                    // write below is skipped.
                    if (!newLine.equals(line)) changed = true;
                    updated.add(newLine);
                    found = true;
                } else {
                    updated.add(line);
                }
            }

            // With no motd line at all, one is appended at the end using the default base.
            if (!found) {
                updated.add("motd=A Minecraft Server " + payload);
                changed = true;
            }

            if (!changed) {
                LOG.debug("[NexusSync] MOTD уже в актуальном состоянии ({} модов).", manifest.size());
                return;
            }

            // The new content is written to a temporary file and then moved over the original, so
            // a failed write leaves server.properties intact.
            Path tmpFile = gameDir.resolve("server.properties.smp-tmp");
            Files.write(tmpFile, updated);

            try {
                // An atomic replace is tried first. If the file system refuses it, a plain
                // replacing move is used instead.
                Files.move(tmpFile, propsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(tmpFile, propsFile, StandardCopyOption.REPLACE_EXISTING);
            }

            LOG.info("[NexusSync] MOTD успешно обновлен с {} модами синхронизации.", manifest.size());
        } catch (Throwable t) {
            LOG.warn("[NexusSync] Ошибка обновления MOTD: {}", t.toString());
        }
    }

    /**
     * The first marker found in the order NXS1:, NXS1, SMP1:, SMP1 decides the cut, and everything
     * from it to the end is dropped. Spaces just before it go too, so "Hello  NXS1:x" gives
     * "Hello". Null gives an empty string, and a line that begins with a marker yields blank text,
     * which callers replace with a default base.
     */
    public static String stripOldPayload(String line) {
        if (line == null) return "";
        int nxsIdx = line.indexOf("NXS1:");
        if (nxsIdx < 0) nxsIdx = line.indexOf("NXS1");
        if (nxsIdx < 0) nxsIdx = line.indexOf("SMP1:");
        if (nxsIdx < 0) nxsIdx = line.indexOf("SMP1");
        if (nxsIdx < 0) return line;
        while (nxsIdx > 0 && line.charAt(nxsIdx - 1) == ' ') nxsIdx--;
        return line.substring(0, nxsIdx);
    }
}
