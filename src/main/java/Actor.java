/**
 * One fighter: position, health, gauge and the action it plays through sprite. It is also the
 * owner or the target of GameCanvas's boxes. Actions are numbered as the animations of the
 * fighter banks (through scripts when they are loaded); actionIds maps a logical action to its
 * number: 0 intro, 1 stance, 2/3 walk forward/back, 4 crouch, 5 fall, 6 get up, 7 jump, 8 guard,
 * 9 hit, 10 win, 11 lose, 12 dash, 13 throw, 14 thrown ball, 16 carried, 17 heavy, 18 super,
 * 19 punch and 20 kick.
 */
public final class Actor {

    // Key masks of setController: 0 the whole keypad, 1 and 2 the two halves of one keypad, 3
    // none. The soft keys (pause) are never read here.
    private static final int[] CONTROLS = {0xFFFFF, 0x1FF00, 0xE001F, 0};

    public AnimPlayer sprite = new AnimPlayer();
    public Actor opponent;
    public int playerIndex;            // 0 or 1, the index of GameCanvas.scores
    public boolean isAi;

    // --- Position of the feet; the floor is posY 168 ---
    public int posX, posY;
    public boolean facingRight;

    public int health;                 // 0..100
    public int power;                  // Gauge 0..100, spent by the throw, heavy and super moves
    public int skillLevel;             // Chance in % that the AI guards or attacks on a frame

    // --- Actions ---
    public int currentAction = -1;
    public int[] actionIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    public int queuedAction = -1;      // Queued action, started when the current one ends
    public int hitStun = -1;           // Hit freeze frames left; -1 when free
    public int knockedDown;            // Non-zero while falling, lying or getting up
    public int hitState;               // 2 = a guarded attack to react to
    public int outcome;                // 1 won, 2 knocked out, 3 lost on time or drew
    public int stateFlags;             // 0x20 the current attack landed, 0x10000 a held pose
    public int palette, frameCount;

    // --- Motion and timers ---
    public int moveX, moveY;           // moveX: walking or dashing speed
    public int speedX, speedY;         // Motion in the air; gravity adds 1 to speedY a frame
    public int knockbackX, knockbackY; // knockbackX: push from a hit, slowing by 1 a frame
    public int actionTimer;            // Frames since the action started
    public int hitTimer;               // Frames left for this fighter's combo to go on
    public int comboCount;
    public int[] keyInput = new int[2]; // Keys held, keys pressed this frame

    // --- Boxes ---
    public int boxSlot = -1;           // Slot of this fighter's thrown ball, or -1
    public int boxState, boxIncoming, caughtBox, carryTime;
    public int hitCount, hitPercent;   // Hits and damage of the running combo

    // --- PROFILE: limits[3] is the carry time limit, attackDamage the damage of attack levels 1-4,
    // rangeTable the gaps at which the AI uses each level, profileData[0] the walking speed ---
    public byte[] limits, attackDamage, profileData;
    public byte[][] rangeTable;
    public short[][] scripts;
    public byte[] scriptData;

    private boolean active;
    private int controlMask;
    private int tapTimer;              // Frames left for a second forward tap to make a double tap

    public final void setController(int controller) {
        controlMask = CONTROLS[controller];
    }

    /**
     * true clears the state of the last round; false stops control, and the running action still
     * ends in stepFrame.
     */
    public final void setActive(boolean on) {
        active = on;
        if (on) {
            hitStun = -1;
            queuedAction = -1;
            boxSlot = -1;
            knockedDown = hitState = outcome = stateFlags = 0;
            moveX = moveY = speedX = speedY = knockbackX = knockbackY = 0;
            actionTimer = hitTimer = comboCount = tapTimer = 0;
            boxState = boxIncoming = caughtBox = carryTime = hitCount = hitPercent = 0;
        }
    }

