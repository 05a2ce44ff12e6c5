package com.quaronix.sync.client.gui;

import com.quaronix.sync.client.core.ModComparator;
import com.quaronix.sync.client.core.SyncCache;
import com.quaronix.sync.common.ModEntry;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * GUI de confirmação de download de mods com duas abas:
 * Aba "Obrigatórios": mods obrigatórios faltantes + antigos removidos.
 * Aba "Opcionais": mods opcionais com caixas de seleção.
 * Exibe resumo de tamanho total de download e suporte à rolagem nas listas.
 */
public class ModSyncConfirmScreen extends Screen {

    // ── Constantes de cor (ARGB) ───────────────────────────────────────────────
    /** Cor do card de fundo do painel: cinza escuro semitransparente. */
    public static final int COLOR_CARD           = 0x40000000;
    /** Cor da borda do card: branco semitransparente. */
    public static final int COLOR_CARD_BORDER    = 0x60FFFFFF;

    /** Cor do título principal: dourado claro. */
    public static final int COLOR_TITLE          = 0xFFE2B056;
    /** Cor do subtítulo: cinza azulado claro. */
    public static final int COLOR_SUBTITLE       = 0xFFD0D7DE;
    /** Cor do texto de resumo de tamanho: azul claro. */
    public static final int COLOR_SUMMARY        = 0xFF81D4FA;

    /**
     * Abas disponíveis no modal de confirmação de download.
     * {@link #MANDATORY}: mods obrigatórios faltantes e arquivos a remover.
     * {@link #OPTIONAL}: mods opcionais com seleção livre.
     */
    public enum ConfirmTab {
        /** Aba de mods obrigatórios e limpeza de diretório. */
        MANDATORY,
        /** Aba de mods opcionais com seleção individual. */
        OPTIONAL
    }

    /**
     * Never null: the constructor swaps a null argument for an empty immutable list, so it can be
     * iterated without checks but must not be modified.
     */
    private final List<ModEntry> mandatoryMissing;
    private final List<ModEntry> optionalAvailable;
    private final List<Path> removedMods;
    private final String serverIp;
    private final int serverPort;

    private ConfirmTab activeTab = ConfirmTab.MANDATORY;
    /**
     * Holds the optional mods the player ticked. Lookups use ModEntry equality, so two equal
     * entries count as one selection.
     */
    private final Set<ModEntry> selectedOptionalMods = new HashSet<>();

    /** Item de exibição da lista de mods obrigatórios/remoção. */
    public record MandatoryItem(String typeBadge, String name, String detailText, String pageUrl, int badgeColor) {}
    /**
     * Built once in the constructor: missing mandatory mods first, then removed files. It is never
     * rebuilt, so later changes to the source lists do not show here.
     */
    private final List<MandatoryItem> mandatoryDisplayItems = new ArrayList<>();

    /**
     * Each tab keeps its own scroll offset, so switching tabs keeps the position of the other
     * list.
     */
    private int scrollOffsetMandatory = 0;
    private int scrollOffsetOptional  = 0;

