import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, called through the MIDlet's class loader with the game loop frozen. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.boot();                                    // resources, texts and the saved tables there
        Game.freeze(true);
    }

    @AfterClass
    public static void thaw() throws Exception {
        Game.freeze(false);
    }

    /** openPak: sizes from consecutive offsets; the stream at the entry, on a first and a later open. */
    @Test
    public void pakEntries() throws Exception {
        byte[] raw = Files.readAllBytes(Paths.get("target/classes/TEXT.pak"));
        int head = 2 + 4 * u16(raw, 0), from = u32(raw, 6), to = u32(raw, 10);
        for (int open = 0; open < 2; open++) {
            if (open == 0) {
                Game.set("currentPak", null);           // the offset table is read, not skipped
            }
            Game.call(null, "openPak", "/TEXT.pak", 1);
            assertEquals(to - from, Game.at("entrySizes", 1));
            byte[] got = new byte[16];
            ((InputStream) Game.get("dataStream")).read(got);
            Game.call(null, "closeInput");
            assertArrayEquals(Arrays.copyOfRange(raw, head + from, head + from + 16), got);
        }
    }

    /** loadImage: one entry with palettes 0 and 1: the same shape in other colours. */
    @Test
    public void imagePalettes() throws Exception {
        int[][] px = new int[2][];
        for (int p = 0; p < 2; p++) {
            assertEquals(1, Game.call(null, "loadImage", "/SPRITE2.pak", 40, 33, p, 0)); // fighter 0's sheet
            Image im = (Image) Array.get(Game.get("images"), 40);
            px[p] = new int[im.getWidth() * im.getHeight()];
            im.getRGB(px[p], 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        }
        Array.set(Game.get("images"), 40, null);
        assertFalse(Arrays.equals(px[0], px[1]));
        for (int k = 0; k < px[0].length; k++) {
            assertEquals(px[0][k] >>> 24, px[1][k] >>> 24);
        }
    }

    /** A bank: sprite 0 a 20 x 40 body box, 1 a 10 x 10 attack box (level 2); set 0 the body, set 1 both;
     *  anim 0: set 0 for 4, set 1 for 2, a jump to frame 0; anim 1: set 0 for 2, set 1 for 2. */
    static Object bank() throws Throwable {
        Object d = Game.make("AnimData");
        Game.set(d, "spriteData", new byte[] {2, 0, 0, 20, 40, 0, 3, 0x0F, 0x0F, 10, 10, 0});
        Game.set(d, "partData", new byte[] {0, 0, 0, -40, 0, 0, 0, -40, 1, 0, 10, -30});
        Game.set(d, "partSetOffsets", new short[] {0, 1, 3});
        Game.set(d, "frameData", new byte[] {0, 0, 4, 0, 0, 1, 0, 2, 0, 0, (byte) 0xFF, 0x1F, 0, 0, 0,
                0, 0, 2, 0, 0, 1, 0, 2, 0, 0});
        Game.set(d, "animOffsets", new short[] {0, 3, 5});
        Game.set(d, "animCount", (short) 2);
        return d;
    }

    static Object player(Object data, int anim) throws Throwable {
        Object p = Game.make("AnimPlayer");
        Game.set(p, "data", data);
        Game.call(p, "setAnim", anim);
        return p;
    }

    /** drawFrame: a frame of duration d changes on draw d/2 + 1; the jump frame; finished at the end. */
    @Test
    public void frameTiming() throws Throwable {
        Object p = player(bank(), 0);
        int[] seen = new int[8];
        for (int k = 0; k < seen.length; k++) {
            Game.call(p, "drawFrame", 0, 168, false);
            seen[k] = Game.i(p, "frameIndex");
        }
        assertArrayEquals(new int[] {0, 0, 1, 1, 0, 0, 0, 1}, seen);
        assertEquals(false, Game.get(p, "finished"));
        Game.call(p, "setAnim", 1);
        for (int k = 0; k < 4; k++) {
            assertEquals(false, Game.get(p, "finished"));
            Game.call(p, "drawFrame", 0, 168, false);
        }
        assertEquals(true, Game.get(p, "finished"));
        assertEquals(4, Game.i(p, "frameIndex"));       // holds its last frame
    }

    /** drawFrame collects a frame's boxes, mirrored about the position when facing left. */
    @Test
    public void boxes() throws Throwable {
        Object p = player(bank(), 0);
        for (boolean right : new boolean[] {true, false}) {
            Game.set(p, "facingRight", right);
            Game.call(p, "offsetFrame", 1);
            Game.call(p, "drawFrame", 100, 168, false);
            assertEquals(1, Game.i(p, "bodyBoxCount"));
            assertEquals(1, Game.i(p, "attackBoxCount"));
            int s = right ? 1 : -1;
            assertEquals(100 + 10 * s, Array.getInt(Game.get(p, "bodyCenterX"), 0));
            assertEquals(148, Array.getInt(Game.get(p, "bodyCenterY"), 0));
            assertEquals(100 + 15 * s, Array.getInt(Game.get(p, "attackCenterX"), 0));
            assertEquals(143, Array.getInt(Game.get(p, "attackCenterY"), 0));
            assertEquals(2, Array.getInt(Game.get(p, "attackStyle"), 0));
        }
    }

    /** Fighter 1 (a, its body 100..120) and its opponent, fighter 0 (b), with the bank's anim 0. */
    static Object[] pair() throws Throwable {
        Object data = bank();
        Object a = Game.make("Actor"), b = Game.make("Actor");
        Game.set(a, "opponent", b);
        Game.set(b, "opponent", a);
        Game.set(a, "playerIndex", 1);
        Game.set(b, "attackDamage", new byte[] {7, 8, 9, 10});
        Game.set(a, "posY", 168);
        Game.set(a, "health", 100);
        Object as = Game.get(a, "sprite"), bs = Game.get(b, "sprite");
        Game.set(as, "data", data);
        Game.call(a, "setAction", 1);
        Game.set(as, "facingRight", false);
        Game.call(as, "drawFrame", 120, 168, false);    // body 100..120
        Game.set(bs, "data", data);
        Game.call(bs, "setAnim", 0);
        return new Object[] {a, b};
    }

    /** Actor.checkHit: 0 apart, > 0 on contact, damage from the attacker's attackDamage once, -1 guarding. */
    @Test
    public void checkHit() throws Throwable {
        Object[] ab = pair();
        Object a = ab[0], b = ab[1], bs = Game.get(b, "sprite");
        Game.call(bs, "offsetFrame", 1);
        Game.call(bs, "drawFrame", 30, 168, false);     // attack 40..50: apart
        assertEquals(0, Game.call(a, "checkHit", bs, true, true));
        Game.call(bs, "offsetFrame", 1);
        Game.call(bs, "drawFrame", 100, 168, false);    // attack 110..120
        assertEquals(2, Game.call(a, "checkHit", bs, false, true));
        assertEquals(100, Game.i(a, "health"));
        assertEquals(2, Game.call(a, "checkHit", bs, true, true));
        assertEquals(92, Game.i(a, "health"));          // attackDamage[1] for level 2
        assertEquals(9, Game.i(a, "currentAction"));    // hit reaction
        Game.call(a, "checkHit", bs, true, true);
        assertEquals(92, Game.i(a, "health"));          // an attack lands once
        Game.set(b, "stateFlags", 0);                   // a new attack
        Game.call(a, "setAction", 1);
        Game.set(a, "hitStun", -1);
        Game.set(a, "keyInput", new int[] {0x8, 0});    // holding back (right, facing left)
        assertEquals(-1, Game.call(a, "checkHit", bs, true, true));
        assertEquals(92, Game.i(a, "health"));
        assertEquals(2, Game.i(a, "hitState"));
    }

    /** A combo: "N hits" from its second hit on, then "Damage N %" when its time runs out. */
    @Test
    public void comboMessages() throws Throwable {
        Object[] ab = pair(), fighters = (Object[]) Game.get("fighters");
        Object a = ab[0], b = ab[1], bs = Game.get(b, "sprite"), f0 = fighters[0];
        Game.call(bs, "offsetFrame", 1);
        Game.call(bs, "drawFrame", 100, 168, false);    // attack 110..120
        fighters[0] = b;                                // showMessage reads the attacker there
        Game.set("screenState", (byte) 30);             // messages show in a fight only
        Game.set("message", null);
        try {
            Game.call(a, "checkHit", bs, true, true);
            assertEquals(null, Game.get("message"));
            Game.set(b, "stateFlags", 0);               // a second attack
            Game.call(a, "checkHit", bs, true, true);
            assertEquals("2 hits", Game.get("message"));
            for (int k = 0; k < 12; k++) {
                Game.call(b, "stepFrame");
            }
            assertEquals("Damage 16 %", Game.get("message"));
            assertEquals(0, Game.i(b, "hitCount"));
        } finally {
            fighters[0] = f0;
            Game.set("screenState", (byte) 6);
        }
    }

    /** saveRecord's byte layout of slot 2, and loadRecord reading it back. */
    @Test
    public void saveRecord() throws Exception {
        Game.set("randomOpponents", new int[] {1, 2, 3, 4});
        Game.set("stage", 5);
        Game.set("fighterIds", new int[] {2, 3});
        Game.set("fighterPalettes", new int[] {1, 0});
        Game.set("playTime", 0x01020304);
        Game.set("winCount", 7);
        ((int[]) Game.get("scores"))[0] = 0x12345;
        Game.set("roundsWon", new byte[] {1, 0});
        Game.set(Game.fighter(0), "power", 50);
        Game.set(Game.fighter(1), "power", 25);
        Game.call(null, "saveRecord", true, 2);
        RecordStore rs = RecordStore.openRecordStore("ROK", false);
        byte[] r = rs.getRecord(2);
        rs.closeRecordStore();
        assertArrayEquals(new byte[] {1, 1, 2, 3, 4, 5, 2, 1, 3, 0}, Arrays.copyOf(r, 10));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 7, 0, 1, 0x23, 0x45}, Arrays.copyOfRange(r, 16, 25));
        assertArrayEquals(new byte[] {1, 0, 50, 25}, Arrays.copyOfRange(r, 26, 30));
        Game.set("stage", 0);
        Game.set("playTime", 0);
        ((int[]) Game.get("scores"))[0] = 0;
        Game.set(Game.fighter(0), "power", 0);
        assertEquals(true, Game.call(null, "loadRecord", true, 2));
        assertEquals(5, Game.i("stage"));
        assertEquals(3, Game.at("fighterIds", 1));
        assertEquals(0x01020304, Game.i("playTime"));
        assertEquals(0x12345, Game.at("scores", 0));
        assertEquals(50, Game.i(Game.fighter(0), "power"));
        Game.set("screenState", (byte) 6);              // loadRecord heads for the fight (18)
    }

    /** findScoreIndex / findWinsIndex: the row a new entry goes in; ties go above, not at the end. */
    @Test
    public void tableIndex() throws Exception {
        int[] scores = (int[]) Game.get("highScores");
        char[] times = (char[]) Game.get("survivalWins");
        for (int k = 0; k < 10; k++) {
            scores[k] = 1000 - 100 * k;
            times[k] = (char) (10 - k);
        }
        int[][] cases = {{5000, 0}, {950, 1}, {900, 1}, {100, -1}, {50, -1}, {0, -1}};
        for (int[] c : cases) {
            assertEquals(c[1] >= 0, Game.call(null, "findScoreIndex", c[0]));
            if (c[1] >= 0) {
                assertEquals(c[1], Game.i("newRecordRow"));
            }
        }
        assertEquals(true, Game.call(null, "findWinsIndex", 11));
        assertEquals(0, Game.i("newRecordRow"));
        assertEquals(true, Game.call(null, "findWinsIndex", 5));
        assertEquals(5, Game.i("newRecordRow"));
        assertEquals(false, Game.call(null, "findWinsIndex", 1));
        assertEquals(false, Game.call(null, "findWinsIndex", 0));
    }

    /** wrapText: lines within the width, the words kept in order, at most the lines that fit the height. */
    @Test
    public void wrapText() throws Exception {
        String text = "one two three four five six seven eight nine ten";
        Game.call(null, "wrapText", text.getBytes(), 1, 60, 1000);
        String[] lines = new String((byte[]) Game.get("wrappedText"), 0, Game.i("wrappedTextLength")).split("\n");
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertEquals(line.trim(), line);
            assertTrue(line, (Integer) Game.call(null, "measureText", line.getBytes(), 1) <= 60);
        }
        assertEquals(text, String.join(" ", lines));
        int lineHeight = Array.getShort(((Object[]) Game.get("fontMetrics"))[1], 1);
        Game.call(null, "wrapText", text.getBytes(), 1, 60, 2 * lineHeight);
        assertEquals(2, new String((byte[]) Game.get("wrappedText"), 0, Game.i("wrappedTextLength")).split("\n").length);
    }

    static int u16(byte[] b, int at) {
        return b[at] & 255 | (b[at + 1] & 255) << 8;
    }

    static int u32(byte[] b, int at) {
        return u16(b, at) | u16(b, at + 2) << 16;
    }
}