    /**
     * Nothing changes while the same action still plays; set currentAction to -1 to restart it.
     */
    public final void setAction(int action) {
        if (action == currentAction && !sprite.finished) {
            return;
        }
        currentAction = action;
        int anim = scripts != null && action < scripts.length ? scripts[action][0] : action;
        if (anim >= sprite.data.animCount) {
            anim = sprite.data.animCount - 1;
        }
        sprite.setAnim(anim);
        sprite.playsWhileLocked = false;
        actionTimer = 0;
        // A new action may land again; crouch and guard are held until released.
        stateFlags &= ~0x10020;
        if (action == actionIds[4] || action == actionIds[8]) {
            stateFlags |= 0x10000;
        }
    }

    /**
     * The step of a frame in which this fighter is not frozen: timers, reactions, motion, the end
     * of the action and the facing.
     */
    public final void stepFrame() {
        actionTimer++;
        if (hitStun >= 0) {
            hitStun--;
        }
        if (tapTimer > 0) {
            tapTimer--;
        }
        if (hitTimer > 0 && --hitTimer == 0) {
            if (hitCount >= 2) {
                GameCanvas.showMessage(playerIndex, 68);
            }
            hitCount = 0;
            hitPercent = 0;
        }
        if (boxSlot >= 0 && GameCanvas.boxFlags[boxSlot] == 0) {
            boxSlot = -1;
        }
        // A carried fighter is moved by the carrying box only.
        if (currentAction == actionIds[16]) {
            carryTime++;
            return;
        }
        if (hitState == 2 || caughtBox != 0) {
            hitState = 0;
            caughtBox = 0;
            setAction(actionIds[8]);
            actionTimer = 0;
            knockbackX = facingRight ? -2 : 2;
        }
        if (currentAction == actionIds[2] || currentAction == actionIds[3] || currentAction == actionIds[12]) {
            posX += moveX;
        } else {
            moveX = 0;
        }
        if (knockbackX != 0) {
            posX += knockbackX;
            knockbackX -= knockbackX > 0 ? 1 : -1;
        }
        if (posY < 168 || speedY != 0) {
            posX += speedX;
            posY += speedY;
            speedY++;
            if (posY >= 168) {
                posY = 168;
                speedX = 0;
                speedY = 0;
            }
        }
        keepInView();
        if (posY < 168) {
            return;
        }
        if (sprite.finished || currentAction == actionIds[7]
                || (stateFlags & 0x10000) != 0 && (!active || currentAction == actionIds[8] && actionTimer > 6)) {
            if (currentAction == actionIds[5]) {
                // A knocked-out fighter stays down.
                if (health > 0) {
                    setAction(actionIds[6]);
                }
            } else {
                knockedDown = 0;
                if (!active) {
                    setAction(actionIds[outcome == 1 ? 10 : outcome == 0 ? 1 : 11]);
                } else if (queuedAction >= 0) {
                    setAction(queuedAction);
                    queuedAction = -1;
                } else {
                    setAction(actionIds[1]);
                }
            }
        }
        if (knockedDown == 0 && isFree() && opponent.posX != posX) {
            facingRight = opponent.posX > posX;
        }
    }

    /**
     * Draws the fighter and collects its boxes for this frame; changes no state. With debugMode
     * it also outlines the boxes.
     */
    public final void draw() {
        if (sprite.data != null) {
            sprite.facingRight = facingRight;
            sprite.drawFrame(posX, posY, true);
            if (GameCanvas.debugMode) {
                // The frame's body boxes in green and attack boxes in red.
                outline(0x00FF00, sprite.bodyBoxCount, sprite.bodyCenterX, sprite.bodyCenterY, sprite.bodyHalfW, sprite.bodyHalfH);
                outline(0xFF0000, sprite.attackBoxCount, sprite.attackCenterX, sprite.attackCenterY, sprite.attackHalfW, sprite.attackHalfH);
            }
        }
    }

    /**
     * Keeps the fighters from standing in each other and inside the view.
     */
    public final void updatePhysics() {
        int gap = opponent.posX - posX;
        if (gap > -24 && gap < 24) {
            posX += (gap > 0 || gap == 0 && facingRight ? -1 : 1) * ((25 - Math.abs(gap)) / 2);
        }
        keepInView();
    }

