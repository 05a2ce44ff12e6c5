/*
 * Builds a button that reopens the mod confirmation screen from the server mod list last cached by
 * SyncCache. Clicking it splits that list by each entry's optional flag and asks ModComparator
 * which required mods are missing or outdated and which optional mods are new and not skipped. It
 * then opens ModSyncConfirmScreen with those results and no files to remove.
 */
package com.quaronix.sync.client.gui;

import com.quaronix.sync.client.core.ModComparator;
import com.quaronix.sync.client.core.SyncCache;
import com.quaronix.sync.common.ModEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ModSyncGuiHelper {

    private ModSyncGuiHelper() {}

    public static Button createSyncButton(Screen screen, int y, ChatFormatting color) {
        try {
            List<ModEntry> lastList = SyncCache.getLastSeen();
            // A null or empty cache gives no button, so callers must handle a null return.
            if (lastList == null || lastList.isEmpty()) return null;

            String ip = SyncCache.getLastIp();
            int port = SyncCache.getLastPort();
            int width = 280;
            // Centres the button: with a screen width of 854, sx = 427 - 140 = 287.
            int sx = screen.width / 2 - width / 2;

            // The list, IP and port are captured now, so a click uses this snapshot even if the
            // cache changes later.
            return Button.builder(
                    Component.translatable("nexussync.disconnect.button")
                            .withStyle(color, ChatFormatting.BOLD),
                    btn -> {
                        List<ModEntry> mustList = new ArrayList<>();
                        List<ModEntry> optList = new ArrayList<>();
                        for (ModEntry m : lastList) {
                            if (m.optional()) optList.add(m);
                            else mustList.add(m);
                        }
                        List<ModEntry> missing = ModComparator.findMissingOrOutdated(mustList);
                        List<ModEntry> newOpt = ModComparator.findNewUnskippedOptionalMods(optList);
                        Minecraft.getInstance().setScreen(
                                new ModSyncConfirmScreen(missing, newOpt, Collections.emptyList(), ip, port));
                    }).bounds(sx, y, width, 20).build();
        } catch (Throwable t) {
            // Any failure gives the same null as an empty cache.
            return null;
        }
    }
}
