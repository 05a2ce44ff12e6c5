/*
 * Brings the client's mods in line with a server, then reports the outcome. The mod list comes
 * from the constructor, else the cached last-seen list, else an async fetch from the server. It is
 * compared with local mods, and only missing or outdated entries go to the downloader; files
 * listed as removed are deleted once. Background callbacks set the finished and success flags, and
 * each frame render reads them together with the downloader's counters to draw progress, a success
 * view or a partial-failure view. The end buttons are added on the first frame after finishing.
 */
package com.quaronix.sync.client.gui;

import com.quaronix.sync.client.core.GameRestarter;
import com.quaronix.sync.client.core.ModComparator;
import com.quaronix.sync.client.core.ModrinthDownloader;
import com.quaronix.sync.client.core.ServerPingerUtil;
import com.quaronix.sync.client.core.SyncCache;
import com.quaronix.sync.common.ModEntry;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModDownloadScreen extends Screen {

    /**
     * Colors are ARGB ints with full alpha; some inline colors below omit the alpha byte.
     */
    public static final int COLOR_TITLE = 0xFFE2B056;
    public static final int COLOR_SUBTITLE = 0xFF94A3B8;
    public static final int COLOR_BAR_BG = 0xFF1E2638;
    public static final int COLOR_BAR_FILL = 0xFF66BB6A;
    public static final int COLOR_INFO_TEXT = 0xFF81D4FA;

    private final ModrinthDownloader downloader = new ModrinthDownloader();
    private final List<ModEntry> initialMods;
    private final List<Path> removedMods;
    private final String serverIp;
    private final int serverPort;

    /**
     * finished and success are written from callbacks that may run off the render thread, hence
     * volatile; buttonsAdded and started are only touched from init and render.
     */
    private volatile boolean finished = false;
    private volatile boolean success = false;
    private          boolean buttonsAdded = false;
    private volatile boolean removedCleaned = false;
    private          boolean started = false;


    public ModDownloadScreen(List<ModEntry> mods, String ip, int port) {
        this(mods, Collections.emptyList(), ip, port);
    }

    /**
     * Null lists become empty, a null ip becomes localhost and a non-positive port becomes 25565,
     * so later code needs no null checks.
     */
    public ModDownloadScreen(List<ModEntry> mods, List<Path> removed,
                             String ip, int port) {
        super(Component.translatable("nexussync.screen.title"));
        this.initialMods  = mods != null ? mods : Collections.emptyList();
        this.removedMods  = removed != null ? removed : Collections.emptyList();
        this.serverIp     = ip != null ? ip : "localhost";
        this.serverPort   = port > 0 ? port : 25565;
    }

    /**
     * init runs again on every resize; the guard keeps the sync from starting twice for one screen
     * instance. A resize clears the widgets, so render adds the end buttons again.
     */
    @Override
    protected void init() {
        buttonsAdded = false;
        if (started || finished) return;
        started = true;
        startSyncProcess();
    }

    private void startSyncProcess() {
        // Fallback order is the constructor list, then the cached list, then a network fetch.
        List<ModEntry> mods = initialMods;
        if (mods.isEmpty()) mods = SyncCache.getLastSeen();

        if (mods != null && !mods.isEmpty()) {
            processDownloadList(mods);
            return;
        }

        // The fetch runs on the common pool, and the continuation runs with the Minecraft instance
        // as its executor, on the client thread. A null or empty result counts as nothing to sync
        // and reconnects at once.
        CompletableFuture
                .supplyAsync(() -> ServerPingerUtil.fetchModsFromServer(serverIp, serverPort))
                .thenAcceptAsync(fetched -> {
                    if (fetched == null || fetched.isEmpty()) {
                        success  = true;
                        finished = true;
                        SyncCache.reconnectLastServer();
                        return;
                    }
                    processDownloadList(fetched);
                }, Minecraft.getInstance());
    }

    /**
     * When nothing is missing or outdated, removed files are deleted and the client reconnects
     * without showing a result; otherwise the downloader reports one overall ok flag when it is
     * done.
     */
    private void processDownloadList(List<ModEntry> mods) {
        List<ModEntry> needed = ModComparator.findMissingOrOutdated(mods);

        if (needed.isEmpty()) {
            // removedCleaned stops the deletion from running twice on this screen instance.
            if (!removedMods.isEmpty() && !removedCleaned) {
                ModrinthDownloader.deleteRemovedMods(removedMods);
                removedCleaned = true;
            }
            success  = true;
            finished = true;
            SyncCache.reconnectLastServer();
            return;
        }

        downloader.downloadAll(needed, ok -> {
            if (!removedMods.isEmpty() && !removedCleaned) {
                ModrinthDownloader.deleteRemovedMods(removedMods);
                removedCleaned = true;
            }
            // success is written before finished, so render, which checks finished first, never
            // sees finished with a stale success value.
            success  = ok;
            finished = true;
        });
    }

    /**
     * Escape is disabled so the sync cannot be dismissed midway.
     */
    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void renderBackground(GuiGraphics ctx, int mx, int my, float pt) {
        super.renderBackground(ctx, mx, my, pt);
    }

    @Override
    public void render(GuiGraphics ctx, int mx, int my, float pt) {
        renderBackground(ctx, mx, my, pt);
        int cx = width  / 2;
        int cy = height / 2;

        // The flags flip outside render, so the buttons are built lazily here, once per finish or
        // resize.
        if (finished && !buttonsAdded) {
            buttonsAdded = true;
            addEndButtons(cx, cy);
        }

        if (!finished) {
            renderProgress(ctx, cx, cy);
        } else if (success) {
            draw(ctx, Component.translatable("nexussync.screen.done"),
                    cx, cy - 65, 0x81C784);
            draw(ctx, Component.translatable("nexussync.screen.done.line1"),
                    cx, cy - 45, COLOR_SUBTITLE);
            draw(ctx, Component.translatable("nexussync.screen.done.line2"),
                    cx, cy - 30, COLOR_SUBTITLE);
            if (!removedMods.isEmpty()) {
                draw(ctx, Component.translatable(
                        "nexussync.screen.done.removed", removedMods.size()),
                        cx, cy - 10, 0xFFFF8D);
            }
        } else {
            renderPartial(ctx, cx, cy);
        }

        // render never calls super.render, so the widgets are drawn here after the text.
        for (Renderable r : renderables) r.render(ctx, mx, my, pt);
    }

    private void renderProgress(GuiGraphics ctx, int cx, int cy) {
        // The dot count cycles from 0 to 3 every 400 ms; at 1000 ms, 1000/400 = 2 gives two dots.
        String dots = ".".repeat((int)((System.currentTimeMillis() / 400) % 4));
        draw(ctx, Component.translatable("nexussync.screen.downloading")
                        .append(Component.literal(dots)),
                cx, cy - 60, COLOR_TITLE);

        int done = downloader.completed.get();
        // Math.max avoids dividing by zero while total is still 0, and pct is clamped to 1. For
        // example, 3 of 8 gives 0.375, a 120 px fill and a label of 37.
        int tot  = Math.max(1, downloader.total);
        float pct = Math.min(1f, (float) done / tot);
        int barW  = 320, barH = 18;
        int barX  = cx - barW / 2, barY = cy - 20;

        // Drawn in order: a border one pixel wider on each side, then the background, then the
        // fill on top.
        ctx.fill(barX-1, barY-1, barX+barW+1, barY+barH+1, 0xFF2B3650);
        ctx.fill(barX, barY, barX+barW, barY+barH, COLOR_BAR_BG);
        ctx.fill(barX, barY, barX+(int)(barW*pct), barY+barH, COLOR_BAR_FILL);

        draw(ctx, Component.translatable("nexussync.screen.progress",
                done, tot, (int)(pct * 100)),
                cx, barY + 5, 0xFFFFFF);

        int active = downloader.active.get();
        // With active downloads, the file name moves down one line to make room for the active
        // count.
        if (active > 0) {
            draw(ctx, Component.translatable("nexussync.screen.active", active),
                    cx, barY+32, COLOR_INFO_TEXT);
            draw(ctx, Component.literal(shorten(downloader.currentFile)),
                    cx, barY+46, COLOR_SUBTITLE);
        } else {
            draw(ctx, Component.literal(shorten(downloader.currentFile)),
                    cx, barY+32, COLOR_SUBTITLE);
        }
    }

    private void renderPartial(GuiGraphics ctx, int cx, int cy) {
        // Sizes are read before locking, so nf and fl bound the loops; each list is locked by its
        // own monitor while items are read.
        int nf = downloader.notFound.size();
        int fl = downloader.failed.size();
        int ok = downloader.completed.get();

        draw(ctx, Component.translatable("nexussync.screen.partial"),
                cx, cy - 80, COLOR_TITLE);
        draw(ctx, Component.translatable("nexussync.screen.partial.counts",
                        ok, fl, nf), cx, cy - 60, COLOR_SUBTITLE);

        int y = cy - 40;

        // At most 3 not-found names are shown, plus a remainder line; nf = 5 shows 3 names and a
        // count of 2.
        if (nf > 0) {
            draw(ctx, Component.translatable("nexussync.screen.notfound.header"),
                    cx, y, COLOR_SUBTITLE); y += 14;
            synchronized (downloader.notFound) {
                for (int i = 0; i < Math.min(3, nf); i++) {
                    draw(ctx, Component.literal("• " + shorten(downloader.notFound.get(i))),
                            cx, y, 0x78909C); y += 12;
                }
            }
            if (nf > 3) {
                draw(ctx, Component.translatable("nexussync.screen.more", nf-3),
                        cx, y, 0x78909C); y += 12;
            }
        }

        // At most 2 failed names are shown, with no remainder line.
        if (fl > 0) {
            draw(ctx, Component.translatable("nexussync.screen.failed.header"),
                    cx, y, 0xE57373); y += 14;
            synchronized (downloader.failed) {
                for (int i = 0; i < Math.min(2, fl); i++) {
                    draw(ctx, Component.literal("• " + shorten(downloader.failed.get(i))),
                            cx, y, 0x78909C); y += 12;
                }
            }
        }
    }

    private void draw(GuiGraphics ctx, Component text, int cx, int cy, int color) {
        int w = font.width(text);
        ctx.drawString(font, text, cx - w / 2, cy, color, true);
    }

    /**
     * Strings longer than 48 characters are cut to 45 and given "...", so the result is 48
     * characters long.
     */
    private static String shorten(String s) {
        if (s == null) return "";
        return s.length() <= 48 ? s : s.substring(0, 45) + "...";
    }

    /**
     * On success, the choice is restart now or later. Otherwise: failures plus completions offer
     * retry, close-for-restart and cancel; failures alone offer retry and cancel; no failures
     * (e.g. only not-found mods) offer connect anyway and cancel.
     */
    private void addEndButtons(int cx, int cy) {
        if (success) {
            addRenderableWidget(Button
                    .builder(Component.translatable("nexussync.button.close"), b ->
                            GameRestarter.closeForRestart(serverIp, serverPort))
                    .bounds(cx - 155, cy + 15, 150, 22).build());
            addRenderableWidget(Button
                    .builder(Component.translatable("nexussync.button.later"), b ->
                            onClose())
                    .bounds(cx + 5, cy + 15, 150, 22).build());
            return;
        }

        int by = cy + 30;
        boolean hasFailed = !downloader.failed.isEmpty();
        boolean hasOk= downloader.completed.get() > 0;

        if (hasFailed && hasOk) {
            addRenderableWidget(Button
                    .builder(Component.translatable("nexussync.button.retry"), b ->
                            retry())
                    .bounds(cx - 165, by, 105, 22).build());
            addRenderableWidget(Button
                    .builder(Component.translatable("nexussync.button.close_load"), b ->
                            GameRestarter.closeForRestart(serverIp, serverPort))
                    .bounds(cx - 52, by, 110, 22).build());
            addRenderableWidget(Button
                    .builder(Component.translatable("nexussync.button.cancel"), b ->
                            onClose())
                    .bounds(cx + 60, by, 105, 22).build());

        } else if (hasFailed) {
            addRenderableWidget(Button
                    .builder(Component.translatable("nexussync.button.retry"), b ->
                            retry())
                    .bounds(cx - 110, by, 105, 22).build());
            addRenderableWidget(Button
                    .builder(Component.translatable("nexussync.button.cancel"), b ->
                            onClose())
                    .bounds(cx + 5, by, 105, 22).build());

        } else {
            addRenderableWidget(Button
                    .builder(Component.translatable("nexussync.button.connect_anyway"), b ->
                            SyncCache.reconnectLastServer())
                    .bounds(cx - 110, by, 105, 22).build());
            addRenderableWidget(Button
                    .builder(Component.translatable("nexussync.button.cancel"), b ->
                            onClose())
                    .bounds(cx + 5, by, 105, 22).build());
        }
    }

    /**
     * A fresh screen with the same inputs gets new flags and a new downloader, and its init starts
     * the sync again.
     */
    private void retry() {
        Minecraft.getInstance().setScreen(
                new ModDownloadScreen(initialMods, removedMods, serverIp, serverPort));
    }

    /**
     * Setting a null screen closes this one and returns to the game.
     */
    @Override
    public void onClose() { Minecraft.getInstance().setScreen(null); }
}
