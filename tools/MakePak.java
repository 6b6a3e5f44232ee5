/*
 * Builds every entry of the game's resource pack in memory and writes them behind an index into
 * one file, with a separate placeholder PNG. The entries are flat-colour images, a digit font with
 * its metrics, short MIDI tunes and generated kakuro and sudoku grids. Images pass through strip,
 * background or picture into a small PNG encoder (png, chunk). Grids come from backtracking
 * fillers that draw every random choice from one seeded Random, so output depends on the order of
 * calls in main: adding or moving a random draw changes every later grid.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes src/main/resources/1.pak, the game's resource pack: placeholder images (flat colours),
 * the digit font, short MIDI tunes, kakuro and sudoku grids; and demo.png, the demo screens'
 * placeholder picture. Run from the project folder with
 * "java tools/MakePak.java"; the same run always writes the same bytes.
 */
public class MakePak {
    /**
     * COUNT must exceed the highest index set in main (166, the last sudoku), and write uses it
     * for both the header and the index.
     */
    static final int COUNT = 167;
    static byte[][] entries = new byte[COUNT][];
    /**
     * Shared by kakuro, shuffled and sudoku in call order, which fixes every generated grid.
     */
    static Random random = new Random(20260801L);

    public static void main(String[] args) throws Exception {
        entries[0] = strip(176, 208, 0x203060);
        entries[1] = strip(16, 16, 0xe04040, 0x40c040, 0x4080e0, 0xe0c040);
        entries[2] = strip(100, 100, 0xd8d8e8);
        entries[3] = strip(176, 20, 0x5070b0);
        entries[4] = strip(40, 40, 0x30c030, 0xd03030);
        entries[5] = strip(12, 12, 0xff8000);
        entries[6] = strip(60, 40, 0x806040);
        entries[9] = strip(16, 16, 0xc08040, 0x4080c0);
        entries[10] = strip(60, 20, 0xc0a060, 0xd0d0d0, 0xffd700);
        entries[22] = strip(70, 70, 0xb0b0c0);
        entries[24] = picture();
        // Set s takes colours 4s to 4s + 3, e.g. s = 1 uses the green through purple four. Entries
        // 26-28 hold them as 32-pixel strips, and 29-31 as 24-pixel strips.
        int[] colours = {0xe03030, 0x30a030, 0x3050e0, 0xe0c020, 0xa030c0, 0x20c0c0,
            0xf08020, 0x806040, 0xf070b0, 0x405060, 0x90e040, 0x6030a0};
        for (int s = 0; s < 3; s++) {
            int[] four = {colours[s * 4], colours[s * 4 + 1], colours[s * 4 + 2], colours[s * 4 + 3]};
            entries[26 + s] = strip(32, 32, four);
            entries[29 + s] = strip(24, 24, four);
        }
        entries[32] = strip(12, 12, 0x606060, 0x707070, 0x808080, 0x909090);
        entries[33] = strip(20, 20, 0xe04040, 0x40c040, 0x4080e0, 0xe0c040, 0xc040c0, 0x40c0c0);
        entries[35] = strip(10, 10, 0xff0000);
        entries[36] = strip(10, 10, 0x0000ff);
        // Each background drops 0x0a0400 from the one before: 0xe8f0ff, 0xdeecff, down to 0x7ac4ff
        // at i = 11. No channel falls below zero, so no borrow spills into the next channel.
        int[] backgrounds = {40, 42, 43, 44, 46, 47, 50, 51, 52, 53, 54, 56};
        for (int i = 0; i < backgrounds.length; i++) {
            entries[backgrounds[i]] = background(0xe8f0ff - i * 0x0a0400);
        }
        entries[57] = strip(40, 80, 0xc0c0c0, 0x40c040);
        entries[58] = strip(176, 11, 0x303030);
        entries[59] = strip(150, 50, 0xf0a030);
        font();
        // Entries are filled out of order; where each lands in the pack depends only on its index.
        entries[76] = midi(new int[]{60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65}, 48);
        entries[70] = midi(new int[]{67, 63, 60}, 96);
        entries[73] = midi(new int[]{72, 79}, 24);
        entries[75] = midi(new int[]{40, 40}, 48);
        entries[74] = midi(new int[]{60, 64, 67, 72}, 32);
        for (int i = 0; i < 40; i++) {
            // Entries 77-91 are tier 0 (4 x 4), 92-106 tier 1 (5 x 5) and 107-116 tier 2 (7 x 7),
            // so sizes never shrink along the pack.
            int tier = i < 15 ? 0 : i < 30 ? 1 : 2;
            entries[77 + i] = kakuro(tier);
        }
        for (int i = 0; i < 50; i++) {
            entries[117 + i] = sudoku();
        }
        write("src/main/resources/1.pak");
        // demo.png is a file of its own and is not in the pack.
        try (FileOutputStream file = new FileOutputStream("src/main/resources/demo.png")) {
            file.write(strip(100, 40, 0xffffff));
        }
    }

