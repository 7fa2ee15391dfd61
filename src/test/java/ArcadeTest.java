import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArcadeTest {

    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
        Game.boot();
    }

    /** Difficulty, fighter, opponent, tutorial skipped, a KO, the CPU hitting back, a time-out, next stage. */
    @Test
    public void arcadeStage() throws Exception {
        int last = Game.i("difficulty");
        Game.arcade(1);                                 // the next difficulty
        assertEquals((last + 1) % 3, Game.i("difficulty"));
        Game.key(Game.RIGHT, Game.FIRE);                // fighter 1
        Game.skipTutorial();
        Game.roundStart();
        assertEquals(1, Game.at("fighterIds", 0));
        int opponent = Game.at("fighterIds", 1);
        assertTrue(opponent != 1 && opponent < 5);
        Object f1 = Game.fighter(1);
        Game.set(f1, "health", 1);                      // shortens the round: one hit knocks out
        Game.punchOut();
        assertEquals(2, Game.i(f1, "outcome"));         // knocked out
        Game.roundEnd();
        Game.waitFor(45, 100);
        assertEquals(1, ((byte[]) Game.get("roundsWon"))[0]);
        int score = Game.at("scores", 0);
        Game.key('5');                                  // skip the counting
        Game.until(() -> Game.i("menuCursor") == 5, 5000, "rank shown");
        assertTrue(Game.at("scores", 0) > score);
        Game.key('5');
        Game.roundStart();                              // round 2
        Object f0 = Game.fighter(0);
        Game.until(() -> Game.i(f0, "health") < 100, 15000, "the CPU's attack");
        Game.set(f1, "health", 50);                     // behind on health when time runs out
        Game.set("timeLeft", 1);                        // shortens the round to its last second
        Game.waitFor(32, 5000);
        assertEquals(3, Game.i(f1, "outcome"));         // lost on time
        Game.roundEnd();
        Game.waitFor(45, 100);
        Game.key('5', '5');
        Game.until(() -> Game.i("stage") == 1, 10000, "next stage");
        assertEquals(0, ((byte[]) Game.get("roundsWon"))[0]);
    }

    /** A lost match, continue refused, game over, a new record named, the records. */
    @Test
    public void lostMatch() throws Exception {
        Game.arcade(0);
        Game.set("roundsOption", 0);                    // one round a match (the rounds option): shorter
        Game.key(Game.FIRE);
        Game.skipTutorial();
        Game.roundStart();
        Game.set(Game.fighter(0), "health", 50);        // behind on health when time runs out
        Game.set("timeLeft", 1);                        // shortens the round to its last second
        Game.roundEnd();
        Game.waitFor(35, 10000);                        // continue?
        Game.set("roundsOption", 1);                    // back to the saved option
        assertEquals(1, Game.i("continuesLeft"));       // one credit used of 2
        Game.key(Game.DOWN, Game.FIRE);                 // no
        Game.waitFor(36, 10000);
        int score = Game.at("highScores", 9) + 1;       // just beats the last record
        ((int[]) Game.get("scores"))[0] = score;        // stands for points of won rounds: shorter
        Game.key(Game.FIRE);
        Game.waitFor(52);
        assertEquals(9, Game.i("newRecordRow"));
        String name = (String) Game.get("enteredName");
        Game.key(Game.DOWN);                            // the first letter's next
        assertNotEquals(name, Game.get("enteredName"));
        name = ((String) Game.get("enteredName")).replace('_', ' ');
        Game.key(Game.SOFT_R);
        Game.waitFor(14);
        assertEquals(score, Game.at("highScores", 9));
        assertTrue(((String[]) Game.get("highScoreNames"))[9].startsWith(name));
    }

    /** The pause menu: resume, the effects and music switches, exit and quit. */
    @Test
    public void pauseMenu() throws Exception {
        Game.arcade(0);
        Game.key(Game.FIRE);
        Game.skipTutorial();
        Game.roundStart();
        Game.key(Game.SOFT_R);
        Game.waitFor(2);
        boolean fx = (Boolean) Game.get("soundEffectsOn");
        Game.key(Game.DOWN, Game.FIRE);                 // effects
        assertNotEquals(fx, Game.get("soundEffectsOn"));
        Game.key(Game.DOWN, Game.RIGHT);                // music
        assertEquals(true, Game.get("musicOn"));
        Game.key(Game.RIGHT, Game.UP, Game.FIRE);       // both back (no sound in the tests)
        assertEquals(false, Game.get("musicOn"));
        assertEquals(fx, Game.get("soundEffectsOn"));
        Game.key(Game.UP, Game.FIRE);                   // resume
        Game.waitFor(30, 1000);
        Game.key(Game.SOFT_R);
        Game.waitFor(2);
        Game.key(Game.UP, Game.FIRE);                   // exit
        Game.waitFor(50);
        Game.key(Game.SOFT_L);                          // not now
        Game.waitFor(2);
        Game.key(Game.UP, Game.FIRE);                   // quit to the main menu
        Game.waitFor(64);
        Game.key(Game.UP, Game.FIRE);                   // yes
        Game.menuReady();
    }

    /** A saved arcade game: new game's warning, then resumed with its fighters. */
    @Test
    public void resumeSaved() throws Exception {
        Game.arcade(0);
        Game.key(Game.RIGHT, Game.RIGHT, Game.FIRE);    // fighter 2; the game is saved on the way
        Game.waitFor(46, 20000);
        int opponent = Game.at("fighterIds", 1);
        Game.home();
        Game.pick(1);
        Game.waitFor(58);
        Game.key(Game.UP, Game.FIRE);                   // new game
        Game.waitFor(59);
        Game.key(Game.SOFT_L);                          // back
        Game.waitFor(58);
        Game.key(Game.DOWN, Game.FIRE);                 // continue
        Game.until(() -> Game.state() == 46 || Game.state() == 29, 20000, "the saved fight");
        assertEquals(2, Game.at("fighterIds", 0));
        assertEquals(opponent, Game.at("fighterIds", 1));
        Game.home();
        Game.pick(1);
        Game.waitFor(58);
        Game.key(Game.UP, Game.FIRE);
        Game.waitFor(59);
        Game.key(Game.SOFT_R);                          // yes: a new game
        Game.waitFor(7);
        RecordStore rs = RecordStore.openRecordStore("ROK", false);
        assertEquals(0, rs.getRecord(2)[0]);            // the save is marked over
        rs.closeRecordStore();
    }
}
