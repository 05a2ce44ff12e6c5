// Part of the stand-in host, in place of the NeoForge launcher and the game's main loops:
//   server <gameDir>  loads the mods, starts the stand-in server and runs console lines as commands;
//   client <gameDir>  loads the mods and runs a console client: ping, join, screen, click, clickat,
//                     scroll, esc, wait, quit.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

public final class Launcher {

    private static ServerData lastPinged;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !(args[0].equals("server") || args[0].equals("client"))) {
            System.err.println("usage: Launcher server|client <gameDir>");
            System.exit(2);
        }
        Path gameDir = Path.of(args[1]);
        Files.createDirectories(gameDir);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (args[0].equals("server")) {
            Server server = startServer(gameDir);
            for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
                if (!line.isBlank()) server.run(line, server.console());
            }
            server.stop();
        } else {
            loadMods(Dist.CLIENT, gameDir);
            Minecraft mc = Minecraft.getInstance();
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = console.readLine()) != null; ) {
                        // The next line waits for this one, so a wait holds back what follows it.
                        String command = line;
                        CountDownLatch done = new CountDownLatch(1);
                        mc.execute(() -> {
                            try {
                                clientCommand(command);
                            } finally {
                                done.countDown();
                            }
                        });
                        done.await();
                    }
                } catch (Exception e) {
                    System.err.println("[client] console: " + e);
                }
                mc.execute(mc::stop);
            }, "console");
            reader.setDaemon(true);
            reader.start();
            while (mc.isRunning()) frame(mc, 50);
        }
        System.exit(0);
    }

    /**
     * Sets the dist and the game folder, applies the mixin configs and constructs each mod's @Mod
     * class, found through the mod ids of META-INF/neoforge.mods.toml, with a mod event bus.
     */
    public static List<Object> loadMods(Dist dist, Path gameDir) throws Exception {
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        Mixins.load(dist);
        List<Object> mods = new ArrayList<>();
        ClassLoader loader = Launcher.class.getClassLoader();
        for (ModFiles.ModFile file : ModFiles.scan()) {
            if (file.root() == null) continue;
            List<Path> classes;
            try (var walk = Files.walk(file.root())) {
                classes = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
            }
            for (Path p : classes) {
                String name = file.root().relativize(p).toString().replace(p.getFileSystem().getSeparator(), ".");
                Class<?> cls;
                try {
                    cls = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                } catch (Throwable e) {
                    continue;
                }
                Mod mod = cls.getAnnotation(Mod.class);
                if (mod == null || !file.modIds().contains(mod.value())) continue;
                try {
                    // A mod is built only through a public constructor taking one IEventBus, in
                    // class-path order. Real FML also accepts constructors with a ModContainer or
                    // Dist and orders mods by their dependencies. Each mod bus here is a fresh
                    // EventBus on which nothing is ever posted, so mod-bus setup events never
                    // reach it.
                    mods.add(cls.getConstructor(net.neoforged.bus.api.IEventBus.class).newInstance(new EventBus()));
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Mod " + mod.value() + " failed to construct", e.getCause());
                }
                System.out.println("[loader] Constructed mod " + mod.value() + " (" + cls.getName() + ")");
            }
        }
        return mods;
    }

    /** A running stand-in server with its command dispatcher and the mods it loaded. */
    public record Server(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher, List<Object> mods) {

        /** The console: permission level 4, messages printed. */
        public CommandSourceStack console() {
            return new CommandSourceStack(server, "Server", 4, c -> System.out.println(c.getString()));
        }

        public void run(String command, CommandSourceStack source) {
            try {
                dispatcher.execute(command, source);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }

        public void stop() throws Exception {
            server.stop();
            mods.forEach(NeoForge.EVENT_BUS::unregister);
        }
    }

    /** Loads the mods, makes the server from server.properties, posts the start events and listens. */
    public static Server startServer(Path gameDir) throws Exception {
        List<Object> mods = loadMods(Dist.DEDICATED_SERVER, gameDir);
        MinecraftServer server = new MinecraftServer(gameDir);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Only these two game-bus events are posted. NeoForge's server-starting, server-started
        // and stopping events never fire, and there is no world or tick loop. The stop() above
        // likewise only closes the status socket and unregisters the mods.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        server.startStatusListener();
        System.out.println("[server] Done. MOTD: " + server.getMotd());
        return new Server(server, dispatcher, mods);
    }

    /** One console line of the client, run on the client thread. */
    public static void clientCommand(String line) {
        Minecraft mc = Minecraft.getInstance();
        if (line.isBlank()) return;
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "ping" -> {
                    lastPinged = new ServerData("Server", w[1]);
                    new ServerStatusPinger().pingServer(lastPinged);
                    System.out.println("[client] " + w[1] + ": " + lastPinged.motd.getString());
                }
                case "join" -> {
                    ServerData data = lastPinged != null && lastPinged.ip.equals(w[1]) ? lastPinged : new ServerData("Server", w[1]);
                    ConnectScreen.startConnecting(mc.screen, mc, ServerAddress.parseString(w[1]), data, false, null);
                }
                case "screen" -> printScreen(mc.screen);
                case "click" -> {
                    String label = line.trim().substring("click".length()).trim();
                    Button b = buttons(mc.screen).stream().filter(x -> x.getMessage().getString().equals(label)).findFirst()
                            .or(() -> buttons(mc.screen).stream().filter(x -> x.getMessage().getString().contains(label)).findFirst())
                            .orElse(null);
                    if (b == null) System.out.println("[client] No button " + label);
                    else mc.screen.mouseClicked(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0, 0);
                }
                case "clickat" -> mc.screen.mouseClicked(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0);
                case "scroll" -> mc.screen.mouseScrolled(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0, Double.parseDouble(w[3]));
                case "esc" -> {
                    if (mc.screen != null && mc.screen.shouldCloseOnEsc()) mc.screen.onClose();
                }
                case "wait" -> {
                    long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                    while (mc.isRunning() && System.currentTimeMillis() < end) frame(mc, Math.min(50, end - System.currentTimeMillis()));
                }
                case "quit" -> mc.stop();
                default -> System.out.println("[client] Commands: ping, join, screen, click, clickat, scroll, esc, wait, quit");
            }
        } catch (Exception e) {
            System.out.println("[client] " + line + ": " + e);
        }
    }

    /** One turn of the client loop: queued tasks for the given time, then a frame of the current screen. */
    private static void frame(Minecraft mc, long millis) throws InterruptedException {
        mc.runTasks(millis);
        // The mouse is always passed as 0, 0 with a partial tick of 0, unlike the real client,
        // which passes the cursor position and frame time.
        if (mc.screen != null) mc.screen.render(new GuiGraphics(), 0, 0, 0f);
    }

    /** Renders the screen once and prints its texts top to bottom, then its buttons. */
    private static void printScreen(Screen screen) {
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0f);
        System.out.println("[screen] " + screen.getClass().getSimpleName() + " (" + screen.width + " x " + screen.height + ")");
        graphics.texts.stream().sorted(Comparator.comparingInt(GuiGraphics.Text::y).thenComparingInt(GuiGraphics.Text::x))
                .forEach(t -> System.out.printf("  %3d %3d  %s%n", t.y(), t.x(), t.text()));
        for (Button b : buttons(screen)) {
            System.out.printf("  button [%s] at %d %d%s%n", b.getMessage().getString(),
                    b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2, b.active ? "" : " (inactive)");
        }
    }

    private static List<Button> buttons(Screen screen) {
        List<Button> buttons = new ArrayList<>();
        if (screen != null) for (Renderable r : screen.renderables) if (r instanceof Button b) buttons.add(b);
        return buttons;
    }
}