    /**
     * Tests the attack boxes of atk against this fighter's body boxes, with the test of
     * GameCanvas.checkOverlap. Returns 0 without contact, -1 when this fighter guards and reflect
     * is set, else the attack's style (at least 1). With damage, a hit takes health, plays the
     * reaction and pays the attacker; an attack of the opponent lands only once.
     */
    public final int checkHit(AnimPlayer atk, boolean damage, boolean reflect) {
        int level = 0;
        for (int i = 0; i < atk.attackBoxCount && level == 0; i++) {
            for (int j = 0; j < sprite.bodyBoxCount; j++) {
                if (Math.abs(atk.attackCenterX[i] - sprite.bodyCenterX[j]) < atk.attackHalfW[i] + sprite.bodyHalfW[j]
                        && Math.abs(atk.attackCenterY[i] - sprite.bodyCenterY[j]) < atk.attackHalfH[i] + sprite.bodyHalfH[j]) {
                    level = atk.attackStyle[i] < 1 ? 1 : atk.attackStyle[i];
                    break;
                }
            }
        }
        if (level == 0 || !damage) {
            return level;
        }
        if (atk == opponent.sprite) {
            if ((opponent.stateFlags & 0x20) != 0) {
                return level;
            }
            opponent.stateFlags |= 0x20;
        }
        if (posY >= 168 && knockedDown == 0 && (currentAction == actionIds[8]
                || !isAi && isFree() && (keyInput[0] & (facingRight ? 0x804 : 0x2008)) != 0)) {
            hitState = 2;
            GameCanvas.onInput(0, 0, 0, false, this);
            GameCanvas.playSoundEffect(5, 1, 100, 0);
            return reflect ? -1 : level;
        }
        // Styles 1-4 (and 33-36) are the attack levels 1-4.
        int damageDone = opponent.attackDamage[(level - 1) & 3];
        health -= damageDone;
        hitStun = 3;
        int away = facingRight ? -1 : 1;
        currentAction = -1;
        if (health <= 0 || ((level - 1) & 3) >= 2 || posY < 168) {
            setAction(actionIds[5]);
            knockedDown = 1;
            speedY = -5;
            speedX = away * 2;
            GameCanvas.startScreenShake(0);
        } else {
            setAction(actionIds[9]);
            knockbackX = away * 3;
        }
        opponent.hitCount++;
        opponent.hitTimer = 12;
        opponent.hitPercent += damageDone;
        if (opponent.hitCount >= 2) {
            GameCanvas.showMessage(opponent.playerIndex, 67);
        }
        GameCanvas.scores[opponent.playerIndex] += 100 * opponent.hitCount;
        GameCanvas.comboPoints[opponent.playerIndex] += 100 * opponent.hitCount;
        opponent.power = opponent.power > 92 ? 100 : opponent.power + 8;
        power = power > 96 ? 100 : power + 4;
        GameCanvas.dirtyFlags |= (playerIndex == 0 ? 1 : 2) | 4 | 8 | 0x100;
        GameCanvas.playSoundEffect(2, 1, 100, 0);
        return level;
    }