    /**
     * Cria a tela de confirmação pré-preenchida com a lista de mods a baixar.
     *
     * @param mandatoryMissing lista de mods obrigatórios que precisam ser baixados ou atualizados
     * @param optionalAvailable lista de mods opcionais disponíveis para seleção
     * @param removedMods arquivos obsoletos que serão removidos após o download
     * @param ip endereço IP do servidor de destino
     * @param port porta do servidor de destino
     */
    public ModSyncConfirmScreen(List<ModEntry> mandatoryMissing, List<ModEntry> optionalAvailable,
                                List<Path> removedMods, String ip, int port) {
        super(Component.translatable("nexussync.confirm.title"));
        // Null inputs become empty lists, so the tab logic and the download logic never need null
        // checks.
        this.mandatoryMissing    = mandatoryMissing != null ? mandatoryMissing : Collections.emptyList();
        this.optionalAvailable   = optionalAvailable != null ? optionalAvailable : Collections.emptyList();
        this.removedMods         = removedMods != null ? removedMods : Collections.emptyList();
        this.serverIp            = ip != null ? ip : "localhost";
        // A port of zero or below falls back to 25565, for example when the cache has no valid
        // port.
        this.serverPort          = port > 0 ? port : 25565;

        // Resolved once here, so rows added in the constructor keep the text of the language
        // active at construction time.
        String keyRem = Component.translatable("nexussync.confirm.removed_tag").getString();
        String keyOut = Component.translatable("nexussync.confirm.outdated_mod").getString();

        // Constrói os itens de exibição da lista de mods obrigatórios
        for (ModEntry mod : this.mandatoryMissing) {
            // Falls back to the download URL when no page URL is given. If both are blank, the row
            // is not clickable.
            String linkUrl = !mod.pageUrl().isBlank() ? mod.pageUrl() : mod.url();
            mandatoryDisplayItems.add(new MandatoryItem("", mod.displayName(), formatSize(mod.fileSize()), linkUrl, 0xFFE57373));
        }

        // Adiciona os arquivos de mods obsoletos à lista com tag de remoção
        for (Path path : this.removedMods) {
            String name = path.getFileName().toString();
            // Removed files get a tag and an outdated label instead of a size, and no link, so
            // clicking them does nothing.
            mandatoryDisplayItems.add(new MandatoryItem(keyRem, name, keyOut, "", 0xFFE57373));
        }

        // Se não há obrigatórios mas há opcionais, inicia na aba de opcionais
        if (this.mandatoryMissing.isEmpty() && this.removedMods.isEmpty() && !this.optionalAvailable.isEmpty()) {
            this.activeTab = ConfirmTab.OPTIONAL;
        }
    }

    @Override
    protected void init() {
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        clearWidgets();
        int cx = this.width / 2;

        // ── Botões de alternância entre abas ──────────────────────────────────
        if (!optionalAvailable.isEmpty()) {
            int tabW = 195;
            int tabX1 = cx - tabW - 5;
            int tabX2 = cx + 5;
            int tabY = 45;

            Button btnMan = Button.builder(
                    Component.literal(Component.translatable("nexussync.confirm.tab.mandatory").getString() + " (" + (mandatoryMissing.size() + removedMods.size()) + ")"),
                    btn -> {
                        activeTab = ConfirmTab.MANDATORY;
                        rebuildWidgets();
                    }).bounds(tabX1, tabY, tabW, 22).build();
            // The button for the tab already shown is disabled, which marks the current tab.
            btnMan.active = activeTab != ConfirmTab.MANDATORY;
            addRenderableWidget(btnMan);

            Button btnOpt = Button.builder(
                    Component.literal(Component.translatable("nexussync.confirm.tab.optional").getString() + " (" + optionalAvailable.size() + ")"),
                    btn -> {
                        activeTab = ConfirmTab.OPTIONAL;
                        rebuildWidgets();
                    }).bounds(tabX2, tabY, tabW, 22).build();
            btnOpt.active = activeTab != ConfirmTab.OPTIONAL;
            addRenderableWidget(btnOpt);
        }

        // ── Botões principais de baixar/conectar e cancelar ───────────────────
        int bottomY = this.height - 32;
        addRenderableWidget(
                Button.builder(Component.translatable("nexussync.confirm.download_btn"), btn -> startDownload())
                        .bounds(cx - 160, bottomY, 155, 22).build());

        addRenderableWidget(
                Button.builder(Component.translatable("nexussync.confirm.cancel_btn"), btn -> onClose())
                        .bounds(cx + 5, bottomY, 155, 22).build());
    }

    // ── Interação e eventos do mouse ───────────────────────────────────────────

