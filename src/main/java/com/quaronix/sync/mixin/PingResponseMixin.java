package com.quaronix.sync.mixin;

import com.quaronix.sync.client.core.SyncCache;
import com.quaronix.sync.common.ModEntry;
import com.quaronix.sync.common.MotdCodec;

import java.util.List;

import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Capture la liste des mods annoncée dans le MOTD à chaque réponse de
 * ping serveur.
 *
 * <p>Le cache sert ensuite de secours à la connexion quand le MOTD du
 * serveur n'est pas disponible.
 */
@Mixin(targets = {"net.minecraft.client.multiplayer.ServerStatusPinger$1"})
@SuppressWarnings("unused")
public abstract class PingResponseMixin {

    private static final Logger SMP_LOG = LoggerFactory.getLogger("SyncModPack");

    // TAIL runs after the vanilla handler, so the server list has already processed the response.
    @Inject(method = "handleStatusResponse", at = @At("TAIL"))
    private void captureMotd(final ClientboundStatusResponsePacket packet, final CallbackInfo ci) {
        try {
            // A null status or description throws here and is swallowed by the catch below.
            final String motd = packet.status().description().getString();
            final List<ModEntry> mods = MotdCodec.decode(motd);
            // An empty list leaves the cache as it is, so the last announced mods remain the
            // fallback.
            if (!mods.isEmpty()) {
                SyncCache.put(mods);
                SMP_LOG.debug("[SyncModPack] Ping : {} mod(s) détecté(s) dans le MOTD.", mods.size());
            }
        } catch (final Throwable t) {
            // Ne PAS casser le ping pour un MOTD illisible.
            SMP_LOG.debug("[SyncModPack] Ping MOTD illisible (ignoré) : {}", t.toString());
        }
    }
}
