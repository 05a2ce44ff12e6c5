/*
 * Holds client-side state that outlives any one screen: the last mod list seen, the server's
 * blacklist config, and the last server's endpoint and connection objects. All fields are static
 * and volatile, so any thread reads the latest write. Setters skip null, empty or non-positive
 * input, which keeps the earlier value. reconnectLastServer consumes the stored address and data
 * to reconnect, or closes the current screen when either is missing.
 */
package com.quaronix.sync.client.core;

import com.quaronix.sync.common.BlacklistManager;
import com.quaronix.sync.common.ModEntry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SyncCache {

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");

    /**
     * Starts as an empty list and can never become null or empty again, because put rejects both.
     */
    private static volatile List<ModEntry> lastSeen  = List.of();
    /**
     * Stays null until a non-null config arrives, so callers of the getter must handle null.
     */
    private static volatile BlacklistManager.Config serverBlacklist = null;
    /**
     * These defaults stand until a setter supplies values; setLastServer(null, 0) changes neither.
     */
    private static volatile String  lastIp = "localhost";
    private static volatile int     lastPort = 25565;
    private static volatile ServerAddress lastAddress  = null;
    private static volatile ServerData    lastServerData = null;

    private SyncCache() {}

    public static void setServerBlacklist(BlacklistManager.Config cfg) {
        if (cfg != null) serverBlacklist = cfg;
    }

    public static BlacklistManager.Config getServerBlacklist() {
        return serverBlacklist;
    }

    /**
     * The parameter shadows the field, hence the class-qualified assignment.
     */
    public static void put(List<ModEntry> lastSeen) {
        if (lastSeen != null && !lastSeen.isEmpty())
            SyncCache.lastSeen = lastSeen;
    }

    public static void setLastServer(String ip, int port) {
        if (ip   != null && !ip.isEmpty()) lastIp = ip;
        if (port > 0) lastPort = port;
    }

    /**
     * A non-null address also overwrites the stored ip and port, keeping all three in step.
     */
    public static void setLastServerDetails(ServerAddress addr, ServerData data) {
        if (addr != null) {
            lastAddress = addr;
            lastIp      = addr.getHost();
            lastPort    = addr.getPort();
        }
        if (data != null) lastServerData = data;
    }

    public static void reconnectLastServer() {
        Minecraft mc = Minecraft.getInstance();
        // Both objects are required; a server stored only by setLastServer falls to the else
        // branch.
        if (lastAddress != null && lastServerData != null) {
            LOG.info("[NexusSync] Подключение к серверу {}:{}...", lastIp, lastPort);
            // Queued through execute so the screen change runs on the client thread whichever
            // thread calls this.
            mc.execute(() -> ConnectScreen.startConnecting(
                    mc.screen, mc, lastAddress, lastServerData, false, null));
        } else {
            mc.execute(() -> mc.setScreen(null));
        }
    }

    public static List<ModEntry> getLastSeen()        { return lastSeen; }
    public static String         getLastIp()          { return lastIp; }
    public static int            getLastPort()        { return lastPort; }
    public static ServerAddress  getLastAddress()     { return lastAddress; }
    public static ServerData     getLastServerData()  { return lastServerData; }
}
