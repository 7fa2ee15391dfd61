import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, menus, options across a restart and exit: in this order (the last ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /** Loading, the sound question (no), the title, the main menu. */
    @Test
    public void t1Start() throws Exception {
        Game.waitFor(1, 20000);
        assertEquals(212, ((byte[][]) Game.get("gameTexts")).length);
        Game.key(Game.DOWN);
        assertEquals(1, Game.i("menuIndex"));
        Game.key(Game.FIRE);
        Game.waitFor(65);
        assertEquals(false, Game.get("musicOn"));
        assertEquals(false, Game.get("soundEffectsOn"));
        Game.frames(2);
        assertTrue(colours(Game.screen()) > 2);         // the title is drawn
        Game.key(Game.FIRE);
        Game.menuReady();
        assertEquals(1, Game.i("menuCursor") + Game.i("cursorOffset"));
    }

    /** The records' pages and the help pages, paging and back. */
    @Test
    public void t2Pages() throws Exception {
        Game.home();
        Game.pick(7);
        Game.waitFor(14);
        for (int page = 1; page <= 3; page++) {
            Game.key(Game.SOFT_R);
            assertEquals(page, Game.i("recordsPage"));
        }
        Game.key(Game.SOFT_R);
        assertEquals(3, Game.i("recordsPage"));         // the last page
        Game.key(Game.SOFT_L);
        Game.menuReady();
        Game.pick(8);
        Game.waitFor(16);
        Game.frames(2);
        int[] first = pixels();
        Game.key(Game.RIGHT);
        assertEquals(1, Game.i("helpPage"));
        Game.frames(2);
        assertFalse(Arrays.equals(first, pixels()));    // another page's text
        Game.key(Game.SOFT_R);
        assertEquals(2, Game.i("helpPage"));
        Game.key(Game.LEFT, Game.LEFT);
        assertEquals(0, Game.i("helpPage"));
        Game.key(Game.LEFT);                            // left on the first page: back
        Game.menuReady();
    }

    /** Options changed and saved are found again by the next start of the MIDlet. */
    @Test
    public void t3Options() throws Exception {
        Game.home();
        Game.pick(6);
        Game.waitFor(13);
        Game.key(Game.LEFT);                            // time limit: 60 -> 45 s
        Game.key(Game.DOWN, Game.RIGHT);                // rounds: 2 -> 3
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE); // autosave off
        assertEquals(1, Game.i("timeLimitOption"));
        assertEquals(2, Game.i("roundsOption"));
        assertEquals(false, Game.get("tutorialEnabled"));
        Game.key(Game.SOFT_R);                          // save
        Game.menuReady();
        RecordStore rs = RecordStore.openRecordStore("ROK", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(1, saved[1]);
        assertEquals(2, saved[2]);
        assertEquals(0, saved[5]);
        Game.restart();
        assertEquals(3, Game.i("timeLimitOption"));     // the new MIDlet's own statics: defaults
        Game.boot();
        assertEquals(1, Game.i("timeLimitOption"));
        assertEquals(2, Game.i("roundsOption"));
        assertEquals(false, Game.get("tutorialEnabled"));
    }

    /** Exit in the main menu, yes: the game loop ends and the MIDlet is destroyed. */
    @Test
    public void t4Exit() throws Exception {
        Game.home();
        Game.pick(9);
        Game.waitFor(50);
        assertEquals(1, Game.i("yesNoCursor"));         // "no" first
        Game.key(Game.UP);
        Game.press(Game.FIRE);                          // yes: no release, the MIDlet is gone by then
        Game.until(() -> Game.state() == -1, 3000, "the end of the game loop");
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Game.until(() -> {
            try {
                return destroyed.getBoolean(Game.midlet);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 3000, "the MIDlet destroyed");
    }

    static int[] pixels() {
        BufferedImage im = Game.screen();
        return im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
    }

    static long colours(BufferedImage im) {
        return Arrays.stream(im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth())).distinct().count();
    }
}
