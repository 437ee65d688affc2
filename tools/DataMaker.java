/*
 * The data maker: writes the game's resources from the plain sources in src/data.
 *
 *   java tools/DataMaker.java <src/data> <output folder>
 *
 * It writes /txt (the texts, see texts/), /m (sprite data, type tables and levels, see
 * sprites.txt, types.txt and levels/) and the blank placeholder images (images.txt).
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class DataMaker {
    static final String[] LANGUAGES = {"en", "fr", "de", "it", "es"};
    /**
     * Every language file must have exactly this many lines, and blank lines count as empty texts.
     */
    static final int TEXT_COUNT = 101;
    static final int ENTRY_COUNT = 24;

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        writeImages(new File(src, "images.txt"), out);
        write(new File(out, "txt"), texts(new File(src, "texts")));
        // There are 23 slots, while pack writes 24 offsets: the last offset marks the end of the
        // data.
        byte[][] entries = new byte[ENTRY_COUNT - 1][];
        entries[0] = sprites(new File(src, "sprites.txt"));
        for (int level = 11; level <= 14; level++) {
            entries[level - 10] = level(new File(src, "levels/" + level + ".txt"));
        }
        // This runs after sprites and levels, so a types.txt entry 0-4 would replace theirs; entry
        // 22 always holds the sizes.
        types(new File(src, "types.txt"), entries);
        write(new File(out, "m"), pack(entries));
    }

    static List<String[]> lines(File file) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            if (!line.isBlank()) result.add(line.trim().split("\\s+"));
        }
        return result;
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    // images.txt: name width height colour, then any number of x,y,w,h,colour blocks
    static void writeImages(File list, File out) throws IOException {
        for (String[] f : lines(list)) {
            BufferedImage image = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), BufferedImage.TYPE_INT_RGB);
            fill(image, 0, 0, image.getWidth(), image.getHeight(), f[3]);
            for (int i = 4; i < f.length; i++) {
                String[] r = f[i].split(",");
                fill(image, Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]), r[4]);
            }
            ImageIO.write(image, "png", new File(out, f[0] + ".png"));
        }
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, String colour) {
        // The colour is hex RGB, for example ff8800; a block reaching outside the image makes
        // setRGB throw.
        int rgb = Integer.parseInt(colour, 16);
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++) image.setRGB(i, j, rgb);
    }

    // texts/<language>.txt: one text a line, in the order of GameEngine.languages
    static byte[] texts(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String language : LANGUAGES) {
            List<String> texts = Files.readAllLines(new File(dir, language + ".txt").toPath(), StandardCharsets.UTF_8);
            if (texts.size() != TEXT_COUNT) throw new IOException(language + ": " + texts.size() + " texts, not " + TEXT_COUNT);
            int total = 0;
            for (String text : texts) {
                byte[] coded = new byte[text.length()];
                for (int i = 0; i < coded.length; i++) {
                    char c = text.charAt(i);
                    // One byte a character: 32-126 become 0-94 and 160-320 become 95-255, so 'A'
                    // is 33 and 'ä' (228) is 163.
                    if (c >= 32 && c <= 126) coded[i] = (byte) (c - 32);
                    else if (c >= 160 && c <= 320) coded[i] = (byte) (c - 65);
                    else throw new IOException(language + ": no code for '" + c + "' in: " + text);
                }
                // Each text is written as a length short and its bytes, in LANGUAGES order, and
                // must stay under 1024 bytes.
                if (coded.length >= 1024) throw new IOException(language + ": text over 1023 bytes: " + text);
                total += coded.length;
                out.writeShort(coded.length);
                out.write(coded);
            }
            if (total >= 32768) throw new IOException(language + ": texts over 32767 bytes");
        }
        return bytes.toByteArray();
    }

    /*
     * sprites.txt:
     *   part <name> <image> <srcX> <srcY> <w> <h> <offX> <offY>   a box of an image, drawn with
     *                                                             its (offX, offY) on the actor
     *   state <n> <frames> <part> [<next>]                         spriteDefs[n]; for a player
     *                                                             state 84-155, its follow-up
     *                                                             state or -1 for an untimed one
     */
    static byte[] sprites(File file) throws IOException {
        Map<String, int[]> parts = new HashMap<>();
        // States run 0-155; only 84-155 have a follow-up, hence 72 slots indexed by state - 84.
        int[] defs = new int[156];
        short[] next = new short[72];
        java.util.Arrays.fill(next, (short) -1);
        ByteArrayOutputStream partBytes = new ByteArrayOutputStream();
        DataOutputStream partOut = new DataOutputStream(partBytes);
        int partCount = 0;
        for (String[] f : lines(file)) {
            if (f[0].equals("part")) {
                int[] p = new int[7];
                for (int i = 0; i < 7; i++) p[i] = Integer.parseInt(f[i + 2]);
                parts.put(f[1], p);
                continue;
            }
            int state = Integer.parseInt(f[1]);
            int frames = Integer.parseInt(f[2]);
            int[] p = parts.get(f[3]);
            if (p == null || frames < 1 || frames > 255) throw new IOException("bad state line: " + String.join(" ", f));
            // Frames of at least 1 keep every def nonzero, so zero means a state not yet given.
            if (defs[state] != 0) throw new IOException("state " + state + " given twice");
            // The low 16 bits hold the first part record, then the frames, with the image in the
            // top byte: part 5, 40 frames and image 2 give 36175877.
            defs[state] = partCount | frames << 16 | p[0] << 24;
            if (f.length > 4) next[state - 84] = Short.parseShort(f[4]);
            // one drawn frame held for up to 32 ticks, as many as the state lasts
            for (int left = frames; left > 0; left -= 32, partCount++) {
                // offX and offY keep 10 bits each, so -3 is stored as 1021; srcX sits from bit 20
                // up.
                partOut.writeInt((p[5] & 0x3ff) | (p[6] & 0x3ff) << 10 | p[1] << 20);
                partOut.writeInt(p[2] << 20);
                partOut.writeByte(p[3]);
                partOut.writeByte(p[4]);
                partOut.writeByte(Math.min(left, 32) - 1);
            }
        }
        // Layout: def count, part count, the part records of 11 bytes each, the defs, then the
        // follow-up count and follow-ups.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(defs.length);
        out.writeShort(partCount);
        out.write(partBytes.toByteArray());
        for (int def : defs) out.writeInt(def);
        out.writeShort(next.length);
        for (short s : next) out.writeShort(s);
        return bytes.toByteArray();
    }

    /*
     * levels/<n>.txt, one level:
     *   tiles <image>                                     the tile image (Actor.mapVariant)
     *   player <col> <row> <facingLeft> <ammoA> <ammoB> <grapple> <glide>
     *   key <letter> <tile> <code>                        where the letter stands in the map:
     *                                                     an open cell drawn as that tile, with
     *                                                     that map key (Actor.performAction)
     *   foe <kind> <col> <row> <anim> <type> <left> <right> <facingLeft> <stopped> <active>
     *   map                                               then one line a row: '#' wall,
     *                                                     '.' open, or a key's letter
     * Before the map, '#' starts a comment.
     */
    static byte[] level(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Map<Character, int[]> keys = new HashMap<>();
        List<String> rows = new ArrayList<>();
        int tiles = 0;
        boolean inMap = false;
        // The file is read raw rather than through lines(), since '#' in a map row is a wall.
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (inMap) {
                if (!line.isBlank()) rows.add(line.trim());
                continue;
            }
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            switch (f[0]) {
                case "" -> {}
                case "tiles" -> tiles = Integer.parseInt(f[1]);
                case "key" -> keys.put(f[1].charAt(0), new int[] {Integer.parseInt(f[2]), Integer.parseInt(f[3])});
                case "player" -> {
                    // Record 2: col and row as shorts, then facingLeft, ammoA, ammoB, grapple and
                    // glide a byte each.
                    out.writeByte(2);
                    out.writeShort(Integer.parseInt(f[1]));
                    out.writeShort(Integer.parseInt(f[2]));
                    for (int i = 3; i < 8; i++) out.writeByte(Integer.parseInt(f[i]));
                }
                case "foe" -> {
                    // Record 3: a kind byte, col and row as shorts, then seven bytes from anim to
                    // active.
                    out.writeByte(3);
                    out.writeByte(Integer.parseInt(f[1]));
                    out.writeShort(Integer.parseInt(f[2]));
                    out.writeShort(Integer.parseInt(f[3]));
                    for (int i = 4; i < 11; i++) out.writeByte(Integer.parseInt(f[i]));
                }
                case "map" -> inMap = true;
                default -> throw new IOException(file + ": " + line);
            }
        }
        // the map: tile bytes (flag in the top two bits, tile in the low six), each run of a tile
        // written once and followed by repeat bytes of at most 63 (-n)
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        // The width comes from the first row, and an empty map throws here.
        int width = rows.get(0).length(), last = -1, repeats = 0;
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row).length() != width) throw new IOException(file + ": row " + row + " is not " + width + " wide");
            for (int col = 0; col < width; col++) {
                char c = rows.get(row).charAt(col);
                // 0x41 is flag 1 with tile 1; a letter with no key line throws.
                int tile = c == '#' ? 0x41 : c == '.' ? 0 : keys.get(c)[0];
                if (keys.containsKey(c)) {
                    // Record 5, one for each key cell: col, row and the key's code.
                    out.writeByte(5);
                    out.writeShort(col);
                    out.writeShort(row);
                    out.writeByte(keys.get(c)[1]);
                }
                // Runs carry across rows, so 70 walls in a row give 0x41, -63 (0xC1), 0x41, -5
                // (0xFB).
                if (tile == last && repeats < 63) {
                    repeats++;
                    continue;
                }
                if (repeats > 0) map.write(-repeats);
                map.write(tile);
                last = tile;
                repeats = 0;
            }
        }
        if (repeats > 0) map.write(-repeats);
        if (width * rows.size() > 3001) throw new IOException(file + ": over 3001 tiles");
        // The map record comes last, after every player, foe and key record.
        out.writeByte(4);
        out.writeByte(tiles);
        out.writeShort(width);
        out.writeShort(rows.size());
        out.writeShort(map.size());
        out.write(map.toByteArray());
        return bytes.toByteArray();
    }

    /*
     * types.txt, the foes' type tables (entries 7, 13, 14, 15 and 16) and their sizes (entry 22):
     *   codes <name> [from <name>]      a set of codes, one group an action, as Actor.lookupCode
     *                                   reads them; "from" starts with a copy of another set
     *   action <n>                      the group of action n (a missing action stays put)
     *   on <event> <next> <kind> [<do>] the code for an event (or events first..last): the next action, how it is taken
     *                                   (go, fight, hurt or keep: Actor.resolveAction's types 0,
     *                                   2, 3 and 4) and the step to run (Actor.performAction)
     *   anims <name>, then <action> <state> <frames>   each action's (or first..last) sprite
     *                                                  state and length
     *   entry <n>, then type <t> <codes|-> <anims>     the types an entry defines; types 0, 2
     *                                                  and 8 take type 1's codes ("-")
     */
    static final List<String> KINDS = List.of("go", "", "fight", "hurt", "keep");

    static void types(File file, byte[][] entries) throws IOException {
        Map<String, java.util.TreeMap<Integer, java.util.TreeMap<Integer, Integer>>> codes = new HashMap<>();
        Map<String, List<int[]>> anims = new HashMap<>();
        Map<Integer, DataOutputStream> outs = new java.util.TreeMap<>();
        Map<Integer, ByteArrayOutputStream> bytes = new HashMap<>();
        java.util.TreeMap<Integer, java.util.TreeMap<Integer, Integer>> set = null;
        java.util.TreeMap<Integer, Integer> group = null;
        List<int[]> anim = null;
        int entry = -1, codeCount = 0, animCount = 0, flagCount = 5;
        for (String[] f : lines(file)) {
            switch (f[0]) {
                case "codes" -> {
                    codes.put(f[1], set = new java.util.TreeMap<>());
                    // Groups are copied one by one, so changes to this set leave the source's
                    // groups as they are.
                    if (f.length > 3) codes.get(f[3]).forEach((action, g) -> codes.get(f[1]).put(action, new java.util.TreeMap<>(g)));
                    // Clearing the other block's pointer makes a stray row of the wrong kind fail
                    // instead of joining the last block.
                    anim = null;
                }
                // An action line starts an empty group, replacing one copied by from.
                case "action" -> set.put(Integer.parseInt(f[1]), group = new java.util.TreeMap<>());
                case "on" -> {
                    // The index in KINDS is the type number; "" holds slot 1 so that fight is 2.
                    int kind = KINDS.indexOf(f[3]);
                    int step = f.length > 4 ? Integer.parseInt(f[4]) + 1 : 0;
                    // Each code is next << 10 | kind << 6 | (do + 1), with 0 for no step, so "on 3
                    // 7 fight 5" gives 7302.
                    for (int event : range(f[1])) group.put(event, Integer.parseInt(f[2]) << 10 | kind << 6 | step);
                }
                case "anims" -> {
                    anims.put(f[1], anim = new ArrayList<>());
                    set = null;
                }
                case "entry" -> {
                    entry = Integer.parseInt(f[1]);
                    bytes.put(entry, new ByteArrayOutputStream());
                    outs.put(entry, new DataOutputStream(bytes.get(entry)));
                }
                case "type" -> {
                    DataOutputStream out = outs.get(entry);
                    int type = Integer.parseInt(f[1]);
                    out.writeByte(1);
                    out.writeByte(type);
                    // A "-" type writes no code table at all, not even a count.
                    if (!f[2].equals("-")) {
                        java.util.TreeMap<Integer, java.util.TreeMap<Integer, Integer>> groups = codes.get(f[2]);
                        int last = groups.lastKey();
                        out.writeShort(last + 1);
                        for (int action = 0; action <= last; action++) {
                            // An action with no group gets one code that keeps it on itself at
                            // event 0, so action 3 gets 3328.
                            Map<Integer, Integer> codesOf = groups.getOrDefault(action, new java.util.TreeMap<>(Map.of(0, action << 10 | 4 << 6)));
                            out.writeByte(codesOf.size());
                            for (Map.Entry<Integer, Integer> code : codesOf.entrySet()) {
                                out.writeByte(code.getKey());
                                out.writeShort(code.getValue());
                            }
                            codeCount += codesOf.size();
                        }
                        // Type 1 adds five flags an action, other coded types one; the total
                        // starts at 5.
                        flagCount += (last + 1) * (type == 1 ? 5 : 1);
                    }
                    List<int[]> list = anims.get(f[3]);
                    out.writeShort(list.size());
                    for (int[] a : list) {
                        out.writeShort(a[1]);
                        out.writeByte(a[2]);
                    }
                    animCount += list.size();
                }
                default -> {
                    for (int action : range(f[0])) {
                        // The list index is the action, so rows must run 0, 1, 2, ... with no
                        // gaps.
                        if (action != anim.size()) throw new IOException("anims must list actions 0, 1, 2, ... in order: " + action);
                        anim.add(new int[] {action, Integer.parseInt(f[1]), Integer.parseInt(f[2])});
                    }
                }
            }
        }
        // Entries that no entry line names stay null, and pack gives them zero length.
        outs.forEach((n, out) -> entries[n] = bytes.get(n).toByteArray());
        // the tables' sizes, enough for every entry at once
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sizes);
        out.writeShort(codeCount);
        out.writeShort(animCount);
        out.writeByte(0);
        out.writeShort(flagCount);
        entries[22] = sizes.toByteArray();
    }

    // "n" or "first..last"
    static List<Integer> range(String s) {
        // "5" gives [5], "3..6" gives [3, 4, 5, 6], and "6..3" gives nothing.
        String[] ends = s.split("\\.\\.");
        List<Integer> list = new ArrayList<>();
        for (int i = Integer.parseInt(ends[0]); i <= Integer.parseInt(ends[ends.length - 1]); i++) list.add(i);
        return list;
    }

    // a count byte, the entries' start offsets, then the entries
    static byte[] pack(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(ENTRY_COUNT);
        // Offsets count from the start of the file, so the first entry sits at 97, after the count
        // byte and 24 offsets.
        int offset = 1 + 4 * ENTRY_COUNT;
        for (int i = 0; i < ENTRY_COUNT; i++) {
            out.writeInt(offset);
            // A null entry takes the next one's offset, so its length reads as zero; offset 23 is
            // the end of the data.
            if (i < entries.length && entries[i] != null) offset += entries[i].length;
        }
        for (byte[] entry : entries)
            if (entry != null) out.write(entry);
        return bytes.toByteArray();
    }
}
