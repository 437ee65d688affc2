package unnamed;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the MIDlet in MicroEmulator as the README starts it, sends keys to the game's canvas
 * and records every state the engine goes through.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_1 = 49, KEY_5 = 53;
    static final List<Integer> seen = new CopyOnWriteArrayList<>();

    static void start(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("--usesystemclassloader"));
        args.addAll(List.of(options));
        args.addAll(List.of("--propertiesjad", "game.jad", "com.melrotia.batman.BMIDlet"));
        Thread watch = new Thread(() -> {
            int last = -1;
            while (true) {
                if (GameEngine.state != last) seen.add(last = GameEngine.state);
                Thread.yield();
            }
        });
        watch.setDaemon(true);
        watch.start();
        org.microemu.app.Main.main(args.toArray(new String[0]));
    }

    /** Waits until the engine is in the state, for up to ten seconds. */
    static void waitFor(int state) {
        waitUntil(() -> GameEngine.state == state, "state " + state);
    }

    static void waitUntil(java.util.function.BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(what + " not reached; states seen: " + seen);
            sleep(10);
        }
    }

    /** Presses and releases a key, long enough for one frame of the game loop to take it. */
    static void press(int key) {
        hold(key, 150);
    }

    static void hold(int key, int millis) {
        GameEngine.screen.keyPressed(key);
        sleep(millis);
        GameEngine.screen.keyReleased(key);
        sleep(150);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