    static void write(String path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(COUNT);
        // The header is a 2-byte count plus 12 bytes per entry, so data starts at 2 + 167 * 12 =
        // 2006. Each offset is the previous one plus that entry's size. An unset entry gets size 0
        // and shares the next entry's offset, and the first int of every record is 0.
        int offset = 2 + COUNT * 12;
        for (int i = 0; i < COUNT; i++) {
            int size = entries[i] == null ? 0 : entries[i].length;
            out.writeInt(0);
            out.writeInt(offset);
            out.writeInt(size);
            offset += size;
        }
        // Entry data is written in index order, matching the running offsets above.
        for (int i = 0; i < COUNT; i++) {
            if (entries[i] != null) {
                out.write(entries[i]);
            }
        }
        try (FileOutputStream file = new FileOutputStream(path)) {
            file.write(bytes.toByteArray());
        }
    }

    // A row of frames of the given size, each filled with its own colour
    static byte[] strip(int w, int h, int... colours) throws Exception {
        // Frames sit side by side, so the image is w times the colour count wide, and x / w picks
        // the frame, e.g. strip(16, 16, four colours) is 64 x 16 and x = 20 takes colours[1].
        int[] pixels = new int[w * colours.length * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w * colours.length; x++) {
                pixels[y * w * colours.length + x] = 0xff000000 | colours[x / w];
            }
        }
        return png(w * colours.length, h, pixels);
    }

    // A puzzle background: the play area over a white 56-pixel answer panel
    static byte[] background(int colour) throws Exception {
        int[] pixels = new int[176 * 196];
        for (int i = 0; i < pixels.length; i++) {
            // Rows 0-139 take the colour, and rows 140-195 (56 rows) are white.
            pixels[i] = 0xff000000 | (i / 176 < 140 ? colour : 0xffffff);
        }
        return png(176, 196, pixels);
    }

    // The default sliding-puzzle picture: a 6 x 6 grid of squares, each a colour of its own
    static byte[] picture() throws Exception {
        int[] pixels = new int[150 * 150];
        for (int i = 0; i < pixels.length; i++) {
            // Cell is row / 25 * 6 + column / 25, from 0 to 35. Cell 7 (second row, second column)
            // gets red 259 % 256 = 3, green 637 % 256 = 125 and blue 255 - 49 = 206.
            int cell = (i / 150) / 25 * 6 + (i % 150) / 25;
            pixels[i] = 0xff000000 | (cell * 37 % 256) << 16 | (cell * 91 % 256) << 8 | (255 - cell * 7);
        }
        return png(150, 150, pixels);
    }

    // Font 4: the digits 0-9 as 3 x 5 bitmaps drawn at twice their size, and their metrics
    static void font() throws Exception {
        // Five strings per digit, one per bitmap row, so digit d uses rows[5d] to rows[5d + 4].
        String[] rows = {"111", "101", "101", "101", "111", "010", "110", "010", "010", "111",
            "111", "001", "111", "100", "111", "111", "001", "111", "001", "111",
            "101", "101", "111", "001", "001", "111", "100", "111", "001", "111",
            "111", "100", "111", "101", "111", "111", "001", "010", "010", "010",
            "111", "101", "111", "101", "111", "111", "101", "111", "001", "111"};
        int[] pixels = new int[60 * 10];
        for (int d = 0; d < 10; d++) {
            for (int y = 0; y < 10; y++) {
                for (int x = 0; x < 6; x++) {
                    // Halving y and x maps each output pixel back to one bitmap dot, so every dot
                    // becomes a 2 x 2 block. Glyph d fills x 6d to 6d + 5, and unset pixels stay
                    // 0, fully transparent.
                    if (rows[d * 5 + y / 2].charAt(x / 2) == '1') {
                        pixels[y * 60 + d * 6 + x] = 0xff000000;
                    }
                }
            }
        }
        entries[68] = png(60, 10, pixels);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Five fixed bytes, then the glyph characters as a writeUTF string, one width byte (6) per
        // glyph, and each glyph's x (6d) and y (0) in the image as shorts.
        out.write(new byte[]{1, 6, 10, 2, 10});
        out.writeUTF("0123456789");
        for (int d = 0; d < 10; d++) {
            out.writeByte(6);
        }
        for (int d = 0; d < 10; d++) {
            out.writeShort(d * 6);
            out.writeShort(0);
        }
        entries[69] = bytes.toByteArray();
    }

    static byte[] png(int w, int h, int[] argb) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Every PNG row starts with filter type 0 (none). Each pixel is then written as R, G,
            // B, A taken from the ARGB int, and write keeps only the low 8 bits of each.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                raw.write(p >> 16);
                raw.write(p >> 8);
                raw.write(p);
                raw.write(p >>> 24);
            }
        }
        // Deflater's default output is a zlib stream, the form IDAT requires. The loop drains it
        // in 8 KB pieces until finish has been fully processed.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The 8-byte PNG signature. IHDR then gives width, height, bit depth 8, colour type 6
        // (RGBA), and zero compression, filter and interlace methods.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(header);
        head.writeInt(w);
        head.writeInt(h);
        head.write(new byte[]{8, 6, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG requires. ISO-8859-1 gives one
        // byte per character, matching what writeBytes writes.
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // A one-track MIDI file playing the notes one after another, each for the given ticks
    static byte[] midi(int[] notes, int ticks) throws Exception {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // The track opens with a program change to 11 on channel 0. Each note is a note-on at
        // velocity 100 after delta 0, then a note-off after ticks. The delta is a single byte, so
        // only the low 7 bits of ticks are kept, and the counts used here (24-96) fit. The track
        // closes with the end-of-track meta event.
        track.write(new byte[]{0, (byte) 0xc0, 11});
        for (int note : notes) {
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100});
            track.write(ticks & 0x7f);
            track.write(new byte[]{(byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // Header of length 6: format 0, one track, 96 ticks per quarter note, so 48 ticks is an
        // eighth note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * cols, rows, then each cell: 0 blocked, 1-9 the solution. Row 0 and column 0 are blocked,
     * and no run of open cells holds a digit twice.
     */
    static byte[] kakuro(int tier) {
        int size = tier == 0 ? 4 : tier == 1 ? 5 : 7;
        int[] cells = new int[size * size];
        for (int i = 0; i < cells.length; i++) {
            // The first row and column are blocked (0), and -1 marks a cell still to fill.
            cells[i] = i < size || i % size == 0 ? 0 : -1;
        }
        for (int blocks = 2 * tier; blocks > 0; blocks--) {
            // The index is size + 1 + c + r * size, with c from 0 to size - 2 and r from 0 to size
            // - 3. That lands in rows 1 to size - 2 and columns 1 to size - 1, never the last row.
            // For example, size 7, c 5, r 4 gives 41, row 5, column 6. Picks may repeat, so up to
            // 2 * tier cells are blocked, and none at tier 0.
            cells[size + 1 + random.nextInt(size - 1) + random.nextInt(size - 2) * size] = 0;
        }
        fillKakuro(cells, size, 0);
        byte[] data = new byte[2 + cells.length];
        data[0] = (byte) size;
        data[1] = (byte) size;
        for (int i = 0; i < cells.length; i++) {
            data[2 + i] = (byte) cells[i];
        }
        return data;
    }

    static boolean fillKakuro(int[] cells, int size, int at) {
        if (at == cells.length) {
            return true;
        }
        // Blocked cells and cells already holding a digit are passed over.
        if (cells[at] != -1) {
            return fillKakuro(cells, size, at + 1);
        }
        // Digits are tried in a shuffled order that uses up the shared Random. A dead end puts -1
        // back, so later scans in inRun no longer see the discarded digit.
        for (int digit : shuffled()) {
            if (!inRun(cells, size, at, 1, digit) && !inRun(cells, size, at, size, digit)) {
                cells[at] = digit;
                if (fillKakuro(cells, size, at + 1)) {
                    return true;
                }
            }
        }
        cells[at] = -1;
        return false;
    }

    // Whether digit already stands in the run through cell at, stepping by step
    static boolean inRun(int[] cells, int size, int at, int step, int digit) {
        for (int dir = -1; dir <= 1; dir += 2) {
            // Scans each way from at until the grid edge or a blocked 0. Unfilled -1 cells are
            // passed and never match. For step 1 the row check stops at the row's end, e.g. size
            // 5, at 7: left reaches 6, then 5 is column 0, blocked.
            for (int i = at + dir * step; i >= 0 && i < cells.length && cells[i] != 0; i += dir * step) {
                if (step == 1 && i / size != at / size) {
                    break;
                }
                if (cells[i] == digit) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<Integer> shuffled() {
        List<Integer> digits = new ArrayList<>();
        for (int d = 1; d <= 9; d++) {
            digits.add(d);
        }
        Collections.shuffle(digits, random);
        return digits;
    }

    /**
     * 81 cells, row by row: the digit in the low four bits, bit 7 set on a given. Cells are taken
     * away from a shuffled solved grid while the givens still leave one solution.
     */
    static byte[] sudoku() {
        int[] solved = new int[81];
        // first = true fills the empty grid with shuffled digits and stops at the first complete
        // grid, left in place, so solved is a random solution.
        solveSudoku(solved, 0, new int[1], true);
        int[] grid = solved.clone();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 81; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        // Cells are removed in shuffled order, and solutions are counted on a copy because the
        // search fills its grid in place. The solved digits are always one solution, so a count
        // other than 1 means two or more, and the cell is put back.
        for (int cell : order) {
            int keep = grid[cell];
            grid[cell] = 0;
            int[] count = new int[1];
            solveSudoku(grid.clone(), 0, count, false);
            if (count[0] != 1) {
                grid[cell] = keep;
            }
        }
        byte[] data = new byte[81];
        for (int i = 0; i < 81; i++) {
            // Every cell stores its solved digit, and bit 7 is added only for cells left as
            // givens.
            data[i] = (byte) (solved[i] | (grid[i] != 0 ? 0x80 : 0));
        }
        return data;
    }

    // Fills the empty cells; counts solutions up to two, or stops at the first when first is set
    static boolean solveSudoku(int[] grid, int at, int[] count, boolean first) {
        while (at < 81 && grid[at] != 0) {
            at++;
        }
        // In counting mode the search keeps going after the first solution; returning true at the
        // second unwinds all of it.
        if (at == 81) {
            count[0]++;
            return first || count[0] > 1;
        }
        // Counting uses a fixed digit order and draws nothing from the shared Random.
        for (int digit : first ? shuffled() : List.of(1, 2, 3, 4, 5, 6, 7, 8, 9)) {
            if (fits(grid, at, digit)) {
                grid[at] = digit;
                if (solveSudoku(grid, at + 1, count, first)) {
                    return true;
                }
            }
        }
        // Empties the cell before backtracking, so the caller's grid is unchanged on failure.
        grid[at] = 0;
        return false;
    }

    static boolean fits(int[] grid, int at, int digit) {
        int row = at / 9;
        int col = at % 9;
        // box is the top-left cell of the 3 x 3 box, e.g. at 40 gives 27 + 3 = 30.
        int box = row / 3 * 27 + col / 3 * 3;
        for (int i = 0; i < 9; i++) {
            if (grid[row * 9 + i] == digit || grid[i * 9 + col] == digit || grid[box + i / 3 * 9 + i % 3] == digit) {
                return false;
            }
        }
        return true;
    }
}
