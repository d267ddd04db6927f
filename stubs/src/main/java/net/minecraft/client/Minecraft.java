// Stand-in for Minecraft's client (host stand-in, stubs/): one window, the options, input handlers,
// the open screen, the world joined from the command line, and the client loop: 20 ticks a second,
// each polling GLFW events, running queued tasks, ticking (END_CLIENT_TICK) and drawing a frame
// into the main render target. Tests may step it with runTick().
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.repository.PackRepository;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;

    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final TextureManager textureManager = new TextureManager();
    private final ToastManager toastManager = new ToastManager();
    private final SoundManager soundManager = new SoundManager();
    private final PackRepository packRepository = new PackRepository();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final String worldFolder;
    private final String serverAddress;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;
    private int fps;
    private int framesThisSecond;
    private long secondStart = System.currentTimeMillis();

    /** worldFolder: --world NAME; serverAddress: --server HOST:PORT; both may be null. */
    public Minecraft(File gameDirectory, String worldFolder, String serverAddress) {
        this(gameDirectory, worldFolder, serverAddress, 854, 480);
    }

    /** As above, with the window size given by --width / --height. */
    public Minecraft(File gameDirectory, String worldFolder, String serverAddress, int width, int height) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.worldFolder = worldFolder;
        this.serverAddress = serverAddress;
        this.window = new Window(width, height, "Minecraft 26.1 (stand-in)");
        this.mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
        this.options = new Options(gameDirectory);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        keyboardHandler.setup(window.handle());
        mouseHandler.setup(window.handle());
    }

    public static Minecraft getInstance() { return instance; }

    /** Fires CLIENT_STARTED and shows the title screen, as the game does once it has loaded. */
    public void started() {
        ClientLifecycleEvents.CLIENT_STARTED.fire(l -> l.onClientStarted(this));
        setScreen(new TitleScreen());
    }

    // ── World ────────────────────────────────────────────────────────────────

    /** Joins the server given by --server, else the singleplayer world --world (default "New World"). */
    public void joinWorld() {
        if (serverAddress != null) {
            currentServer = new ServerData("Minecraft Server", serverAddress);
        } else {
            String folder = worldFolder != null ? worldFolder : "New World";
            Path worldDir = gameDirectory.toPath().resolve("saves").resolve(folder);
            try {
                Files.createDirectories(worldDir);
                if (!Files.exists(worldDir.resolve("level.dat"))) Files.createFile(worldDir.resolve("level.dat"));
            } catch (Exception e) {
                LOGGER.error("Could not create the world folder {}", worldDir, e);
            }
            singleplayerServer = new IntegratedServer(worldDir, folder);
        }
        player = new LocalPlayer();
        level = new ClientLevel();
        gameMode = new MultiPlayerGameMode();
        setScreen(null);
    }

    public ServerData getCurrentServer() { return currentServer; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    // ── Screens ──────────────────────────────────────────────────────────────

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        if (next == null && level == null) next = new TitleScreen();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void pauseGame() {
        if (screen == null) setScreen(new PauseScreen());
    }

    // ── Services ─────────────────────────────────────────────────────────────

    public Window getWindow() { return window; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public TextureManager getTextureManager() { return textureManager; }

    public ToastManager getToastManager() { return toastManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public PackRepository getResourcePackRepository() { return packRepository; }

    public int getFps() { return fps; }

    /** Queues a task for the client thread; it runs at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    // ── Loop ─────────────────────────────────────────────────────────────────

    public void run() {
        while (!GLFW.glfwWindowShouldClose(window.handle())) {
            long start = System.currentTimeMillis();
            runTick();
            // One frame is drawn per 50 ms tick, so getFps() is at most 20 here; Minecraft draws
            // frames apart from its 20 ticks a second, limited only by the frame-rate option.
            long left = 50L - (System.currentTimeMillis() - start);
            if (left > 0) {
                try { Thread.sleep(left); } catch (InterruptedException e) { break; }
            }
        }
        window.close();
    }

    public void stop() { GLFW.glfwSetWindowShouldClose(window.handle(), true); }

    public void runTick() {
        GLFW.glfwPollEvents();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.fire(l -> l.onEndTick(this));
        renderFrame();
    }

    private void renderFrame() {
        BufferedImage frame = mainRenderTarget.image();
        if (level != null) {
            gameRenderer.renderLevel(1f);
        } else {
            Graphics2D g = frame.createGraphics();
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
            g.dispose();
        }
        GuiGraphicsExtractor ctx = new GuiGraphicsExtractor(frame, window.getGuiScale(), textureManager);
        // DeltaTracker.ONE always gives a partial tick of 1; in Minecraft the partial tick moves
        // from 0 towards 1 between ticks, so moving things are drawn between their tick positions.
        if (level != null) gui.render(ctx, DeltaTracker.ONE);
        if (screen != null) screen.extractRenderState(ctx, (int) mouseHandler.guiX(), (int) mouseHandler.guiY(), 1f);
        toastManager.render(ctx, font, window.getGuiScaledWidth());
        framesThisSecond++;
        long now = System.currentTimeMillis();
        if (now - secondStart >= 1000L) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            secondStart = now;
        }
    }
}
