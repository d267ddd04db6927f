package com.evmero;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.main.Main;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the game stand-in with the mod loaded, as the README's start does, and drives it through
 * the host's input handlers (the ones GLFW calls), tick by tick. Each test class runs in its own
 * JVM, so each starts one game.
 */
public final class Game {
    private Game() {}

    public static Minecraft start(Path gameDir, String... args) throws Exception {
        // --gameDir always comes first, and each test's own arguments follow it.
        List<String> all = new ArrayList<>(List.of("--gameDir", gameDir.toString()));
        all.addAll(List.of(args));
        return Main.start(all.toArray(new String[0]));
    }

    /** Starts, leaves the consent screen as a returning player would have, and joins the world. */
    public static Minecraft startInWorld(Path gameDir, String... args) throws Exception {
        Minecraft mc = start(gameDir, args);
        // Setting the flag before joining keeps the consent screen from appearing over the world.
        com.evmero.config.EvmeRoConfig.get().hasSeenAnalyticsConsent = true;
        mc.joinWorld();
        ticks(1);
        return mc;
    }

    private static Minecraft mc() { return Minecraft.getInstance(); }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) mc().runTick();
    }

    /** Ticks (at the game's pace) until the condition holds; false if it never did. */
    public static boolean until(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) return true;
            mc().runTick();
            // The 50 ms sleep lets wall-clock work, such as second-based shot names, advance as in
            // play. An interrupt ends the wait with false.
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        // One last check after the final tick, so a condition met on that tick still counts.
        return condition.getAsBoolean();
    }

    /**
     * Waits for the next wall-clock second. Shots are named by the second, and the mod refuses to
     * move a shot onto one of the same name already in the world folder, so tests that take
     * several shots keep them in different seconds.
     */
    public static void nextSecond() throws InterruptedException {
        // Example: at 345 ms past a second it sleeps 1000 − 345 + 20 = 675 ms, waking 20 ms into
        // the next second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
    }

    public static void press(int key) {
        long w = mc().getWindow().handle();
        // Press and release are sent together, so the key is never left held down.
        mc().keyboardHandler.keyPress(w, GLFW.GLFW_PRESS, new KeyEvent(key, 0, 0));
        mc().keyboardHandler.keyPress(w, GLFW.GLFW_RELEASE, new KeyEvent(key, 0, 0));
    }

    public static void type(String text) {
        long w = mc().getWindow().handle();
        text.codePoints().forEach(c -> mc().keyboardHandler.charTyped(w, new CharacterEvent(c, 0)));
    }

    /** A left click at GUI coordinates, sent as window pixels like GLFW does. */
    public static void click(double guiX, double guiY) {
        long w = mc().getWindow().handle();
        double scale = mc().getWindow().getGuiScale();
        // Example: GUI point (100, 50) at scale 2 becomes window pixel (200, 100). The move comes
        // first so the press lands there.
        mc().mouseHandler.onMove(w, guiX * scale, guiY * scale);
        mc().mouseHandler.onButton(w, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        mc().mouseHandler.onButton(w, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
    }

    public static void scroll(double guiX, double guiY, double amount) {
        long w = mc().getWindow().handle();
        double scale = mc().getWindow().getGuiScale();
        mc().mouseHandler.onMove(w, guiX * scale, guiY * scale);
        mc().mouseHandler.onScroll(w, 0, amount);
    }
}
