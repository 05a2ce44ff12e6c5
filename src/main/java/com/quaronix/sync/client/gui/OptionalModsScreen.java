package com.quaronix.sync.client.gui;

import com.quaronix.sync.client.core.ModComparator;
import com.quaronix.sync.client.core.SyncCache;
import com.quaronix.sync.common.ModEntry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * GUI de seleção de mods opcionais disponíveis no servidor.
 *
 * Permite ao jogador marcar quais mods opcionais deseja baixar. Modos de uso:
 *   1. Standalone — o botão de baixar selecionados inicia o download diretamente.
 *   2. Integrado  — recebe o {@code parentConfirmScreen} da tela anterior e,
 *      ao confirmar, abre uma nova tela de confirmação com as seleções, para que o
 *      jogador possa revisar obrigatórios + opcionais antes do download.
 *
 * Renderiza os mods que cabem na altura da tela, com checkboxes clicáveis.
 */
public class OptionalModsScreen extends Screen {

    /** Cor do título principal: dourado claro (RGB 226, 176, 86). */
    public static final int COLOR_TITLE    = 0xFFE2B056;
    /** Cor do subtítulo: azul acinzentado (RGB 148, 163, 184). */
    public static final int COLOR_SUBTITLE = 0xFF94A3B8;

    private final List<ModEntry> optionalMods;
    private final List<ModEntry> mandatoryMissing;
    private final List<Path>     removedMods;
    private final String         serverIp;
    private final int            serverPort;
    /** Tela de confirmação que originou esta tela, ou {@code null} no modo standalone. */
    private final Screen         parentConfirmScreen;

    private final Set<ModEntry> selectedMods = new HashSet<>();
    private int scrollOffset = 0;

    // ─── Construtor ───────────────────────────────────────────────────────────

    /**
     * Construtor compatível para uso standalone (sem tela de confirmação pai).
     *
     * @param optionalMods     mods opcionais disponíveis no servidor
     * @param mandatoryMissing mods obrigatórios ainda pendentes
     * @param removedMods      arquivos de mods obsoletos que serão deletados
     * @param ip               IP do servidor de destino
     * @param port             porta do servidor de destino
     */
    public OptionalModsScreen(List<ModEntry> optionalMods, List<ModEntry> mandatoryMissing, List<Path> removedMods, String ip, int port) {
        this(optionalMods, mandatoryMissing, removedMods, ip, port, null);
    }

    /**
     * Construtor completo.
     *
     * @param optionalMods        mods opcionais disponíveis no servidor
     * @param mandatoryMissing    mods obrigatórios ainda pendentes
     * @param removedMods         arquivos de mods obsoletos que serão deletados
     * @param serverIp            IP do servidor de destino
     * @param serverPort          porta do servidor de destino
     * @param parentConfirmScreen tela de confirmação de origem,
     *                            ou {@code null} para o modo standalone
     */
    public OptionalModsScreen(
            List<ModEntry> optionalMods, List<ModEntry> mandatoryMissing,
            List<Path> removedMods, String serverIp, int serverPort,
            Screen parentConfirmScreen) {
        super(Component.translatable("nexussync.optional.title"));
        // Null becomes an empty immutable list. The IP and port are not defaulted here, although
        // ModSyncConfirmScreen does default them.
        this.optionalMods        = optionalMods != null ? optionalMods : List.of();
        this.mandatoryMissing    = mandatoryMissing != null ? mandatoryMissing : List.of();
        this.removedMods         = removedMods != null ? removedMods : List.of();
        this.serverIp            = serverIp;
        this.serverPort          = serverPort;
        this.parentConfirmScreen = parentConfirmScreen;
    }

    // ─── Inicialização ────────────────────────────────────────────────────────

    @Override
    protected void init() {
        rebuildWidgets();
    }