    /**
     * Processa cliques do mouse sobre os itens das listas de mods.
     * Alterna seleção de mods opcionais e abre links das páginas.
     *
     * @param mouseX coordenada X do clique
     * @param mouseY coordenada Y do clique
     * @param button código do botão do mouse
     * @return {@code true} se o clique foi tratado
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int cx = this.width / 2;
            // These layout numbers must match render() and mouseScrolled(), or clicks will hit a
            // different row than the one drawn. With height 300 and tabs shown: (300-108-38)/26 =
            // 5 rows.
            int visibleTop = !optionalAvailable.isEmpty() ? 108 : 88;
            int rowH = 26;
            int visibleH = this.height - visibleTop - 38;
            int maxRowsVisible = visibleH / rowH;

            if (activeTab == ConfirmTab.MANDATORY) {
                for (int i = 0; i < maxRowsVisible; i++) {
                    int dataIndex = scrollOffsetMandatory + i;
                    if (dataIndex >= mandatoryDisplayItems.size()) break;
                    MandatoryItem item = mandatoryDisplayItems.get(dataIndex);
                    int rowY = visibleTop + i * rowH;
                    // The hit box is 22 pixels tall inside a 26-pixel row, so clicks in the
                    // 4-pixel gap between rows are ignored.
                    if (mouseX >= cx - 200 && mouseX <= cx + 195 && mouseY >= rowY && mouseY <= rowY + 22) {
                        if (!item.pageUrl().isBlank()) {
                            openUriSafe(item.pageUrl());
                            return true;
                        }
                    }
                }
            } else {
                for (int i = 0; i < maxRowsVisible; i++) {
                    int dataIndex = scrollOffsetOptional + i;
                    if (dataIndex >= optionalAvailable.size()) break;
                    ModEntry m = optionalAvailable.get(dataIndex);
                    int rowY = visibleTop + i * rowH;

                    if (mouseX >= cx - 200 && mouseX <= cx + 195 && mouseY >= rowY && mouseY <= rowY + 22) {
                        String linkUrl = !m.pageUrl().isBlank() ? m.pageUrl() : m.url();
                        // Mods already installed locally cannot be selected. For them a click only
                        // opens their link.
                        boolean isInstalled = ModComparator.isModInstalledLocally(m);

                        // Clicar na coluna esquerda de seleção (checkbox) alterna a seleção
                        if (mouseX <= cx - 160 && !isInstalled) {
                            if (selectedOptionalMods.contains(m)) selectedOptionalMods.remove(m);
                            else selectedOptionalMods.add(m);
                            rebuildWidgets();
                            return true;
                        }

                        // Clicar na área de texto/link abre a página do mod no navegador
                        if (!linkUrl.isBlank()) {
                            openUriSafe(linkUrl);
                            return true;
                        }

                        // Se não há link, clicar em qualquer lugar da linha também alterna a seleção
                        if (!isInstalled) {
                            if (selectedOptionalMods.contains(m)) selectedOptionalMods.remove(m);
                            else selectedOptionalMods.add(m);
                            rebuildWidgets();
                            return true;
                        }
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Processa eventos de roda do mouse para rolar as listas de mods verticalmente.
     *
     * @param mouseX coordenada X do ponteiro do mouse
     * @param mouseY coordenada Y do ponteiro do mouse
     * @param scrollX delta horizontal da roda (ignorado)
     * @param scrollY delta vertical da roda (positivo = rolar para cima)
     * @return {@code true} se o scroll foi processado
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int rowH = 26;
        int visibleTop = !optionalAvailable.isEmpty() ? 108 : 88;
        int visibleH = this.height - visibleTop - 38;
        int maxRowsVisible = visibleH / rowH;

        if (activeTab == ConfirmTab.MANDATORY) {
            // Scrolling moves one row per event whatever the size of scrollY. The lower bound
            // stops the last item from moving above the bottom of the window.
            if (scrollY > 0 && scrollOffsetMandatory > 0) {
                scrollOffsetMandatory--;
                rebuildWidgets();
                return true;
            } else if (scrollY < 0 && scrollOffsetMandatory + maxRowsVisible < mandatoryDisplayItems.size()) {
                scrollOffsetMandatory++;
                rebuildWidgets();
                return true;
            }
        } else {
            if (scrollY > 0 && scrollOffsetOptional > 0) {
                scrollOffsetOptional--;
                rebuildWidgets();
                return true;
            } else if (scrollY < 0 && scrollOffsetOptional + maxRowsVisible < optionalAvailable.size()) {
                scrollOffsetOptional++;
                rebuildWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Inicia o download dos mods selecionados e abre a tela de progresso.
     * Registra mods opcionais não selecionados como ignorados para não reexibi-los.
     */
    private void startDownload() {
        // Only optionals that are neither selected nor installed are recorded as skipped, so
        // installed ones are not marked as refused.
        List<ModEntry> skipped = new ArrayList<>();
        for (ModEntry m : optionalAvailable) {
            if (!ModComparator.isModInstalledLocally(m) && !selectedOptionalMods.contains(m)) {
                skipped.add(m);
            }
        }
        // The skip record is written before the download starts, whichever branch runs next.
        ModComparator.recordSkippedOptionalMods(skipped);

        List<ModEntry> allToDownload = new ArrayList<>(mandatoryMissing);
        allToDownload.addAll(selectedOptionalMods);

        // With nothing to download or remove, no progress screen is opened and the client
        // reconnects at once.
        if (allToDownload.isEmpty() && removedMods.isEmpty()) {
            // Sem modificações — apenas reconecta ao servidor diretamente
            SyncCache.reconnectLastServer();
        } else {
            // Abre a tela de progresso de download com os mods selecionados
            Minecraft.getInstance().setScreen(
                    new ModDownloadScreen(allToDownload, removedMods, serverIp, serverPort));
        }
    }

