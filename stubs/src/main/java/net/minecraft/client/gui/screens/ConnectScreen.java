// Stand-in for Minecraft's ConnectScreen (the real game is not served by a reachable registry): it
// shows where it connects to and goes no further. startConnecting is one of the mod's injection points.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import standin.Mixins;

public class ConnectScreen extends Screen {

    private final ServerAddress address;

    private ConnectScreen(ServerAddress address) {
        super(Component.literal("Connecting"));
        this.address = address;
    }

    public ServerAddress getAddress() {
        return address;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server,
                                       boolean quickPlay, TransferState transferState) {
        if (Mixins.inject(ConnectScreen.class.getName(), "startConnecting", "HEAD",
                parent, minecraft, address, server, quickPlay, transferState).isCancelled()) {
            return;
        }
        System.out.println("[client] Connecting to " + address);
        minecraft.setScreen(new ConnectScreen(address));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, "Connecting to " + address + "...", width / 2, height / 2, 0xFFFFFF);
    }
}
