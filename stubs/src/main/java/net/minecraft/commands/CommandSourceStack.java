// Stand-in for Minecraft's CommandSourceStack (the real game is not served by a reachable registry).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final String textName;
    private final int permissionLevel;
    private final Consumer<Component> output;

    /** A command source: its server, name, permission level and where its messages go. */
    public CommandSourceStack(MinecraftServer server, String textName, int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored; in the game it also informs operators.
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }
}