    /**
     * Reconstrói todos os widgets da tela com base no estado atual de rolagem e seleção.
     * Renderiza uma janela deslizante de mods com checkboxes e
     * botões de abertura de página. Widgets de rodapé variam conforme o modo de uso
     * (standalone ou integrado).
     */
    @Override
    protected void rebuildWidgets() {
        clearWidgets();
        int cx    = this.width / 2;
        int top   = 55;
        int rowH  = 26;

        // 100 pixels are kept for the header and footer. With height 300 that gives (300-100)/26 =
        // 7 rows.
        int visibleRows = (this.height - 100) / rowH;
        int maxOffset = Math.max(0, optionalMods.size() - visibleRows);
        // Clamping here keeps the offset valid after a resize shrinks or grows the visible window.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset));

        // ── Janela deslizante dos mods opcionais com suporte à rolagem ──────────
        for (int i = 0; i < visibleRows; i++) {
            int dataIndex = scrollOffset + i;
            if (dataIndex >= optionalMods.size()) break;
            ModEntry mod = optionalMods.get(dataIndex);
            int y = top + i * rowH;

            // Checkbox de seleção + nome do mod
            addRenderableWidget(
                    Button.builder(
                                    Component.literal(selectedMods.contains(mod) ? "[+] " + mod.displayName() : "[ ] " + mod.displayName()),
                                    button -> {
                                        // Only the button label changes here, without a rebuild,
                                        // so the toggle stays cheap.
                                        if (selectedMods.contains(mod)) {
                                            selectedMods.remove(mod);
                                            button.setMessage(Component.literal("[ ] " + mod.displayName()));
                                        } else {
                                            selectedMods.add(mod);
                                            // The label is rebuilt from the same prefix rule used
                                            // at creation, so both stay consistent.
                                            button.setMessage(Component.literal("[+] " + mod.displayName()));
                                        }
                                    }
                            )
                            .bounds(cx - 200, y, 270, 22)
                            .build()
            );

            // Botão "Página" que abre o link do mod no navegador padrão do sistema
            String pageUrl = !mod.pageUrl().isBlank() ? mod.pageUrl() : mod.url();
            // With no page URL and no download URL, no page button is made and the row only has
            // the checkbox.
            if (!pageUrl.isBlank()) {
                addRenderableWidget(
                        Button.builder(Component.translatable("nexussync.optional.page_btn"),
                                button -> ModSyncConfirmScreen.openUriSafe(pageUrl)).bounds(cx + 78, y, 122, 22).build()
                );
            }
        }

        // ── Botões de rodapé: varia conforme modo standalone ou integrado ────────
        int buttonY = this.height - 32;
        // Integrated mode returns to a new confirm screen. Standalone mode downloads or connects
        // directly.
        if (parentConfirmScreen != null) {
            // Modo integrado: permite aplicar seleção ou pular todos os opcionais
            addRenderableWidget(
                    Button.builder(Component.translatable("nexussync.optional.apply_btn"),
                                    button -> returnToConfirmScreen(true))
                            .bounds(cx - 170, buttonY, 160, 22).build()
            );
            addRenderableWidget(
                    Button.builder(Component.translatable("nexussync.optional.skip_all_btn"),
                                    button -> { selectedMods.clear(); returnToConfirmScreen(false); })
                            .bounds(cx + 10, buttonY, 160, 22).build()
            );
        } else {
            // Modo standalone: permite baixar selecionados, pular tudo ou cancelar
            addRenderableWidget(
                    Button.builder(Component.translatable("nexussync.optional.download_selected"),
                                    button -> proceedWithDownloadOrJoin())
                            .bounds(cx - 210, buttonY, 135, 22).build()
            );
            addRenderableWidget(
                    Button.builder(Component.translatable("nexussync.optional.skip_connect"),
                                    button -> { selectedMods.clear(); skipAndConnectDirectly(); })
                            .bounds(cx - 65, buttonY, 165, 22).build()
            );
            addRenderableWidget(
                    Button.builder(Component.translatable("nexussync.button.cancel"),
                                    button -> onClose())
                            .bounds(cx + 110, buttonY, 100, 22).build()
            );
        }
    }