    /**
     * Human control. Directions: up jumps, down crouches, forward walks, back walks and guards.
     * FIRE or 5 punches, 3 or # kicks, 0 throws a ball (gauge 25), * or 9 hits hard (gauge 50),
     * and forward tapped twice dashes, or makes the super attack with a full gauge.
     */
    public final void humanStep() {
        keyInput[0] = GameCanvas.heldKeys & controlMask;
        keyInput[1] = keyInput[0] & ~GameCanvas.previousHeldKeys;
        if (!canAct()) {
            return;
        }
        int forward = facingRight ? 0x2008 : 0x804;
        boolean doubleTap = false;
        if ((keyInput[1] & forward) != 0) {
            doubleTap = tapTimer > 0;
            tapTimer = doubleTap ? 0 : 8;
        }
        int code = 0;
        int move = -1;
        if (doubleTap) {
            move = power >= 100 ? 18 : 12;
        } else if ((keyInput[1] & 0x50000) != 0 && power >= 50) {
            move = 17;
            code = 4;
        } else if ((keyInput[1] & 0x20000) != 0 && power >= 25 && boxSlot < 0) {
            move = 13;
            code = 3;
        } else if ((keyInput[1] & 0x80400) != 0) {
            move = 20;
            code = 2;
        } else if ((keyInput[1] & 0x1010) != 0) {
            move = 19;
            code = 1;
        }
        if (!isFree()) {
            // A punch or kick pressed during another move follows it.
            if (code == 1 || code == 2) {
                queuedAction = actionIds[move];
            }
            return;
        }
        if (move >= 0) {
            startMove(move);
            if (playerIndex == 0) {
                GameCanvas.onInput(code, keyInput[0], 0, doubleTap, null);
            }
        } else if ((keyInput[0] & 0x201) != 0) {
            setAction(actionIds[7]);
            speedY = -9;
            speedX = (keyInput[0] & forward) != 0 ? 3 : (keyInput[0] & (0x2008 | 0x804)) != 0 ? -3 : 0;
            if (!facingRight) {
                speedX = -speedX;
            }
        } else if ((keyInput[0] & 0x8002) != 0) {
            setAction(actionIds[4]);
        } else if ((keyInput[0] & (0x2008 | 0x804)) != 0) {
            walk((keyInput[0] & forward) != 0);
        } else if (currentAction != actionIds[0] && currentAction != actionIds[8]) {
            setAction(actionIds[1]);
        }
    }

    /**
     * The AI of a frame: guard an attack or a ball, attack when the gap fits the profile's range
     * of a level, each with the chance skillLevel; throw a ball from afar, else walk in.
     */
    public final void cpuStep() {
        if (!canAct() || !isFree()) {
            return;
        }
        if ((boxIncoming != 0 || opponent.sprite.attackBoxCount > 0) && chance()) {
            setAction(actionIds[8]);
            actionTimer = 0;
            return;
        }
        if (currentAction == actionIds[8]) {
            return;
        }
        int gap = GameCanvas.fighterGap;
        int level = GameCanvas.randomRange(0, 4);
        if (gap >= rangeTable[level][0] && gap <= rangeTable[level][1]) {
            if (chance()) {
                startMove(attackMove(level));
            } else {
                setAction(actionIds[1]);
            }
        } else if (gap > 100 && boxSlot < 0 && power >= 25 && chance()) {
            startMove(13);
        } else if (gap > rangeTable[0][1]) {
            walk(true);
        } else {
            setAction(actionIds[1]);
        }
    }

    /**
     * One AI decision played as a whole action: a ball from afar, an attack in reach, else a few
     * steps in.
     */
    public final void aiStep() {
        if (!canAct() || !isFree()) {
            return;
        }
        int gap = GameCanvas.fighterGap;
        if (gap > 60 && boxSlot < 0 && power >= 25) {
            startMove(13);
        } else if (gap <= rangeTable[1][1]) {
            startMove(attackMove(GameCanvas.randomRange(0, 2)));
        } else {
            walk(true);
        }
    }

