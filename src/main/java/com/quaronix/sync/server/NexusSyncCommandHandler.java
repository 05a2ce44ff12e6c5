/*
 * Registers an operator-only /nexussync reload command that rebuilds the mod sync data from the
 * game directory while the server runs. The reload builds the manifest list, writes it to the
 * manifest file, reloads the blacklist config, and then puts a payload encoded from both into the
 * server MOTD. Any Throwable stops the steps in place, is logged, and is reported to the sender,
 * with 0 returned; success returns 1.
 */
package com.quaronix.sync.server;

import com.quaronix.sync.LacunaSyncNeoForge;
import com.quaronix.sync.common.BlacklistManager;
import com.quaronix.sync.common.ModEntry;
import com.quaronix.sync.common.MotdCodec;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик серверных команд NexusSync.
 */
public final class NexusSyncCommandHandler {

    private NexusSyncCommandHandler() {}

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is needed, and reload is the only subcommand, so a bare /nexussync
        // has nothing to run.
        dispatcher.register(Commands.literal("nexussync")
                .requires(source -> source.hasPermission(2)) // Уровень оператора
                .then(Commands.literal("reload")
                        .executes(NexusSyncCommandHandler::executeReload)));
    }

    private static int executeReload(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Path gameDir = FMLPaths.GAMEDIR.get();

        try {
            // The true flag also sends the message to other operators.
            source.sendSuccess(() -> Component.translatable("nexussync.command.reload.start").withStyle(ChatFormatting.YELLOW), true);

            List<ModEntry> manifests = ModSyncConfigManager.processAndSync(gameDir);

            // Перезаписываем файл манифеста для скачивания клиентами
            ManifestBuilder.writeManifestFile(gameDir, manifests);

            // Также обновляем настройки блэклиста пакетов
            BlacklistManager.Config config = BlacklistManager.loadOrGenerate(gameDir);

            // Если сервер активен, обновляем MOTD
            MinecraftServer server = source.getServer();
            // With an empty manifest list the MOTD is left as it was, so any earlier payload stays
            // in it.
            if (server != null && !manifests.isEmpty()) {
                String encodedMotd = MotdCodec.encode(manifests, config);
                // The old payload is stripped first so that repeated reloads do not stack several
                // payloads in the MOTD.
                String cleanedMotd = LacunaSyncNeoForge.stripOldPayload(server.getMotd());
                if (cleanedMotd.isBlank()) {
                    // A blank MOTD, or one that was only a payload, is replaced with the default
                    // text so the payload never becomes the whole MOTD.
                    cleanedMotd = "A Minecraft Server";
                }
                // A single space separates the visible text from the encoded payload.
                server.setMotd(cleanedMotd + " " + encodedMotd);

                // Сбрасываем кэшированный статус, чтобы новый MOTD сразу попал в ответ на пинг
                server.invalidateStatus();
            }

            // The count shown is the number of manifest entries that were just written.
            source.sendSuccess(() -> Component.translatable("nexussync.command.reload.success", manifests.size())
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), true);

            LOG.info("[NexusSync] Configuration reloaded by admin {}.", source.getTextName());
            return 1;
        } catch (Throwable t) {
            LOG.error("[NexusSync] Error reloading configuration:", t);
            source.sendFailure(Component.translatable("nexussync.command.reload.failed", t.getMessage()).withStyle(ChatFormatting.RED));
            return 0;
        }
    }
}
