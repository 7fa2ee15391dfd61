import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
        Game.boot();
    }

    /**
     * Beat every fighter: the opponent picked by hand and pictured on the versus screen, a won
     * match marks him beaten, and the next opponent select passes him by.
     */
    @Test
    public void challenge() throws Exception {
        Game.home();
        Game.pick(2);
        Game.waitFor(9, 10000);
        Game.set("roundsOption", 0);                    // one round a match (the rounds option): shorter
        Game.key(Game.FIRE);
        Game.waitFor(10);
        Game.frames(2);
        int opponent = Game.i("menuCursor");            // where the cursor starts: not the random slot 7
        assertEquals(4, opponent);                      // Dax
        Game.key(Game.FIRE);
        Game.until(() -> Game.state() >= 21 && Game.state() <= 27, 10000, "the versus screen");
        Game.freeze(true);
        int[] picture = Game.screen().getRGB(132, 109, 72, 64, null, 0, 72); // bottom right: the opponent's
        Game.freeze(false);
        assertTrue(Arrays.stream(picture).anyMatch(c -> (c & 0xFFFFFF) == 0xA0E040)); // in Dax's second colour
        Game.roundStart();
        assertEquals(opponent, Game.at("fighterIds", 1));
        Game.set(Game.fighter(1), "health", 1);         // shortens the round: one hit knocks out
        Game.punchOut();
        Game.roundEnd();
        Game.waitFor(45, 100);
        Game.key('5', '5');
        Game.waitFor(9, 15000);                         // pick the next one
        assertEquals(1 << opponent, Game.i("beatenFighters"));
        Game.key(Game.FIRE);
        Game.waitFor(10);
        Game.frames(2);
        assertNotEquals(opponent, Game.i("menuCursor"));
        for (int k : new int[] {Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT, Game.LEFT, Game.LEFT}) {
            Game.key(k);
            assertNotEquals(opponent, Game.i("menuCursor"));
        }
    }

    /** Survival: one round a stage, the health left carries over (plus a bonus). */
    @Test
    public void survival() throws Exception {
        Game.home();
        Game.pick(3);
        Game.waitFor(7);
        Game.key(Game.FIRE);
        Game.waitFor(9);
        Game.key(Game.FIRE);
        Game.roundStart();
        Game.set(Game.fighter(0), "health", 30);        // stands for the damage of a fight: shorter
        Game.set(Game.fighter(1), "health", 1);         // shortens the round: one hit knocks out
        Game.punchOut();
        Game.roundEnd();
        int left = Game.i("survivalHealth");
        assertTrue(left > 0 && left <= 30);
        Game.key('5', '5');
        Game.waitFor(29, 20000);
        assertEquals(1, Game.i("stage"));
        assertEquals(left + 50, Game.i(Game.fighter(0), "health"));
    }

    /** Training: its menu picks what the dummy does, then the dummy does it. */
    @Test
    public void training() throws Exception {
        Game.home();
        Game.pick(4);
        Game.waitFor(9);
        Game.key(Game.FIRE);
        Game.waitFor(10);
        Game.key(Game.FIRE);
        Game.roundStart();
        Game.waitFor(3, 2000);                          // the training menu opens first
        Game.key(Game.DOWN, Game.RIGHT, Game.RIGHT);    // "Attack"
        assertEquals(2, Game.at("menuSelection", 0));
        Game.key(Game.DOWN, Game.RIGHT, Game.RIGHT);    // "Ball"
        assertEquals(2, Game.at("menuSelection", 1));
        Game.key(Game.UP, Game.UP, Game.FIRE);          // back to the training
        Game.roundStart();
        Game.waitFor(30, 1000);
        Object dummy = Game.fighter(1);
        Game.until(() -> Game.i(dummy, "boxSlot") >= 0, 5000, "the dummy's ball");
    }

    /** The tutorial: a lesson done by its move leads to the next; the skip key leaves. */
    @Test
    public void tutorial() throws Exception {
        Game.home();
        Game.pick(5);
        Game.waitFor(46, 20000);
        Game.set("screenTimer", 19);                    // shortens the lesson's intro
        Game.frames(2);
        assertEquals(0, Game.i("lessonIndex"));
        Game.key(Game.FIRE);                            // lesson 0: a punch
        Game.until(() -> Game.i("lessonIndex") == 1, 8000, "lesson 1");
        Game.until(() -> Game.i("screenTimer") < 20, 3000, "lesson 1 shown");
        Game.key(Game.SOFT_L);
        Game.menuReady();
    }

    /** Bonus round 1 (opponent 7): boxes flying at the player, hits counted, results. */
    @Test
    public void bonusBoxes() throws Exception {
        bonus(2, 38, 39);
    }

    /** Bonus round 2 (opponent 8): boxes rolling in, hits counted, results. */
    @Test
    public void bonusRolling() throws Exception {
        bonus(5, 41, 42);
    }

    static void bonus(int stage, int round, int results) throws Exception {
        Game.arcade(0);
        Game.set("stage", stage);                       // the arcade's stage order reaches it: shorter
        Game.key(Game.FIRE);
        Game.waitFor(round, 20000);
        assertEquals(true, Game.get("bonusRound"));
        Game.set("screenTimer", 1);                     // shortens the intro
        Game.until(() -> Game.i("boxesSpawned") > 0, 3000, "a box");
        Game.mash(round == 38 ? Game.FIRE : '3', () -> Game.i("boxesHit") > 0, 20000); // punch / kick
        Game.set("timeLeft", 1);                        // shortens the round to its last second
        Game.waitFor(results, 3000);
        assertEquals(Game.i("boxesHit"), Game.at("resultValues", 0));
        Game.key('5', '5');
        Game.until(() -> Game.i("stage") == stage + 1, 10000, "the next stage");
    }
}
