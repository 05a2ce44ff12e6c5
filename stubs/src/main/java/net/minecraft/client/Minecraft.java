// Stand-in for Minecraft's client (the real game is not served by a reachable registry): the
// current screen, a GUI of 480 x 270 and the client thread's task queue.
package net.minecraft.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft implements Executor {

    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;

    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public final Font font = new Font();

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile Thread clientThread;
    private volatile boolean running = true;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        // A null screen stays null here; the game opens its title screen when no world is loaded.
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** Runs at once on the client thread; from other threads it is queued for that thread. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tasks.add(task);
    }

    public void stop() {
        if (running) System.out.println("[client] Stopping!");
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Makes the calling thread the client thread and runs queued tasks for the given time. */
    public void runTasks(long millis) throws InterruptedException {
        clientThread = Thread.currentThread();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        for (long left; (left = deadline - System.nanoTime()) > 0; ) {
            Runnable task = tasks.poll(left, TimeUnit.NANOSECONDS);
            if (task != null) task.run();
        }
    }
}