    /**
     * The training dummy does the behaviour picked in the training menu, dummyActions[group][entry]:
     * 0 walks up to the player and stands, 1 crouches, 2 jumps, 3 walks up and back, 4 dashes in
     * from afar, 5 guards every attack, 6 walks up and punches, 7 throws balls, 8 and 9 fight as
     * an easy and a hard CPU.
     */
    public final void dummyStep() {
        int behaviour = GameCanvas.dummyActions[GameCanvas.menuSelection[0]][GameCanvas.menuSelection[1]];
        if (behaviour >= 8) {
            skillLevel = behaviour == 8 ? 20 : 80;
            cpuStep();
            return;
        }
        if (!canAct() || !isFree()) {
            return;
        }
        int gap = GameCanvas.fighterGap;
        if (behaviour == 5 && (boxIncoming != 0 || opponent.sprite.attackBoxCount > 0)) {
            setAction(actionIds[8]);
            actionTimer = 0;
        } else if (behaviour == 1) {
            setAction(actionIds[4]);
        } else if (behaviour == 2) {
            setAction(actionIds[7]);
            speedY = -9;
        } else if (behaviour == 3 && (GameCanvas.frameCounter & 32) != 0) {
            // Every other 32 frames it walks back.
            walk(false);
        } else if (behaviour == 7 && boxSlot < 0 && power >= 25) {
            startMove(13);
        } else if (behaviour == 4 && gap > 100) {
            startMove(12);
        } else if (gap > (behaviour == 6 ? rangeTable[0][1] : 70)) {
            walk(true);
        } else if (behaviour == 6) {
            startMove(19);
        } else if (currentAction == actionIds[2] || currentAction == actionIds[3]) {
            setAction(actionIds[1]);
        }
    }

    // Boxes are kept in world coordinates: drawn less the camera, as AnimPlayer draws images.
    private static void outline(int color, int n, short[] x, short[] y, short[] halfW, short[] halfH) {
        GameCanvas.graphics.setColor(color);
        for (int i = 0; i < n; i++) {
            GameCanvas.graphics.drawRect(x[i] - halfW[i] - GameCanvas.scrollX, y[i] - halfH[i] - GameCanvas.scrollY,
                    2 * halfW[i], 2 * halfH[i]);
        }
    }

    // The bonus rounds call no updatePhysics, so stepFrame keeps the fighter in view as well.
    private void keepInView() {
        if (posX < GameCanvas.scrollX + 16) {
            posX = GameCanvas.scrollX + 16;
        } else if (posX > GameCanvas.scrollX + 192) {
            posX = GameCanvas.scrollX + 192;
        }
    }

    private boolean canAct() {
        return active && (GameCanvas.lock == null || GameCanvas.lock == this) && knockedDown == 0
                && currentAction != actionIds[16] && hitStun < 0 && posY >= 168;
    }

    // Stance, walking, crouch, guard and the intro can be left at any frame.
    private boolean isFree() {
        return currentAction == actionIds[0] || currentAction == actionIds[1] || currentAction == actionIds[2]
                || currentAction == actionIds[3] || currentAction == actionIds[4] || currentAction == actionIds[8];
    }

    private boolean chance() {
        return GameCanvas.randomRange(0, 100) < skillLevel;
    }

    // The move of attack level 0-3 that the gauge allows.
    private int attackMove(int level) {
        if (level == 3 && power >= 100) {
            return 18;
        }
        if (level == 2 && power >= 50) {
            return 17;
        }
        return level == 0 || level == 2 ? 19 : 20;
    }

    private void walk(boolean forward) {
        setAction(actionIds[forward ? 2 : 3]);
        moveX = forward == facingRight ? profileData[0] : -profileData[0];
    }

    private void startMove(int move) {
        setAction(actionIds[move]);
        if (move == 12) {
            // The dash shows the arrow item over the stage.
            moveX = facingRight ? 8 : -8;
            GameCanvas.overlayItem = 9;
            GameCanvas.overlayTimer = 8;
            GameCanvas.itemPlayer.setAnim(9);
        } else if (move == 13) {
            power -= 25;
            GameCanvas.spawnBoomerang(this, posX + (facingRight ? 24 : -24), posY - 44, 6, 0, actionIds[14], actionIds[14]);
        } else if (move == 17) {
            power -= 50;
        } else if (move == 18) {
            // The super freezes the other fighter and flashes the stage.
            power -= 100;
            sprite.playsWhileLocked = true;
            GameCanvas.lock = this;
            GameCanvas.lockTimer = 10;
            GameCanvas.highlightColor = 0xFFFFFF;
            GameCanvas.flashTimer = 2;
        }
        GameCanvas.dirtyFlags |= playerIndex == 0 ? 4 : 8;
    }
}
