// Stand-in for Minecraft's ServerData (the real game is not served by a reachable registry).
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ServerData {

    public String name;
    public String ip;
    /** Filled by the last status ping. */
    public Component motd;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
