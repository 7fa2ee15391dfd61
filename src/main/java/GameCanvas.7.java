import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static InputStream inputStream;
    public static short[][] fontMetrics;
    public static byte[][] imageData;
    public static int[][] frameTable = null;
    public static Graphics graphics = null;
    public long startTime = 0L;
    public static Object lock = null;
    public static int dirtyFlags = 0;
    public static int messageSlot = 0;
    public static String message;
    public static int level = 0;
    public static AnimData[] animators = new AnimData[2];
    public static AnimPlayer boxesRight = new AnimPlayer();
    public static AnimPlayer boxesMain = new AnimPlayer();
    public static Actor[] fighters = new Actor[2];
    public static boolean bonusRound = false;
    public static int comboTimer1;
    public static int lastItem = -1;
    public static boolean autoFight = false;
    public static int comboState = -1;
    public static boolean isStarted = false;
    public static boolean alternateLayout = false;
    public static boolean[] achieved = new boolean[9];
    public static boolean canMove = false;
    public static String[] highScoreNames = new String[10];
    public static int[] highScores = new int[10];
    public static byte[] digits = new byte[10];
    public static String[] bestTimeNames = new String[10];
    public static char[] bestTimeSeconds = new char[10];
    public static byte[] bestTimeRanks = new byte[10];
    public static int bestTime = 0;
    public static int hours = 0;
    public static int creditPage = 0;
    public static int continueCount = 0;
    public static int cursorPos = 0;
    public static int backgroundX = 0;
    // Shared loop counters for the table routines
    public int row;
    public int col;
    public static byte[] buf = new byte[6];

    // Marks the current tutorial step as achieved when the expected input happens
    public static final void onInput(int keyCode, int keyState, int buttonState, boolean doubleTap, Actor hitActor) {
        if (!autoFight) return;
        // Only the low three bits of keyCode select the action.
        int action = keyCode & 0x7;
        clearFlags();
        if (isStarted) {
            if (buttonState != 0) return;
            if (lastItem != -1) return;
            // comboState is the current tutorial step. Each step is met only by its own input and
            // fighter state.
            if (action == 1
                    && comboState == 0
                    && fighters[0].currentAction == fighters[0].actions[19]) {
                achieved[0] = true;
                return;
            }
            if (action == 2
                    && comboState == 1
                    && fighters[0].currentAction == fighters[0].actions[20]) {
                achieved[1] = true;
                return;
            }
            if (comboState == 2 && fighters[0].velocity[1] == 0x20000) {
                achieved[2] = true;
                return;
            }
            if (comboState == 3) {
                if (action == 4) {
                    achieved[3] = true;
                    return;
                }
                // Any other input during step 3 puts fighter 0's health back to 50, so the step
                // can be retried.
                fighters[0].health = 50;
                return;
            }
            if (comboState == 4) {
                if (doubleTap) {
                    achieved[4] = true;
                    return;
                }
                // Refills health and sets bit 4 of dirtyFlags while waiting for the double tap.
                fighters[0].health = 100;
                dirtyFlags |= 4;
                return;
            }
        } else if (alternateLayout) {
            if (buttonState == 1 && comboState == 0) {
                achieved[5] = true;
                return;
            }
            if (hitActor == fighters[0] && comboState == 1) {
                achieved[6] = true;
                return;
            }
            if (hitActor == fighters[0] && comboState == 2) {
                achieved[7] = true;
                return;
            }
            // This step completes once fighter 1 is at or below 50 health, whatever the input.
            if (!(fighters[1].health > 50) && comboState == 3)
                achieved[8] = true;
        }
    }

    public static final void advance() {
        if (isStarted) return;
        if (!alternateLayout) return;
        if (comboState == 1) {
            fighters[0].moveX = 0;
            fighters[0].moveY = 0;
            fighters[0].speedX = 0;
            fighters[0].speedY = 0;
            fighters[0].knockbackX = 0;
            fighters[0].knockbackY = 0;
            fighters[0].actionTimer = 0;
            fighters[0].hitTimer = 0;
            fighters[0].comboCount = 0;
            // Places fighter 1 at 156 pixels right of backgroundX, after fighter 0's motion and
            // timers are cleared.
            fighters[1].posX = backgroundX + 168 - 12;
            canMove = true;
            return;
        }
        // Checks every call, so step 3 can complete from fighter 1's health alone.
        if (comboState == 3)
            onInput(0, fighters[1].health, 0, false, null);
    }

    public final void drawSlots(int leftSlot, int rightSlot) {
        graphics.setClip(0, 0, 208, 208);
        boxesRight.setAnim(1);
        if (leftSlot != -1) {
            boxesRight.facingRight = true;
            boxesRight.drawFrame(89, 208, false);
            // Sets the text baseline 5 pixels above the bottom edge, using font 1's height.
            drawText(imageData[leftSlot], 1, 4, 208 - fontMetrics[1][1] - 5, 20);
        }
        if (rightSlot != -1) {
            boxesRight.facingRight = false;
            boxesRight.drawFrame(119, 208, false);
            // Puts facing back to right so later draws are not mirrored.
            boxesRight.facingRight = true;
            drawText(imageData[rightSlot], 1, 203, 208 - fontMetrics[1][1] - 5, 24);
        }
    }

    public final void drawBorders(boolean doLeft, boolean doRight) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 208, 25, 0);
        graphics.fillRect(183, 208, 25, 0);
        boxesRight.setAnim(18);
        boxesRight.facingRight = true;
        if (doLeft) {
            graphics.fillRect(0, 208, 25, 0);
            boxesRight.drawFrame(8, 196, false);
        }
        if (doRight) {
            graphics.fillRect(183, 208, 25, 0);
            boxesRight.offsetFrame(1);
            boxesRight.drawFrame(188, 196, false);
        }
    }

    /**
     * Left-pads to six digits: 42 becomes "000042". Values of 100000 or more are returned as they
     * are.
     */
    public final String padNumber(int num) {
        if (num < 10) return "00000" + num;
        if (num < 100) return "0000" + num;
        if (num < 1000) return "000" + num;
        if (num < 10000) return "00" + num;
        if (num < 100000) return "0" + num;
        return "" + num;
    }

    // Builds the score and time tables from the stored text entries
    public final void parseTable() {
        for (row = 0; row < 10; row++) {
            // Entries 131-140 hold the score text, 121-130 the names and 141-150 a single rank
            // digit, one per table row.
            GameCanvas.buf = imageData[131 + row];
            highScoreNames[row] = new String(imageData[121 + row]);
            int place = 100000;
            for (col = 0; col < 6; col++) {
                // Six ASCII digits per entry, most significant first: "001250" gives 0*100000 +
                // ... + 5*10 + 0 = 1250.
                highScores[row] += place * (GameCanvas.buf[col] - 0x30);
                place /= 10;
            }
            digits[row] = (byte) (imageData[141 + row][0] - 0x30);
            bestTimeNames[row] = new String(highScoreNames[row]);
            bestTimeRanks[row] = digits[row];
            // Seeds best times 10 down to 1, so row 0 holds the largest value and the table stays
            // in descending order.
            bestTimeSeconds[row] = (char) (10 - row);
        }
        // Drops the last entry reference before collecting.
        GameCanvas.buf = null;
        System.gc();
    }

    /**
     * Splits bestTime in seconds: 3725 gives hours 1, creditPage 2, continueCount 5.
     */
    public final void splitTime() {
        int raw = bestTime;
        hours = bestTime / 3600;
        raw -= 3600 * hours;
        creditPage = raw / 60;
        raw -= 60 * creditPage;
        continueCount = raw;
    }

    public final String twoDigits(int num) {
        return "" + (num < 10 ? "0" : "") + num;
    }

    /**
     * Expects bestTimeSeconds in descending order. Returns the first row whose stored time is
     * lower, or an equal row other than the last. A zero time never ranks.
     */
    public final boolean findRankIndex(int time) {
        cursorPos = 0;
        if (time == 0) return false;
        for (row = 0; row < 10; row++) {
            if (time > bestTimeSeconds[row]) {
                cursorPos = row;
                return true;
            }
            if (time == bestTimeSeconds[row] && row < 9) {
                cursorPos = row++;
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as findRankIndex, applied to highScores. A zero score never ranks.
     */
    public final boolean findScoreIndex(int score) {
        cursorPos = 0;
        if (score == 0) return false;
        for (row = 0; row < 10; row++) {
            if (score > highScores[row]) {
                cursorPos = row;
                return true;
            }
            if (score == highScores[row] && row < 9) {
                cursorPos = row++;
                return true;
            }
        }
        return false;
    }

}