    /**
     * Tries the game's platform opener first and falls back to AWT Desktop. Only http and https
     * links are opened, since the server supplies them; all failures are swallowed, so a bad URL
     * does nothing.
     */
    static void openUriSafe(String url) {
        try {
            String scheme = URI.create(url).getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
            Util.getPlatform().openUri(URI.create(url));
        } catch (Throwable ignored) {
            try { Desktop.getDesktop().browse(URI.create(url)); } catch (Throwable ignored2) {}
        }
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.renderBackground(graphics, mouseX, mouseY, delta);
    }

    // ── Renderização da interface gráfica ─────────────────────────────────────

    /**
     * Renderiza a tela completa de confirmação: título, resumo de tamanho
     * e a lista de mods conforme a aba ativa com scroll.
     *
     * @param graphics contexto gráfico
     * @param mouseX coordenada X do mouse
     * @param mouseY coordenada Y do mouse
     * @param delta tempo decorrido entre frames
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics, mouseX, mouseY, delta);
        int cx = this.width / 2;

        graphics.drawCenteredString(this.font,
                Component.translatable("nexussync.confirm.title"), cx, 12, COLOR_TITLE);

        graphics.drawCenteredString(this.font,
                Component.translatable("nexussync.confirm.subtitle"), cx, 26, COLOR_SUBTITLE);

        // The summary box moves down to 72 when the tab buttons (y 45, height 22) take its usual
        // place.
        int summaryY = !optionalAvailable.isEmpty() ? 72 : 45;
        // Painel de fundo do texto de resumo com borda
        int bgX = cx - 200;
        int bgW = 400;
        int bgH = 30;
        graphics.fill(bgX - 1, summaryY - 1, bgX + bgW + 1, summaryY + bgH + 1, COLOR_CARD_BORDER);
        graphics.fill(bgX, summaryY, bgX + bgW, summaryY + bgH, COLOR_CARD);

        // The total counts missing mandatory mods plus selected optionals. Removed files add
        // nothing. Example: 2 MB + 512 KB shows "2.5 MB".
        long totalBytes = 0;
        for (ModEntry m : mandatoryMissing) totalBytes += m.fileSize();
        int selectedOptCount = 0;
        for (ModEntry m : selectedOptionalMods) {
            totalBytes += m.fileSize();
            selectedOptCount++;
        }

        int totalMods = mandatoryMissing.size() + selectedOptCount;
        String modsStr = Component.translatable("nexussync.confirm.mods_count", totalMods).getString();
        String summaryText = Component.translatable("nexussync.confirm.summary", modsStr, formatSize(totalBytes)).getString();

        if (!optionalAvailable.isEmpty()) {
            summaryText += Component.translatable("nexussync.confirm.optional_summary", selectedOptCount, optionalAvailable.size()).getString();
        }

        graphics.drawCenteredString(this.font, Component.literal(summaryText), cx, summaryY + 5, COLOR_SUMMARY);

        // Dica de rolagem
        graphics.drawCenteredString(this.font,
                Component.translatable("nexussync.confirm.scroll_hint"), cx, summaryY + 17, COLOR_SUBTITLE);

        // Must match the values in mouseClicked() and mouseScrolled().
        int visibleTop = !optionalAvailable.isEmpty() ? 108 : 88;
        int rowH = 26;
        int visibleH = this.height - visibleTop - 38;
        int maxRowsVisible = visibleH / rowH;

        if (activeTab == ConfirmTab.MANDATORY) {
            for (int i = 0; i < maxRowsVisible; i++) {
                int dataIndex = scrollOffsetMandatory + i;
                if (dataIndex >= mandatoryDisplayItems.size()) break;
                MandatoryItem item = mandatoryDisplayItems.get(dataIndex);
                int rowY = visibleTop + i * rowH;

                graphics.fill(cx - 200, rowY, cx + 195, rowY + 22, 0x35000000);
                graphics.fill(cx - 200, rowY, cx - 198, rowY + 22, item.badgeColor());

                String text = item.typeBadge() + item.name() + "  •  " + item.detailText();
                graphics.drawString(this.font, text, cx - 192, rowY + 7, 0xFFFFFF, true);
            }
        } else {
            String installed = Component.translatable("nexussync.confirm.installed").getString();
            for (int i = 0; i < maxRowsVisible; i++) {
                int dataIndex = scrollOffsetOptional + i;
                if (dataIndex >= optionalAvailable.size()) break;
                ModEntry m = optionalAvailable.get(dataIndex);
                int rowY = visibleTop + i * rowH;

                boolean isInstalled = ModComparator.isModInstalledLocally(m);
                boolean isSelected = selectedOptionalMods.contains(m);

                // Colour priority: installed is green, then selected is blue, otherwise grey.
                int badgeAccent = isInstalled ? 0xFF66BB6A : (isSelected ? 0xFF81D4FA : 0xFF94A3B8);
                String name = isInstalled ? (m.displayName() + "  •  " + installed) :
                        ((isSelected ? "[+] " : "[ ] ") + m.displayName() + "  •  " + formatSize(m.fileSize()));

                graphics.fill(cx - 200, rowY, cx + 195, rowY + 22, 0x35000000);
                graphics.fill(cx - 200, rowY, cx - 198, rowY + 22, badgeAccent);
                graphics.drawString(this.font, name, cx - 192, rowY + 7, 0xFFFFFF, true);
            }
        }

        // Widgets are drawn by hand after the custom rows so the buttons appear on top.
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, delta);
        }
    }

    /**
     * Formata um tamanho em bytes para uma string legível (B, KB ou MB).
     *
     * @param bytes tamanho em bytes
     * @return string com o tamanho formatado
     */
    private static String formatSize(long bytes) {
        // Zero and negative sizes both show "0 B". Sizes below 1 MiB use KB, for example 1536
        // bytes shows "1.5 KB".
        if (bytes <= 0)        return "0 B";
        if (bytes < 1_048_576L) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / 1_048_576.0);
    }
}
