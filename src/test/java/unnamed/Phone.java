package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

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
        if (!args.contains("--propertiesjad")) args.addAll(List.of("--propertiesjad", "game.jad"));
        args.add("com.melrotia.batman.BMIDlet");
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

    /** The texts that a paint of the current screen draws inside the screen. */
    static List<String> shown() {
        List<String> texts = new ArrayList<>();
        GameEngine.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                if (y >= 0 && y <= GameEngine.height && !s.isBlank()) texts.add(s.trim());
            }

            // the rest draws nothing here
            public void setClip(int x, int y, int w, int h) {}
            public void clipRect(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setColor(int r, int g, int b) {}
            public void setFont(javax.microedition.lcdui.Font font) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawLine(int x1, int y1, int x2, int y2) {}
            public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {}
            public void drawRegion(javax.microedition.lcdui.Image i, int a, int b, int c, int d, int e, int f, int g, int h) {}
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return GameEngine.width; }
            public int getClipHeight() { return GameEngine.height; }

            public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
                drawString(s.substring(offset, offset + length), x, y, anchor);
            }
        });
        return texts;
    }

    /** The saves: record 1 of the game's store, or null when there is no store. */
    static byte[] saved() throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore("BBDB", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }

    /**
     * Runs the game in a JVM of its own with its saves in files under home, as a player restarts
     * it: the options (as for start), then "--", then steps "wait:STATE" or "press:KEY". Returns
     * the states seen and what the engine holds at the end.
     */
    static String run(File home, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "unnamed.Phone"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out.substring(out.lastIndexOf("seen "));
    }

    public static void main(String[] args) throws Exception {
        int steps = List.of(args).indexOf("--");
        start(List.of(args).subList(0, steps).toArray(new String[0]));
        for (String step : List.of(args).subList(steps + 1, args.length)) {
            int value = Integer.parseInt(step.substring(step.indexOf(':') + 1));
            if (step.startsWith("wait")) waitFor(value);
            else press(value);
        }
        System.out.println("seen " + seen + " language " + GameEngine.language + " sound " + GameEngine.soundOn + " hints "
                + GameEngine.extraOptionOn + " choice " + GameEngine.selection + " shown " + shown());
        System.exit(0);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