    /**
     * Intercepta o scroll do mouse para navegação pela lista de mods opcionais.
     *
     * @param mouseX  coordenada X do cursor
     * @param mouseY  coordenada Y do cursor
     * @param scrollX deslocamento horizontal do scroll
     * @param scrollY deslocamento vertical: positivo = para cima, negativo = para baixo
     * @return {@code true} se o scroll foi consumido internamente; caso contrário, o resultado da classe pai
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY > 0) {
            if (scrollOffset > 0) { scrollOffset--; rebuildWidgets(); return true; }
        } else if (scrollY < 0) {
            // Must match the row count in rebuildWidgets(), otherwise scrolling could go past the
            // clamp.
            int visibleRows = (this.height - 100) / 26;
            if (scrollOffset + visibleRows < optionalMods.size()) { scrollOffset++; rebuildWidgets(); return true; }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ─── Fluxo de Retorno e Download ──────────────────────────────────────────

    /**
     * Abre uma nova tela de confirmação com os mods selecionados ou sem opcionais.
     * Usado no modo integrado quando o jogador confirma ou cancela as seleções opcionais.
     *
     * @param applyOptionalDownloads {@code true} para incluir os mods selecionados no download,
     *                               {@code false} para descartar todos os opcionais
     */
    private void returnToConfirmScreen(boolean applyOptionalDownloads) {
        // Coleta os opcionais que o jogador não marcou; só são registrados como recusados ao descartar
        List<ModEntry> newlyDiscarded = new ArrayList<>();
        for (ModEntry mod : optionalMods) {
            if (!selectedMods.contains(mod)) {
                newlyDiscarded.add(mod);
            }
        }
        // Applying the selection does not record unticked mods as skipped. Only discarding does.
        if (!applyOptionalDownloads) {
            ModComparator.recordSkippedOptionalMods(newlyDiscarded);
        }

        // A copy is passed, so later edits to selectedMods do not change the new screen. When
        // discarding, the new confirm screen shows no optional tab.
        List<ModEntry> finalOptionalDownloads = applyOptionalDownloads ? new ArrayList<>(selectedMods) : Collections.emptyList();

        // Abre uma nova tela de confirmação com o estado atualizado
        Minecraft.getInstance().setScreen(
                new ModSyncConfirmScreen(mandatoryMissing, finalOptionalDownloads, removedMods, serverIp, serverPort)
        );
    }

    /**
     * Inicia o processo de download dos mods obrigatórios + selecionados,
     * ou reconecta diretamente se não há o que baixar (modo standalone).
     */
    private void proceedWithDownloadOrJoin() {
        // Registra como recusados os opcionais não selecionados
        List<ModEntry> newlyDiscarded = new ArrayList<>();
        for (ModEntry mod : optionalMods) {
            if (!selectedMods.contains(mod)) {
                newlyDiscarded.add(mod);
            }
        }
        // Unlike ModSyncConfirmScreen, installed mods are also recorded here as skipped.
        ModComparator.recordSkippedOptionalMods(newlyDiscarded);

        // With obsolete files to remove, the progress screen still opens, so they are deleted.
        if (selectedMods.isEmpty() && mandatoryMissing.isEmpty() && removedMods.isEmpty()) {
            // Nada a baixar: reconecta diretamente ao servidor
            SyncCache.reconnectLastServer();
        } else {
            // Monta a lista completa de downloads e abre a tela de progresso
            List<ModEntry> allToDownload = new ArrayList<>(mandatoryMissing);
            allToDownload.addAll(selectedMods);
            Minecraft.getInstance().setScreen(
                    new ModDownloadScreen(allToDownload, removedMods, serverIp, serverPort)
            );
        }
    }

    /**
     * Ignora todos os mods opcionais e reconecta ao servidor diretamente.
     * Usado no modo standalone pelo botão de pular e conectar.
     */
    private void skipAndConnectDirectly() {
        // Every optional mod is recorded as refused, even one that is already installed.
        ModComparator.recordSkippedOptionalMods(optionalMods); // Registra todos como recusados
        SyncCache.reconnectLastServer(); // Reconecta diretamente
    }

    // ─── Navegação ────────────────────────────────────────────────────────────

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.renderBackground(graphics, mouseX, mouseY, delta);
    }

    // ─── Renderização da Interface ────────────────────────────────────────────

    /**
     * Renderiza o título e o subtítulo explicativo
     * acima da lista de checkboxes de mods.
     *
     * @param graphics   contexto de renderização
     * @param mouseX     coordenada X do cursor
     * @param mouseY     coordenada Y do cursor
     * @param partialTick fração de tick para interpolação de animações
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int cx = this.width / 2;

        graphics.drawCenteredString(this.font,
                Component.translatable("nexussync.optional.title"), cx, 15, COLOR_TITLE);
        graphics.drawCenteredString(this.font,
                Component.translatable("nexussync.optional.subtitle"), cx, 32, COLOR_SUBTITLE);

        // Widgets are drawn after the title and subtitle so they appear on top.
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
