package com.quaronix.sync.mixin;

import com.quaronix.sync.client.core.ModComparator;
import com.quaronix.sync.client.core.SyncCache;
import com.quaronix.sync.client.gui.ModDownloadScreen;
import com.quaronix.sync.common.ModEntry;
import com.quaronix.sync.common.MotdCodec;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepte la connexion à un serveur via la méthode statique
 * <code>ConnectScreen.startConnecting(...)</code>.
 *
 * <p>Si le serveur annonce des mods (MOTD, ou à défaut le dernier ping mis
 * en cache) et que des mods locaux manquent ou sont obsolètes, on ouvre
 * l'écran de synchro à la place (<code>ci.cancel()</code> bloque la vraie
 * connexion).
 *
 * <p>Sinon, c'est la connexion vanilla normale qui continue.
 */
@Mixin(ConnectScreen.class)
@SuppressWarnings("unused")
public abstract class JoinInterceptMixin {

    private static final Logger SYNCMODPACK_LOG = LoggerFactory.getLogger("SyncModPack");

    /**
     * The descriptor must match the startConnecting signature exactly; injecting at HEAD with
     * cancellable lets ci.cancel() stop the connection before it begins.
     */
    @Inject(method = "startConnecting(Lnet/minecraft/client/gui/screens/Screen;"
            + "Lnet/minecraft/client/Minecraft;"
            + "Lnet/minecraft/client/multiplayer/resolver/ServerAddress;"
            + "Lnet/minecraft/client/multiplayer/ServerData;"
            + "ZLnet/minecraft/client/multiplayer/TransferState;)V", at = @At("HEAD"), cancellable = true)
    private static void checkBeforeConnect(
        final Screen parent, final Minecraft mc, final ServerAddress address,
        final ServerData server, final boolean quickPlay, final TransferState transfer, final CallbackInfo ci) {

        try {
            // Recorded before the null check, so the address and server are stored even when no
            // server data is given.
            SyncCache.setLastServerDetails(address, server);
            if (server == null) {
                return;
            }

            List<ModEntry> required = Collections.emptyList();
            // A decode failure only skips the MOTD; the cached ping list is still tried below.
            try {
                if (server.motd != null) {
                    required = MotdCodec.decode(server.motd.getString());
                }
            } catch (final Throwable ignored) {
                // MOTD indisponible : on tombera sur le cache ci-dessous.
            }
            // Also reached when the MOTD decodes to no mods, not only when decoding fails.
            if (required.isEmpty()) {
                required = SyncCache.getLastSeen(); // dernier connu via le ping
            }

            // The cache may return null as well as an empty list.
            if (required == null || required.isEmpty()) {
                return; // rien a comparer : connexion normale
            }
            final List<ModEntry> missing = ModComparator.findMissingOrOutdated(required);
            if (missing == null || missing.isEmpty()) {
                return; // rien a telecharger : connexion normale
            }

            SYNCMODPACK_LOG.info(
                "[SyncModPack] {} mod(s) manquant(s) → ouverture de l'écran de synchro.",
                missing.size());

            // Without an address, the screen targets localhost on the default port 25565.
            final String ip = address != null ? address.getHost() : "localhost";
            final int port  = address != null ? address.getPort()  : 25565;
            // The screen is queued on the client thread; a failure there is only logged, and the
            // connection stays cancelled.
            mc.execute(() -> {
                try {
                    mc.setScreen(new ModDownloadScreen(missing, ip, port));
                } catch (final Throwable t) {
                    SYNCMODPACK_LOG.error("[SyncModPack] Échec ouverture écran synchro : {}", t.toString());
                }
            });
            // On bloque la vraie connexion : aucun monde ne spawn avant les mods.
            ci.cancel();
        } catch (final Throwable t) {
            // Toute erreur ici : on laisse la connexion se faire normalement.
            SYNCMODPACK_LOG.error("[SyncModPack] Erreur interception (connexion laissée normale) : {}",
                t.toString());
        }
    }
}
