// texts.txt: line N (from 0) is string N of TEXT section 0; a line "%%" ends it, and each line after it is a help line (section 1, ten a page); lines are taken verbatim, spaces included.
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's 15 resources (the layouts GameCanvas, AnimData and SoundManager read) into the
 * directory given as the argument. Run from the project's root: java src/main/data/MakeData.java DIR.
 * All art is placeholder: single-colour shapes, and glyphs drawn with java.awt's default font.
 */
public class MakeData {

    /** Little-endian writer for the paks; be32 for the PNG chunks. */
    static final class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { return u8(v).u8(v >> 8); }
        Buf u32(int v) { return u16(v).u16(v >> 16); }
        Buf be32(int v) { return u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v); }
        Buf add(byte[] b) { writeBytes(b); return this; }
    }

    // Palette indices. 0 is transparent; 10-15 change between an image's four palettes.
    static final int K = 1, W = 2, LG = 3, DG = 4, SK = 5, YE = 6, RD = 7, BL = 8, GR = 9, M = 10, MD = 11,
            SKY = 12, FAR = 13, NEAR = 14, GROUND = 15;
    static final int[] BASE = {0, 0x000000, 0xFFFFFF, 0xB0B0B0, 0x505050, 0xF0C090, 0xFFD020, 0xE02020,
            0x2050E0, 0x30A030, 0x203060, 0x5070B0, 0, 0, 0, 0};

    /** A palette: BASE with the given colours from index 10 on. */
    static int[] pal(int... v) {
        int[] p = BASE.clone();
        System.arraycopy(v, 0, p, M, v.length);
        return p;
    }

    static int[][] same(int[] p) {
        return new int[][] {p, p, p, p};
    }

    static int dark(int c) {
        return (c >> 16 & 255) * 3 / 5 << 16 | (c >> 8 & 255) * 3 / 5 << 8 | (c & 255) * 3 / 5;
    }

    /** Fighter k's colour and the colour of his second palette (the mirror match). */
    static final int[][] COLOURS = {{0x2850E0, 0xE0C020}, {0xD02828, 0xF0F0F0}, {0x28A028, 0xF080B0},
            {0xF08020, 0x40D0F0}, {0x8030C0, 0xA0E040}, {0x209090, 0xD0B080}, {0x905020, 0xB090F0}};

    /** Palettes of a fighter's art: 0 his colour, 1 the other colour, 2 grey (dummy, beaten), 3 dark (locked). */
    static int[][] fighterPals(int k) {
        int a = COLOURS[k][0], b = COLOURS[k][1];
        return new int[][] {pal(a, dark(a)), pal(b, dark(b)), pal(0x909090, 0x606060), pal(0x303030, 0x202020)};
    }

    // frameTable rows (SPRITE1 entry = row, SPRITE2 entry = row - 28) per fighter 0-6 (GameCanvas's
    // sheetRows, portraitRows and pictureRows).
    static final int[] SHEET = {33, 31, 30, 32, 37, 29, 36}, PORTRAIT = {6, 11, 7, 9, 21, 8, 10},
            PICTURE = {12, 13, 14, 15, 22, 16, 17};

    static final Img[] ROW = new Img[38];
    static final int[][][] PALS = new int[38][][];
    static Path out;

    /** An image drawn with java.awt; the red channel of a pixel is its palette index. */
    static final class Img {
        final int w, h;
        final BufferedImage bi;
        final Graphics2D g;

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            g = bi.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        }

        Img rect(int i, int x, int y, int w, int h) {
            g.setColor(new Color(i, 0, 0));
            g.fillRect(x, y, w, h);
            return this;
        }

        Img oval(int i, int x, int y, int w, int h) {
            g.setColor(new Color(i, 0, 0));
            g.fillOval(x, y, w, h);
            return this;
        }

        /** Text in colour i with a black shadow, its top-left corner at (x, y). */
        Img text(int i, Font f, String t, int x, int y) {
            g.setFont(f);
            int base = y + g.getFontMetrics().getAscent();
            g.setColor(new Color(K, 0, 0));
            g.drawString(t, x + 1, base + 1);
            g.setColor(new Color(i, 0, 0));
            g.drawString(t, x, base);
            return this;
        }

        /** Text centred in the box x..x+w. */
        Img centredText(int i, Font f, String t, int x, int y, int w) {
            return text(i, f, t, x + (w - g.getFontMetrics(f).stringWidth(t)) / 2, y);
        }
    }

    static byte[] chunk(String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        return new Buf().be32(data.length).add(t).add(data).be32((int) crc.getValue()).toByteArray();
    }

    /**
     * One image entry as loadImage reads it: u16 A, P, L, the PNG's signature and IHDR (A), its IDAT
     * and IEND (P), u16 4 and four PLTE+tRNS blocks of L bytes (index 0 transparent).
     */
    static byte[] image(Img im, int[][] pals) {
        Buf ihdr = new Buf().be32(im.w).be32(im.h).u8(8).u8(3).u8(0).u8(0).u8(0);
        byte[] head = new Buf().add(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10})
                .add(chunk("IHDR", ihdr.toByteArray())).toByteArray();
        Buf raw = new Buf();
        for (int y = 0; y < im.h; y++) {
            raw.u8(0);
            for (int x = 0; x < im.w; x++) {
                raw.u8(im.bi.getRGB(x, y) >> 16);
            }
        }
        Buf compressed = new Buf();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed, new Deflater(9))) {
            deflater.write(raw.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] pixelChunks = new Buf().add(chunk("IDAT", compressed.toByteArray())).add(chunk("IEND", new byte[0])).toByteArray();
        List<byte[]> paletteBlocks = new ArrayList<>();
        for (int[] p : pals) {
            Buf rgb = new Buf();
            for (int c : p) {
                rgb.u8(c >> 16).u8(c >> 8).u8(c);
            }
            paletteBlocks.add(new Buf().add(chunk("PLTE", rgb.toByteArray())).add(chunk("tRNS", new byte[1])).toByteArray());
        }
        int paletteLength = paletteBlocks.get(0).length;
        check(head.length + paletteLength + pixelChunks.length <= 10240, "image over 10240 bytes");
        Buf entry = new Buf().u16(head.length).u16(pixelChunks.length).u16(paletteLength).add(head).add(pixelChunks).u16(paletteBlocks.size());
        paletteBlocks.forEach(entry::add);
        return entry.toByteArray();
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what);
        }
    }

    /**
     * An animation bank as AnimData.load reads it. Sprites are kept unique; each frame gets its own
     * part set; end() closes an animation, loop() closes it with a jump back to its first frame.
     */
    static final class Bank {
        final Buf sprites = new Buf(), parts = new Buf(), sets = new Buf(), frames = new Buf(), anims = new Buf();
        final Map<String, Integer> ids = new HashMap<>();
        int partCount, setCount, frameCount, animCount, animStart;

        int sprite(int b0, int b1, int b2, int w, int h) {
            return ids.computeIfAbsent(b0 + "," + b1 + "," + b2 + "," + w + "," + h, k -> {
                sprites.u8(b0).u8(b1).u8(b2).u8(w).u8(h).u8(0);
                return ids.size();
            });
        }

        /** A region of the image of frameTable row `row`; it must lie inside that image. */
        int img(int row, int x, int y, int w, int h) {
            check(ROW[row] != null && x + w <= ROW[row].w && y + h <= ROW[row].h, "region outside row " + row);
            return sprite(0x80 | row, x, y, w, h);
        }

        /** A box: type 2 body, 3 attack with a 12-bit style. */
        int box(int type, int w, int h, int style) {
            return sprite(type, style & 255, style >> 8 & 15, w, h);
        }

        /** A frame of the given duration (0 = hold) whose parts are (sprite | flip << 13, dx, dy) triples. */
        Bank frame(int dur, int... p) {
            for (int i = 0; i < p.length; i += 3) {
                parts.u16(p[i]).u8(p[i + 1]).u8(p[i + 2]);
            }
            partCount += p.length / 3;
            sets.u8(p.length / 3);
            frames.u16(setCount++).u8(dur).u8(0).u8(0);
            frameCount++;
            return this;
        }

        Bank end() {
            anims.u8(frameCount - animStart);
            animStart = frameCount;
            animCount++;
            return this;
        }

        Bank loop() {
            frames.u16(0x1FFF).u8(0).u8(0).u8(0);
            frameCount++;
            return end();
        }

        byte[] bytes() {
            return new Buf().u16(ids.size()).add(sprites.toByteArray()).u16(partCount).add(parts.toByteArray()).u16(setCount)
                    .add(sets.toByteArray()).u16(frameCount).add(frames.toByteArray()).u16(animCount)
                    .add(anims.toByteArray()).toByteArray();
        }
    }

    // Fonts: 0 titles, 1 body text, 2 the HUD's digits and byte 167 (no time limit). Glyph 0 is the
    // space, which also stands for every code a font lacks.
    static final Font[] FONTS = {new Font(Font.DIALOG, Font.BOLD, 12), new Font(Font.DIALOG, Font.PLAIN, 11),
            new Font(Font.DIALOG, Font.BOLD, 16)};
    static final int[] FONT_ROW = {25, 24, 20}, FONT_COLOUR = {YE, W, W};

    /** Draws font f's glyph sheet, adds its animation (one frame a glyph) to bank and its table to fontTable. */
    static void font(int f, Bank bank, Buf fontTable) {
        List<Integer> codes = new ArrayList<>();
        for (int c = 32; c < 127; c++) {
            if (f < 2 || c == 32 || c >= '0' && c <= '9') {
                codes.add(c);
            }
        }
        if (f == 2) {
            codes.add(167);
        }
        FontMetrics fm = new Img(1, 1).g.getFontMetrics(FONTS[f]);
        int h = fm.getAscent() + fm.getDescent() + 1, x = 0, y = 0;
        int[][] glyphBoxes = new int[codes.size()][];
        for (int i = 0; i < glyphBoxes.length; i++) {
            int w = fm.charWidth((char) (int) codes.get(i)) + 1;
            if (x + w > 250) {
                x = 0;
                y += h;
            }
            glyphBoxes[i] = new int[] {x, y, w};
            x += w;
        }
        Img im = ROW[FONT_ROW[f]] = new Img(250, y + h);
        PALS[FONT_ROW[f]] = same(pal());
        fontTable.u16(codes.size()).u16(codes.get(codes.size() - 1)).u16(0).u16(h).u16(fm.charWidth(' '));
        for (int i = 0; i < glyphBoxes.length; i++) {
            im.text(FONT_COLOUR[f], FONTS[f], String.valueOf((char) (int) codes.get(i)), glyphBoxes[i][0], glyphBoxes[i][1]);
            fontTable.u16(codes.get(i));
            bank.frame(0, bank.img(FONT_ROW[f], glyphBoxes[i][0], glyphBoxes[i][1], glyphBoxes[i][2], h), 0, 0);
        }
        bank.end();
    }

    // Fighter poses and the regions of a fighter sheet (224 x 128): x, y, w, h and the part's offset
    // from the feet.
    static final int ST = 0, WK = 1, GD = 2, WN = 3, HT = 4, PU = 5, KI = 6, SU = 7, CR = 8, JU = 9, LY = 10,
            BALL = 11, SPARK = 12;
    static final int[][] REG = {{0, 0, 32, 64, -16, -64}, {32, 0, 32, 64, -16, -64}, {64, 0, 32, 64, -16, -64},
            {96, 0, 32, 64, -16, -64}, {128, 0, 32, 64, -16, -64}, {160, 0, 48, 64, -16, -64},
            {0, 64, 48, 64, -16, -64}, {48, 64, 56, 64, -16, -64}, {104, 88, 32, 40, -16, -40},
            {136, 88, 32, 40, -16, -52}, {168, 112, 56, 16, -28, -16}, {208, 0, 12, 12, -6, -6},
            {208, 16, 16, 16, -8, -8}};

    /** A pose drawn facing right in the box at (x, y): m is the body's colour index, d the legs' and hair's. */
    static void pose(Img im, int p, int x, int y, int m, int d) {
        if (p == LY) {
            im.rect(d, x, y + 7, 24, 7).rect(m, x + 22, y + 4, 22, 10).oval(SK, x + 43, y + 2, 12, 12).rect(d, x + 51, y + 2, 4, 12);
            return;
        }
        if (p == CR || p == JU) {
            im.oval(SK, x + 10, y + 2, 12, 12).rect(d, x + 10, y + 1, 12, 4).rect(m, x + 9, y + 14, 14, 14);
            if (p == CR) {
                im.rect(d, x + 5, y + 28, 22, 8).rect(K, x + 4, y + 36, 10, 4).rect(K, x + 18, y + 36, 10, 4).rect(SK, x + 22, y + 15, 4, 12);
            } else {
                im.rect(d, x + 14, y + 22, 14, 8).rect(d, x + 22, y + 26, 6, 12).rect(SK, x + 22, y + 12, 9, 4);
            }
            return;
        }
        int lean = p == HT ? -5 : 0;
        im.oval(SK, x + 10 + lean, y + 2, 12, 12).rect(d, x + 10 + lean, y + 1, 12, 4).rect(m, x + 9 + lean / 2, y + 14, 14, 21)
                .rect(K, x + 9, y + 34, 14, 2);
        if (p == WK) {
            im.rect(d, x + 4, y + 36, 7, 25).rect(d, x + 21, y + 36, 7, 25).rect(K, x + 2, y + 61, 10, 3).rect(K, x + 20, y + 61, 10, 3);
        } else if (p == KI) {
            im.rect(d, x + 9, y + 36, 7, 25).rect(K, x + 8, y + 61, 10, 3).rect(d, x + 16, y + 34, 28, 7).rect(K, x + 43, y + 31, 5, 12);
        } else {
            im.rect(d, x + 9, y + 36, 6, 25).rect(d, x + 17, y + 36, 6, 25).rect(K, x + 8, y + 61, 8, 3).rect(K, x + 16, y + 61, 8, 3);
        }
        if (p == GD) {
            im.rect(SK, x + 19, y + 15, 11, 5).rect(SK, x + 19, y + 23, 11, 5).rect(SK, x + 26, y + 13, 4, 17);
        } else if (p == WN) {
            im.rect(SK, x + 4, y, 5, 17).rect(SK, x + 23, y, 5, 17);
        } else if (p == PU || p == SU) {
            im.rect(SK, x + 5, y + 15, 4, 18).rect(SK, x + 22, y + 16, 20, 5).rect(RD, x + 41, y + 14, 7, 9);
        } else {
            im.rect(SK, x + 5 + lean, y + 15, 4, 18).rect(SK, x + 23 + lean, y + 15, 4, 18);
        }
        if (p == SU) {
            im.oval(YE, x + 38, y + 6, 18, 26).oval(W, x + 43, y + 12, 8, 14);
        }
    }

    static Img sheet() {
        Img im = new Img(224, 128);
        for (int p = 0; p <= LY; p++) {
            pose(im, p, REG[p][0], REG[p][1], M, MD);
        }
        im.oval(YE, 208, 0, 12, 12).oval(RD, 209, 1, 6, 6);
        im.rect(YE, 208, 22, 16, 4).rect(YE, 214, 16, 4, 16).rect(W, 213, 21, 6, 6);
        return im;
    }

    /**
     * Fighter animations, index = action: frames of {duration, pose, attack level, extra}; extra 1 =
     * no body box, 2 = low body box, 3 = image one pixel lower.
     */
    static final int[][][] MOVES = {
            {{3, ST}, {3, GD}, {3, WN}, {3, ST}}, {{4, ST}, {4, ST, 0, 3}}, {{2, WK}, {2, ST}}, {{2, ST}, {2, WK}},
            {{0, CR, 0, 2}}, {{2, HT}, {2, JU}, {8, LY, 0, 1}}, {{3, CR, 0, 1}, {3, ST}}, {{3, CR}, {3, JU}, {3, JU}},
            {{0, GD}}, {{2, HT}, {2, HT, 0, 3}}, {{4, WN}, {4, ST}}, {{4, HT}, {4, CR}}, {{2, WK}, {2, ST}},
            {{2, ST}, {2, PU}, {2, PU}}, {{2, BALL}, {2, BALL, 0, 3}}, {{2, SPARK}, {2, SPARK, 0, 3}}, {{0, HT}},
            {{2, WN}, {2, PU, 3}, {3, PU}, {3, ST}}, {{3, GD}, {3, SU, 4}, {3, SU, 4}, {3, SU}, {3, ST}},
            {{1, ST}, {2, PU, 1}, {2, ST}}, {{2, ST}, {2, KI, 2}, {3, ST}}};
    static final int[] STYLE = {0, 0xF8F, 0xF0F, 0x808, 0x404};

    static byte[] fighterBank(int row) {
        Bank b = new Bank();
        int body = b.box(2, 24, 60, 0), low = b.box(2, 24, 36, 0), ball = b.box(2, 12, 12, 0);
        int ballHit = b.box(3, 12, 12, STYLE[2]);
        for (int[][] anim : MOVES) {
            for (int[] f : anim) {
                int p = f[1], level = f.length > 2 ? f[2] : 0, extra = f.length > 3 ? f[3] : 0;
                List<Integer> v = new ArrayList<>(List.of(b.img(row, REG[p][0], REG[p][1], REG[p][2], REG[p][3]),
                        REG[p][4], REG[p][5] + (extra == 3 ? 1 : 0)));
                if (p == BALL) {
                    v.addAll(List.of(ball, -6, -6, ballHit, -6, -6));
                } else if (p != SPARK && extra != 1) {
                    v.addAll(extra == 2 ? List.of(low, -12, -36) : List.of(body, -12, -60));
                }
                if (level > 0) {
                    v.addAll(List.of(b.box(3, 24, 16, STYLE[level]), 16, p == KI ? -30 : -50));
                }
                b.frame(f[0], v.stream().mapToInt(Integer::intValue).toArray());
            }
            b.end();
        }
        return b.bytes();
    }

    /** Sheet of the boxes (bonus objects): ball, cracked ball, crate, two bursts. */
    static Img objects() {
        Img im = new Img(64, 48);
        im.oval(M, 0, 0, 20, 20).oval(W, 4, 4, 6, 6);
        im.oval(MD, 20, 0, 20, 20).rect(K, 29, 2, 2, 16).rect(K, 23, 9, 14, 2);
        im.rect(MD, 40, 0, 24, 16).rect(M, 42, 2, 20, 12).rect(MD, 51, 2, 2, 12);
        im.rect(YE, 0, 34, 24, 4).rect(YE, 10, 24, 4, 24).oval(W, 6, 30, 12, 12);
        im.oval(YE, 26, 26, 20, 20).oval(RD, 30, 30, 12, 12);
        return im;
    }

    /**
     * Box animations: 0 a rolling ball (solid: body box and a level-1 attack box); with five, also 1
     * a cracked ball and 2 a crate (solid), then the end bursts 3 and 4; else only the burst 1.
     */
    static byte[] objectBank(int row, boolean five) {
        Bank b = new Bank();
        int body = b.box(2, 20, 20, 0), hit = b.box(3, 20, 20, STYLE[1]);
        int ball = b.img(row, 0, 0, 20, 20), cracked = b.img(row, 20, 0, 20, 20), burst = b.img(row, 0, 24, 24, 24);
        int burst2 = b.img(row, 24, 24, 24, 24);
        b.frame(2, ball, -10, -20, body, -10, -20, hit, -10, -20).frame(2, ball | 1 << 13, -10, -20, body, -10, -20, hit, -10, -20).loop();
        if (five) {
            b.frame(2, cracked, -10, -20, body, -10, -20, hit, -10, -20)
                    .frame(2, cracked | 1 << 13, -10, -20, body, -10, -20, hit, -10, -20).loop();
            b.frame(0, b.img(row, 40, 0, 24, 16), -12, -16, b.box(2, 24, 16, 0), -12, -16, b.box(3, 24, 16, STYLE[1]), -12, -16).end();
        }
        b.frame(2, burst, -12, -22).frame(2, burst2, -12, -22).end();
        if (five) {
            b.frame(3, burst2, -12, -22).frame(3, burst, -12, -22).end();
        }
        return b.bytes();
    }

    /** Portrait of a fighter: bust (0, 0, 48, 64), select-grid icon (48, 0, 28, 28), HUD icon (48, 28, 15, 9). */
    static Img portrait() {
        return new Img(76, 64).rect(M, 0, 42, 48, 22).rect(SK, 18, 34, 12, 10).oval(SK, 10, 6, 28, 32).rect(MD, 10, 4, 28, 9)
                .rect(K, 17, 18, 5, 4).rect(K, 27, 18, 5, 4).rect(RD, 20, 30, 8, 2)
                .rect(M, 48, 0, 28, 28).oval(SK, 54, 5, 16, 20).rect(MD, 54, 3, 16, 6).rect(K, 57, 12, 3, 3).rect(K, 65, 12, 3, 3)
                .rect(M, 48, 28, 15, 9).rect(SK, 52, 29, 7, 8).rect(K, 53, 31, 2, 2).rect(K, 57, 31, 2, 2);
    }

    /** Versus-screen picture of a fighter (72 x 64). */
    static Img picture() {
        Img im = new Img(72, 64).rect(MD, 0, 58, 72, 6);
        pose(im, PU, 8, 0, M, MD);
        return im.rect(YE, 56, 16, 14, 4).rect(YE, 61, 11, 4, 14);
    }

    /** A stage strip (160 x 173, mirrored into the 320-wide background); 0 (a hall) is also the menus' backdrop. */
    static Img stage(int t) {
        Img im = new Img(160, 173).rect(SKY, 0, 0, 160, 173);
        if (t == 0) {
            im.rect(FAR, 0, 36, 160, 104).rect(NEAR, 0, 30, 160, 6);
            for (int x = 4; x < 160; x += 40) {
                im.rect(NEAR, x, 50, 32, 76).rect(SKY, x + 4, 54, 24, 30);
            }
        } else if (t == 1) {
            im.oval(YE, 20, 20, 24, 24);
            im.g.setColor(new Color(FAR, 0, 0));
            im.g.fillPolygon(new int[] {0, 50, 100, 160, 160, 0}, new int[] {120, 50, 110, 60, 140, 140}, 6);
            im.oval(NEAR, -40, 110, 140, 60).oval(NEAR, 90, 115, 120, 60);
        } else if (t == 2) {
            for (int i = 0; i < 8; i++) {
                int x = i * 20, top = 40 + (i * 37 % 60);
                im.rect(FAR, x, top, 18, 140 - top);
                for (int y = top + 6; y < 130; y += 12) {
                    im.rect(YE, x + 4, y, 4, 5).rect(YE, x + 11, y, 4, 5);
                }
            }
        } else {
            im.rect(FAR, 0, 30, 160, 16).rect(FAR, 8, 24, 144, 6);
            for (int x = 12; x < 160; x += 36) {
                im.rect(NEAR, x, 46, 14, 94).rect(FAR, x - 2, 46, 18, 4);
            }
        }
        return im.rect(GROUND, 0, 140, 160, 33).rect(K, 0, 140, 160, 1).rect(K, 0, 168, 160, 1);
    }

    /** Stage palettes: day, sunset, night, dusk (sky, far, near, ground). */
    static final int[][] STAGE_PALS = {pal(0, 0, 0x70A0E0, 0x507090, 0x407040, 0xA08050),
            pal(0, 0, 0xF09060, 0x804060, 0x603040, 0x805030), pal(0, 0, 0x102040, 0x203050, 0x203020, 0x404030),
            pal(0, 0, 0x302050, 0x201838, 0x181030, 0x302020)};

    static void row(int r, Img im, int[][] pals) {
        ROW[r] = im;
        PALS[r] = pals;
    }

    static void pak(String name, List<byte[]> entries) throws Exception {
        Buf b = new Buf().u16(entries.size() + 1);
        int off = 0;
        for (byte[] e : entries) {
            b.u32(off);
            off += e.length;
        }
        b.u32(off);
        entries.forEach(b::add);
        Files.write(out.resolve(name), b.toByteArray());
        check(!name.equals("SPRITE1.pak") || b.size() < 65000, "SPRITE1.pak over 65000 bytes");
    }

    static byte[] texts(List<String> lines) {
        Buf b = new Buf().u16(lines.size());
        lines.forEach(s -> b.u16(s.length()));
        lines.forEach(s -> b.add(s.getBytes(StandardCharsets.ISO_8859_1)));
        return b.toByteArray();
    }

    /** A format-0 MIDI file playing the given notes, one a beat, on one instrument. */
    static byte[] midi(int program, int... notes) {
        Buf t = new Buf().u8(0).u8(0xC0).u8(program);
        for (int n : notes) {
            t.u8(0).u8(0x90).u8(n).u8(100).u8(0x60).u8(0x80).u8(n).u8(0);
        }
        byte[] track = t.u8(0).u8(0xFF).u8(0x2F).u8(0).toByteArray();
        return new Buf().add("MThd".getBytes(StandardCharsets.US_ASCII)).be32(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(0x60)
                .add("MTrk".getBytes(StandardCharsets.US_ASCII)).be32(track.length).add(track).toByteArray();
    }

    /** The images of the frameTable rows (SPRITE1 rows 0-27, SPRITE2 rows 28-37) and their palettes. */
    static void art() {
        Font bold = new Font(Font.DIALOG, Font.BOLD, 14), big = new Font(Font.DIALOG, Font.BOLD, 22);
        Img title = new Img(176, 120).rect(M, 8, 4, 160, 40).rect(MD, 12, 8, 152, 32);
        title.centredText(YE, new Font(Font.DIALOG, Font.BOLD, 26), "FIGHTER", 8, 7, 160);
        pose(title, ST, 40, 54, BL, DG);
        title.g.translate(176, 0);
        title.g.scale(-1, 1);
        pose(title, GD, 40, 54, RD, DG);
        row(0, title, same(pal(0x802020, 0x401010)));
        row(18, new Img(16, 40).rect(M, 0, 0, 16, 40).rect(MD, 0, 0, 16, 3).rect(MD, 0, 20, 8, 2).rect(MD, 8, 30, 8, 2),
                same(pal(0x705030, 0x402010)));
        // HUD (row 23): round and FIGHT! banners, K and O, round mark, bar ornament, grid tile, two arrows, six medals.
        Img hud = new Img(128, 100);
        for (int i = 0; i < 6; i++) {
            hud.centredText(i < 5 ? YE : RD, bold, i < 5 ? "ROUND " + (i + 1) : "FIGHT!", 0, 16 * i, 80);
        }
        hud.centredText(RD, big, "K", 80, 0, 24).centredText(RD, big, "O", 104, 0, 24).rect(YE, 80, 24, 5, 8).rect(DG, 80, 32, 48, 8)
                .rect(YE, 82, 34, 44, 4).rect(DG, 80, 40, 8, 8).rect(K, 81, 41, 7, 7);
        hud.g.setColor(new Color(YE, 0, 0));
        hud.g.fillPolygon(new int[] {80, 92, 92, 103, 92, 92, 80}, new int[] {52, 52, 48, 56, 63, 59, 59}, 7);
        hud.g.fillPolygon(new int[] {104, 112, 112, 119, 112, 112, 104}, new int[] {51, 51, 48, 54, 59, 56, 56}, 7);
        int[] medal = {DG, RD, LG, BL, GR, YE};
        for (int i = 0; i < 6; i++) {
            hud.oval(medal[i], 80 + 12 * (i % 4), 64 + 12 * (i / 4), 12, 12).oval(W, 83 + 12 * (i % 4), 67 + 12 * (i / 4), 4, 4);
        }
        row(23, hud, same(pal()));
        // Menus (row 5): soft-key plate, arrow, corner emblem, VS.
        Img menu = new Img(128, 20).rect(M, 0, 0, 38, 18).rect(MD, 0, 0, 38, 2).oval(YE, 82, 0, 14, 14).oval(RD, 85, 3, 8, 8);
        menu.g.setColor(new Color(W, 0, 0));
        menu.g.fillPolygon(new int[] {72, 72, 81}, new int[] {0, 10, 5}, 3);
        row(5, menu.centredText(RD, new Font(Font.DIALOG, Font.BOLD, 16), "VS", 96, 0, 32), same(pal()));
        // Row 3: four lamps, the name-entry caret and underline (white, grey).
        Img lamps = new Img(49, 8).rect(W, 32, 0, 7, 4).rect(LG, 32, 4, 7, 4).rect(W, 40, 0, 9, 2).rect(LG, 40, 2, 9, 2);
        int[] lamp = {YE, RD, W, RD};
        for (int i = 0; i < 4; i++) {
            lamps.oval(DG, 8 * i, 0, 8, 8).oval(lamp[i], 8 * i + 2, 2, 4, 4);
        }
        row(3, lamps, same(pal()));
        // Row 2: cursor frames (player 1, player 2, CPU), the random cell, NEW, the select screen's bar.
        Img select = new Img(128, 42).rect(YE, 0, 0, 32, 32).rect(BL, 32, 0, 32, 32).rect(RD, 64, 0, 32, 32)
                .rect(DG, 96, 0, 28, 28).rect(RD, 0, 32, 24, 10).rect(M, 24, 32, 96, 8).rect(MD, 24, 32, 96, 2);
        for (int i = 0; i < 3; i++) {
            select.rect(0, 32 * i + 2, 2, 28, 28);
        }
        select.centredText(W, new Font(Font.DIALOG, Font.BOLD, 20), "?", 96, 1, 28).centredText(W, new Font(Font.DIALOG, Font.BOLD, 8), "NEW", 0, 32, 24);
        row(2, select, same(pal()));
        for (int r : new int[] {1, 4}) {
            row(r, new Img(8, 8).oval(W, 0, 0, 8, 8), same(pal()));
        }
        // Fighters 5 and 6 again, in rows whose four palettes all stay loaded (the unlock screens).
        row(27, portrait(), fighterPals(5));
        row(26, portrait(), fighterPals(6));
        row(19, objects(), same(pal(0xF0F0F0, 0xA0A0A0)));
        for (int k = 0; k < 7; k++) {
            row(PORTRAIT[k], portrait(), fighterPals(k));
            row(PICTURE[k], picture(), fighterPals(k));
            row(SHEET[k], sheet(), fighterPals(k));
        }
        row(35, sheet(), fighterPals(0));
        int[][] objectPals = {pal(0xE04040, 0x902020), pal(0x40A0E0, 0x205080), pal(0x40C040, 0x206020), pal(0xC0C040, 0x707020)};
        row(34, objects(), objectPals);
        row(28, objects(), objectPals);
    }

    /** BASIC_ANIM bank 2: the HUD and the fight's banners (animations 0-14). */
    static byte[] hudBank() {
        Bank h = new Bank();
        for (int i = 0; i < 5; i++) {
            h.frame(0, h.img(23, 0, 16 * i, 80, 16), -40, -8); // 0: frame k = round k + 1
        }
        h.end().frame(0, h.img(23, 0, 80, 80, 16), -40, -8).end(); // 1: FIGHT!
        h.frame(0, h.img(23, 80, 0, 24, 24), -26, -12).frame(0, h.img(23, 104, 0, 24, 24), 2, -12).end(); // 2: K, O
        int mark = h.img(23, 80, 24, 5, 8);
        h.frame(0, mark, 1, -9).end().frame(0, h.img(23, 80, 32, 48, 8), -24, -9).end(); // 3: round won, 4: ornament
        for (int k = 0; k < 7; k++) {
            h.frame(0, h.img(PORTRAIT[k], 48, 28, 15, 9), 0, 0); // 5: fighter k's head
        }
        h.end().frame(0, mark, 0, 0).end().frame(0, h.img(23, 80, 40, 8, 8), 0, 0).end(); // 6: unused, 7: pause-menu tile
        h.frame(0, h.img(23, 80, 48, 24, 16), -12, -8).end().frame(0, h.img(23, 104, 48, 16, 12), -8, -6).end(); // 8, 9: arrows
        for (int i = 10; i < 14; i++) {
            h.frame(0, mark, 0, 0).end(); // 10-13: unused
        }
        for (int i = 0; i < 6; i++) {
            h.frame(0, h.img(23, 80 + 12 * (i % 4), 64 + 12 * (i / 4), 12, 12), 0, 0); // 14: rank medals
        }
        return h.end().bytes();
    }

    /**
     * BASIC_ANIM bank 3: the menus (animations 0-18). Select-grid cell k sits at (104 + cx, cy); the
     * records draw it at 68 - 34 * (k % 4), rowY - 34 (- 37 for k >= 4), which puts it at (2, rowY - 6).
     */
    static byte[] menuBank() {
        Bank m = new Bank();
        for (int i = 0; i < 4; i++) {
            m.frame(2, m.img(3, 8 * i, 0, 8, 8), -4, -24); // 0: the lamps along the bottom, looping
        }
        int caret = m.img(3, 32, 0, 7, 4);
        m.loop().frame(0, m.img(5, 0, 0, 38, 18), -89, -18).end().frame(0, caret, 0, 0).end(); // 1: soft key, 2: unused
        m.frame(3, caret, -3, 8).frame(3, m.img(3, 32, 4, 7, 4), -3, 8).loop(); // 3: name-entry caret
        m.frame(3, m.img(3, 40, 0, 9, 2), -4, -1).frame(3, m.img(3, 40, 2, 9, 2), -4, -1).loop().frame(0, caret, 0, 0).end(); // 4, 5: unused
        int arrow = m.img(5, 72, 0, 10, 11);
        m.frame(0, arrow, 7, 0).frame(0, arrow, 9, 0).end().frame(0, m.img(2, 24, 32, 96, 8), -48, -8).end(); // 6: arrow, 7: bar
        for (int k = 0; k < 8; k++) {
            m.frame(0, m.img(PORTRAIT[k % 7], 0, 0, 48, 64), -85, -80); // 8: bust of fighter k, bottom left
        }
        m.end();
        for (int k = 0; k < 8; k++) { // 9: the grid cells, 7 = random
            m.frame(0, k < 7 ? m.img(PORTRAIT[k], 48, 0, 28, 28) : m.img(2, 96, 0, 28, 28), 34 * (k % 4) - 66, k < 4 ? 28 : 65);
        }
        m.end();
        for (int o = 0; o < 3; o++) { // 10-12: cursor frames of player 1, player 2, the CPU
            for (int k = 0; k < 8; k++) {
                m.frame(0, m.img(2, 32 * o, 0, 32, 32), 34 * (k % 4) - 68, k < 4 ? 26 : 63);
            }
            m.end();
        }
        int fresh = m.img(2, 0, 32, 24, 10);
        m.frame(0, fresh, -30, 83).frame(0, fresh, 4, 83).end().frame(0, m.img(5, 96, 0, 32, 20), -16, -10).end(); // 13: NEW, 14: VS
        for (int k = 0; k < 8; k++) {
            m.frame(0, m.img(PICTURE[k % 7], 0, 0, 72, 64), 4, 14); // 15: versus picture, top left
        }
        m.end();
        for (int k = 0; k < 8; k++) {
            m.frame(0, m.img(PICTURE[k % 7], 0, 0, 72, 64), -76, -90); // 16: versus picture, bottom right
        }
        m.end();
        for (int k = 0; k < 8; k++) { // 17: bust above the continue and unlock texts
            m.frame(0, m.img(k == 5 ? 27 : k == 6 ? 26 : PORTRAIT[k % 7], 0, 0, 48, 64), -24, -110);
        }
        int emblem = m.img(5, 82, 0, 14, 14);
        return m.end().frame(0, emblem, -7, -14).frame(0, emblem, -7, -14).end().bytes(); // 18: the pause menu's corners
    }

    /** Damage of attack levels 1-4 and walking speed of each profile (6 = the bonus rounds'). */
    static final int[][] DAMAGE = {{4, 6, 9, 15}, {5, 6, 9, 14}, {4, 6, 10, 15}, {5, 6, 9, 14}, {4, 7, 9, 15},
            {5, 7, 10, 14}, {4, 6, 9, 15}};
    static final int[] SPEED = {4, 3, 3, 4, 3, 4, 3};

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        out = Paths.get(args[0]);
        Files.createDirectories(out);
        Bank fonts = new Bank();
        Buf fontTable = new Buf();
        for (int f = 0; f < 3; f++) {
            font(f, fonts, fontTable);
        }
        art();
        List<byte[]> sprite1 = new ArrayList<>(), sprite2 = new ArrayList<>();
        for (int r = 0; r < 38; r++) {
            (r < 28 ? sprite1 : sprite2).add(image(ROW[r], PALS[r]));
        }
        pak("SPRITE1.pak", sprite1);
        pak("SPRITE2.pak", sprite2);
        pak("BASIC_ANIM.pak", List.of(new Buf().add(fonts.bytes()).add(objectBank(19, true)).add(hudBank())
                .add(menuBank()).toByteArray()));
        pak("FONT.pak", List.of(fontTable.toByteArray()));
        Img logo = new Img(96, 40).rect(M, 0, 0, 96, 40).rect(MD, 2, 2, 92, 36).oval(YE, 6, 8, 24, 24);
        logo.text(W, new Font(Font.DIALOG, Font.BOLD, 14), "Fighter", 36, 11);
        pak("INIT.pak", List.of(image(logo, same(pal()))));
        pak("TILESET1.pak", List.of(image(stage(0), STAGE_PALS), image(stage(1), STAGE_PALS)));
        pak("TILESET2.pak", List.of(image(stage(2), STAGE_PALS), image(stage(3), STAGE_PALS)));
        pak("ANIM1.pak", List.of(fighterBank(33), fighterBank(31), fighterBank(30)));
        pak("ANIM2.pak", List.of(fighterBank(32), fighterBank(29), objectBank(34, false), objectBank(28, true)));

        List<String> lines = Files.readAllLines(Paths.get("src/main/data/texts.txt"), StandardCharsets.ISO_8859_1);
        int sep = lines.indexOf("%%");
        check(sep == 212 && lines.size() - sep - 1 <= 60, "texts.txt needs 212 strings, %%, at most 60 help lines");
        pak("TEXT.pak", List.of(texts(lines.subList(0, sep)), texts(lines.subList(sep + 1, lines.size()))));

        // PROFILE: carry time limit, damage per attack level, the AI's {min, max} gap per level, walking speed.
        List<byte[]> profiles = new ArrayList<>();
        for (int k = 0; k < 7; k++) {
            Buf p = new Buf().u8(0).u8(0).u8(0).u8(30);
            for (int d : DAMAGE[k]) {
                p.u8(d);
            }
            p.u8(0).u8(46).u8(0).u8(52).u8(0).u8(46).u8(0).u8(52).u8(SPEED[k]);
            profiles.add(p.add(new byte[12]).toByteArray());
        }
        pak("PROFILE.pak", profiles);
        // SCRIPT: action a plays animation a, with no script bytes.
        Buf script = new Buf().u16(MOVES.length);
        for (int a = 0; a < MOVES.length; a++) {
            script.u16(a).u16(0).u16(0).u16(0);
        }
        pak("SCRIPT.pak", Collections.nCopies(5, script.toByteArray()));

        // Music 0 fight, 1 select, 2 menus, 3 win, 4 lose; nine short silent AMR effects; the tone.
        pak("BGM.pak", List.of(midi(30, 52, 55, 57, 55), midi(81, 60, 64, 67, 64), midi(0, 60, 67, 64, 67),
                midi(56, 72, 76, 79, 84), midi(0, 67, 63, 60, 55)));
        Buf amr = new Buf().add("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 5; i++) {
            amr.u8(0x04).add(new byte[12]);
        }
        pak("SFX.pak", Collections.nCopies(9, amr.toByteArray()));
        Files.write(out.resolve("empty.ott"), new byte[] {2, 0x4A, 0x3A, 0x40, 4, 0, 6, (byte) 0x98, (byte) 0xE2, 8, 0});
    }
}
