package unnamed;

import static org.junit.Assert.assertEquals;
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
    /**
     * The arrows, fire and soft keys are the negative codes that the emulated device reports.
     * KEY_1 and KEY_5 are the character codes of '1' and '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_1 = 49, KEY_5 = 53;
    /**
     * This holds every engine state in order. It is written by the watcher thread and read by the
     * tests at the same time.
     */
    static final List<Integer> seen = new CopyOnWriteArrayList<>();
    /** The player's states, in order. */
    static final List<Integer> moves = new CopyOnWriteArrayList<>();

    static void start(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("--usesystemclassloader"));
        args.addAll(List.of(options));
        // game.jad is the default unless a properties file is given.
        if (!args.contains("--propertiesjad")) args.addAll(List.of("--propertiesjad", "game.jad"));
        args.add("com.melrotia.batman.BMIDlet");
        // The watcher only yields and never sleeps, so states that last a single frame still get
        // recorded.
        Thread watch = new Thread(() -> {
            int last = -1, move = -1;
            while (true) {
                // A state is added only when it changes. Starting from -1 means the first state is
                // always added.
                if (GameEngine.state != last) seen.add(last = GameEngine.state);
                if (Actor.player != null && Actor.player.state != move) moves.add(move = Actor.player.state);
                Thread.yield();
            }
        });
        // As a daemon, the watcher does not keep the JVM running.
        watch.setDaemon(true);
        watch.start();
        org.microemu.app.Main.main(args.toArray(new String[0]));
    }

    /** From a first start to the first frame of a level, in English with sound on. */
    static void playLevel(int level) throws Exception {
        chooseLevel(level);
        waitFor(230);
    }

    /** From a first start through the level list to the level's loading, as if it were unlocked. */
    static void chooseLevel(int level) throws Exception {
        start("--rms", "memory");
        waitFor(180);
        press(FIRE);
        waitFor(40);
        press(FIRE);
        waitFor(50);
        press(FIRE);
        waitFor(60);
        // This is set once the main menu is up and before the level list opens, so the list offers
        // every level up to this one.
        GameEngine.maxLevel = (byte) level;
        press(FIRE);
        waitFor(80);
        // Levels are counted from 11, so level 11 needs no DOWN.
        for (int i = 11; i < level; i++) press(DOWN);
        press(FIRE);
    }

    /** Waits until the engine is in the state and the watcher has seen it, for up to ten seconds. */
    static void waitFor(int state) {
        // The engine must be in the state, and the watcher must have recorded it last, so seen is
        // up to date when the test reads it.
        waitUntil(() -> GameEngine.state == state && !seen.isEmpty() && seen.get(seen.size() - 1) == state, "state " + state);
    }

    static void waitUntil(java.util.function.BooleanSupplier done, String what) {
        // The limit is ten seconds. A failure reports the states seen, so the test shows where it
        // stopped.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(what + " not reached; states seen: " + seen);
            sleep(10);
        }
    }

    /** Holds a key down until done, as a player holds a direction. */
    static void holdUntil(int key, java.util.function.BooleanSupplier done, String what) {
        GameEngine.screen.keyPressed(key);
        waitUntil(done, what);
        GameEngine.screen.keyReleased(key);
        // The pause lets the player come to rest before the next step.
        sleep(200);
    }

    /** Pages through a message box (250) back to the level (230), and after a death until the next tick respawns. */
    static void dismiss() {
        waitFor(250);
        while (GameEngine.state == 250) press(FIRE);
        waitFor(230);
        waitUntil(() -> Actor.running, "the run going on");
    }

    /** Walks right to the exit, checks the level's end screen and goes on to the next level, unlocked and saved. */
    static void exitTo(int next, String... endScreen) throws Exception {
        holdUntil(RIGHT, () -> GameEngine.state == 220, "the level's end at the exit");
        assertEquals(List.of(endScreen), shown());
        press(RIGHT_SOFT);
        waitFor(200);
        waitFor(230);
        assertEquals(next, GameEngine.level);
        assertEquals(next, saved()[2]);
    }

    static final int TILE = 2560;

    static boolean near(Actor foe, int tiles) {
        // TILE is in position units. For example, near(foe, 1) holds within 2560 units on either
        // side.
        return Math.abs(foe.posX - Actor.player.posX) <= tiles * TILE;
    }

    /** Walks up to the foe and punches until its health is out. */
    static void punchDown(Actor foe) {
        // The foe is approached again before every blow, because blows can push the two apart.
        while (foe.health > 0) {
            if (!near(foe, 1)) holdUntil(foe.posX > Actor.player.posX ? RIGHT : LEFT, () -> near(foe, 1), "the foe");
            waitUntil(() -> Actor.player.state == 94, "standing");
            press(FIRE);
        }
    }

    static int col() {
        return Actor.player.posX / GameEngine.tileSizeFixed;
    }

    static int row() {
        return Actor.player.posY / GameEngine.tileSizeFixed;
    }

    /** Taps a key: the game loop takes it in its next frame, once. */
    static void press(int key) {
        GameEngine.screen.keyPressed(key);
        GameEngine.screen.keyReleased(key);
        // The pause gives the game loop time to take this tap before the next key is sent.
        sleep(250);
    }

    /** The texts that a paint of the current screen draws inside the screen. */
    static List<String> shown() {
        return painted().texts;
    }

    /** A paint of the current screen, as the calls it makes. */
    static Recorder painted() {
        Recorder recorder = new Recorder();
        GameEngine.paint(recorder);
        return recorder;
    }

    /** Keeps the texts, the image parts (where on the screen, and from where in the image) and the filled boxes. */
    static final class Recorder extends Graphics {
        final List<String> texts = new ArrayList<>();
        final List<List<Integer>> images = new ArrayList<>();
        final List<List<Integer>> boxes = new ArrayList<>();
        int clipX, clipY;

        public void drawString(String s, int x, int y, int anchor) {
            // Only non-blank texts drawn between the top and the bottom of the screen are kept,
            // with their spaces trimmed.
            if (y >= 0 && y <= GameEngine.height && !s.isBlank()) texts.add(s.trim());
        }

        public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
            drawString(s.substring(offset, offset + length), x, y, anchor);
        }

        public void setClip(int x, int y, int w, int h) {
            clipX = x;
            clipY = y;
        }

        public void clipRect(int x, int y, int w, int h) {
            setClip(x, y, w, h);
        }

        public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
            // clipX - x is the source x in the image. For example, with the clip at 50 and the
            // image drawn at -1, the source x is 51.
            images.add(List.of(clipX, clipY, clipX - x, clipY - y));
        }

        public void fillRect(int x, int y, int w, int h) {
            boxes.add(List.of(x, y, w, h));
        }

        /**
         * The other drawing calls are not recorded.
         */
        public void setColor(int rgb) {}
        public void setColor(int r, int g, int b) {}
        public void setFont(javax.microedition.lcdui.Font font) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void drawLine(int x1, int y1, int x2, int y2) {}
        public void drawRegion(javax.microedition.lcdui.Image i, int a, int b, int c, int d, int e, int f, int g, int h) {}
        public int getClipX() { return clipX; }
        public int getClipY() { return clipY; }
        /**
         * The clip size is always the whole screen.
         */
        public int getClipWidth() { return GameEngine.width; }
        public int getClipHeight() { return GameEngine.height; }
    }

    /** How many pixels of the phone's screen have the colour, in rows from y0 up to y1. */
    static int pixels(int rgb, int y0, int y1) {
        javax.microedition.lcdui.Image screen = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] row = new int[GameEngine.width];
        int count = 0;
        for (int y = y0; y < y1; y++) {
            screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
            // The alpha byte is masked off, so only the RGB is compared.
            for (int pixel : row) if ((pixel & 0xffffff) == rgb) count++;
        }
        return count;
    }

    /** The saves: record 1 of the game's store, or null when there is no store. */
    static byte[] saved() throws Exception {
        try {
            // With false, a missing store is not created, so the call throws and null is returned.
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
        // The report line from main starts at the last "seen ", after all the emulator's output.
        return out.substring(out.lastIndexOf("seen "));
    }

    public static void main(String[] args) throws Exception {
        // The arguments before "--" are the options for start, and the ones after it are the
        // steps.
        int steps = List.of(args).indexOf("--");
        start(List.of(args).subList(0, steps).toArray(new String[0]));
        for (String step : List.of(args).subList(steps + 1, args.length)) {
            // This is the number after the colon. For example, "wait:230" calls waitFor(230), and
            // "press:-5" presses FIRE.
            int value = Integer.parseInt(step.substring(step.indexOf(':') + 1));
            if (step.startsWith("wait")) waitFor(value);
            else press(value);
        }
        System.out.println("seen " + seen + " language " + GameEngine.language + " sound " + GameEngine.soundOn + " hints "
                + GameEngine.hintsOn + " choice " + GameEngine.selection + " shown " + shown());
        // This ends the JVM even if other threads are still running.
        System.exit(0);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
