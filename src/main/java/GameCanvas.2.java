import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int[] indexMap = {0, 2, 1, 3, 5, 4, 7, 6};
    public static InputStream input;
    public static byte[][] texts;
    public static Image[] images = null;
    public static int[][] imageInfo = null;
    public static Graphics graphics = null;
    public static int frameCount = 0;
    public long lastTick = 0L;
    public static int menuIndex;
    public static int selectedIndex = -1;
    public static int eventFlags = 0;
    public static String message = null;
    public static int slot = 0;
    public static int timer = 0;
    public static boolean redraw = false;
    public static AnimPlayer effectPlayer = new AnimPlayer();
    public static AnimData menuAnimData = new AnimData();
    public static AnimPlayer menuPlayer = new AnimPlayer();
    public static AnimData boxAnimData = new AnimData();
    public static AnimPlayer boxPlayer = new AnimPlayer();
    public static AnimData basicAnimData = new AnimData();
    public static AnimPlayer basicPlayer = new AnimPlayer();
    public static AnimData effectAnimData = new AnimData();
    public static AnimPlayer effectPlayer2 = new AnimPlayer();
    public static Actor[] fighters = new Actor[2];
    public static int[] boxerIds = new int[2];
    public int[] palettes = new int[2];
    public int[] descriptionIds = new int[2];
    public static int[] roundScores = new int[2];
    public static int[] totalScores = new int[2];
    public static int messageCount = 0;
    public static int missedCount;
    public static int gameType = 0;
    public int loadStep = 0;
    public int stepCount = 0;
    public static int fighterDistance = 100;
    public static int roundState = 3;
    public static int timeLeft = 0;
    public static int selectTimer;
    public static byte subState = 1;
    public static boolean attractMode = false;
    public static boolean customPalette = false;
    public static int customPaletteIndex = 0;
    public static int bonus = 0;
    public static byte[] sequence = {6, 11, 7, 9, 21, 8, 10};
    public static int cursor = 0;
    /**
     * Boxes live in a pool of 14 slots held in these parallel arrays. A flag value of 0 means the
     * slot is free. Bits: 1 uses the owner's animation data, 2 moves, 4 is solid, 8 is gravity,
     * 0x10 is half gravity, 0x20 bounces, 0x40 is a boomerang, 0x80 means it is returning, 0x100
     * carries the target, 0x200 lifts the target, and 0x400 keeps the box between the fighters.
     */
    public static int[] boxX = new int[14];
    public static int[] boxY = new int[14];
    public static int[] boxVx = new int[14];
    public static int[] boxVy = new int[14];
    public static int[] boxFlags = new int[14];
    public static int[] boxEndAnim = new int[14];
    /**
     * spawnBox and updateBoxes index this array by slot, so it must hold 14 players before any box
     * is spawned.
     */
    public static AnimPlayer[] boxPlayers;
    public static Actor[] boxOwners = new Actor[14];
    public static Actor[] boxTargets = new Actor[14];
    public static int cameraX = 0;
    public static int spawnX = 0;
    public static byte[] textBuffer = new byte[1024];
    public static int textLength;
    public static byte[] textBytes;
    public int index;
    public int innerIndex;
    public int deltaX;
    public int deltaY;
    public static byte gameState = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;

    public static final void showMessage(int fighter, int textId) {
        // Messages appear only in game states 30, 38 and 41, and never in attract mode.
        if (!attractMode && (gameState == 30 || gameState == 38 || gameState == 41)) {
            if (textId == 68) {
                message = new StringBuffer().append(new String(texts[textId])).append(" ").append(fighters[fighter].hitPercent).append(" %")
                        .toString();
            } else if (textId == 67) {
                message = new StringBuffer().append(fighters[fighter].hitCount).append(" ").append(new String(texts[textId])).toString();
            } else if (textId != 70 && textId != 69 && textId != 71 && textId != 72) {
                message = new String(texts[textId]);
            } else {
                message = new StringBuffer().append(messageCount).append(" ").append(new String(texts[textId])).toString();
            }
            slot = fighter;
            timer = 10;
            if (textId == 68) {
                // The hit-percentage message always goes to slot 3 rather than to the fighter's
                // slot.
                slot = 3;
            }
            System.out.println(message);
            return;
        }
    }

    public final void drawSelectScreen() {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(2302838);
        graphics.fillRect(0, 16, 208, 54);
        graphics.fillRect(0, 114, 208, 54);
        graphics.setColor(8816262);
        graphics.drawString(new String(texts[82]), 104, 178, 17);
        graphics.setColor(8816262);
        graphics.fillRect(79, 201, 50, 2);
        if (loadStep > 0) {
            graphics.setColor(16777215);
            // The fill is multiplied before dividing so small steps still show. A loadStep of 5
            // draws 250 / 11 = 22 pixels.
            graphics.fillRect(79, 201, 50 * loadStep / 11, 2);
        }
        menuPlayer.setAnim(14);
        menuPlayer.drawFrame(104, 98, false);
        menuPlayer.setAnim(15);
        index = boxerIds[0];
        menuPlayer.offsetFrame(index);
        // Palettes above 1 are shown as palette 1 on this screen.
        menuPlayer.palette = palettes[0] > 1 ? 1 : palettes[0];
        menuPlayer.drawFrame(0, -6, false);
        textBytes = texts[36 + index];
        drawTitle(new String(textBytes).toUpperCase(), 0, 10, 72, 6);
        menuPlayer.setAnim(16);
        innerIndex = boxerIds[1];
        menuPlayer.offsetFrame(innerIndex);
        if (!attractMode && (gameType != 1 || !customPalette)) {
            menuPlayer.palette = palettes[1] > 1 ? 1 : palettes[1];
        } else {
            menuPlayer.palette = customPaletteIndex;
        }
        menuPlayer.drawFrame(208, 199, false);
        textBytes = texts[36 + innerIndex];
        drawTitle(new String(textBytes).toUpperCase(), 0, 196, 170, 10);
        textBytes = texts[43 + descriptionIds[0]];
        decodePascalBytes(textBytes, 1, 110, 52);
        drawTextBlock(textBuffer, textLength, 1, 135, 42, 3);
        textBytes = texts[43 + descriptionIds[1]];
        decodePascalBytes(textBytes, 1, 110, 52);
        drawTextBlock(textBuffer, textLength, 1, 57, 140, 3);
        textBytes = null;
        System.gc();
    }

    public final void drawLoading(int progress) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        drawLoadingBar(progress);
    }

    public final void drawLoadingBar(int progress) {
        graphics.setColor(8816262);
        graphics.fillRect(79, 201, 50, 2);
        if (progress > 0) {
            graphics.setColor(16777215);
            // progress is a percentage of the 50-pixel bar, so 60 draws 30 pixels.
            graphics.fillRect(79, 201, 50 * progress / 100, 2);
        }
        graphics.setColor(8816262);
        graphics.drawString(new String(texts[82]), 104, 176, 17);
        System.gc();
    }

    public static final int spawnBox(Actor owner, int x, int y, int vx, int vy, int anim, int endAnim, int flags) {
        // Take a free slot, else overwrite one that is not solid (flag 4)
        int slot;
        // Prefer an empty slot. When all 14 are in use, reuse the first slot that is not solid
        // (bit 4). Returns -1 only when every slot is solid.
        for (slot = 0; slot < 14 && boxFlags[slot] != 0; slot++) {}
        if (slot >= 14) {
            for (slot = 0; slot < 14 && (boxFlags[slot] & 4) != 0; slot++) {}
            if (slot >= 14) {
                return -1;
            }
        }
        boxX[slot] = x;
        boxY[slot] = y;
        boxVx[slot] = vx;
        boxVy[slot] = vy;
        boxFlags[slot] = flags;
        boxOwners[slot] = owner;
        boxEndAnim[slot] = endAnim;
        if ((boxFlags[slot] & 1) != 0) {
            boxPlayers[slot].data = owner.player.data;
            boxPlayers[slot].palette = owner.player.palette;
        } else {
            boxPlayers[slot].data = boxAnimData;
        }
        if (owner != null) {
            boxPlayers[slot].facingRight = owner.player.facingRight;
            // The velocity is mirrored when the owner faces left, so callers give the rightward
            // speed.
            if (!owner.facingRight) {
                boxVx[slot] *= -1;
            }
        }
        boxPlayers[slot].setAnim(anim);
        boxPlayers[slot].looping = false;
        return slot;
    }

    public final void updateBoxes() {
        boxLoop: for (int i = 0; i < 14; i++) {
            if (boxFlags[i] != 0) {
                // In these game states boxes are neither moved nor drawn.
                if (gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64) {
                    // Bit 2 moves a box only while fighters[0].stateTimer is negative.
                    if ((boxFlags[i] & 2) != 0 && fighters[0].stateTimer < 0) {
                        boxX[i] += boxVx[i];
                        boxY[i] += boxVy[i];
                    } else if ((boxFlags[i] & 0x400) != 0) {
                        // Keep the box between the two fighters
                        index = fighterDistance / 2;
                        // The box sits half of fighterDistance to the right of the leftmost
                        // fighter. With x values 40 and 140 and a distance of 100, it sits at 90.
                        index += fighters[0].x > fighters[1].x ? fighters[1].x : fighters[0].x;
                        boxX[i] = index;
                        boxY[i] = 173;
                    } else if ((boxFlags[i] & 0x100) != 0) {
                        boxX[i] += boxVx[i];
                        boxY[i] += boxVy[i];
                        boxTargets[i].x += boxVx[i];
                        boxTargets[i].y += boxVy[i];
                        // The carried target stops within 30 pixels of either screen edge, and it
                        // stops rising above y 68.
                        if (boxTargets[i].x <= cameraX + 30 || boxTargets[i].x >= cameraX + 208 - 30) {
                            boxVx[i] = 0;
                        }
                        if (boxTargets[i].y < 68) {
                            boxVy[i] = 0;
                        }
                        // The carry ends when time runs out outside roundState 4, when the target
                        // has no health left, or when carryTime reaches the owner's limits[3]. A
                        // knockout during the carry is worth 3000 points in both score tables.
                        if (roundState != 4 && timeLeft <= 0 || boxTargets[i].health <= 0 || boxTargets[i].carryTime >= boxOwners[i].limits[3]) {
                            boxFlags[i] = 0;
                            boxTargets[i].setAction(boxTargets[i].actionIds[5]);
                            boxOwners[i].setAction(boxOwners[i].actionIds[1]);
                            if (boxTargets[i].health <= 0) {
                                totalScores[boxOwners[i].playerIndex] += 3000;
                                roundScores[boxOwners[i].playerIndex] += 3000;
                                eventFlags |= 0x100;
                            }
                        }
                    } else if ((boxFlags[i] & 0x200) != 0) {
                        // Unlike 0x100, only the target moves here and the box stays in place.
                        boxTargets[i].x += boxVx[i];
                        boxTargets[i].y += boxVy[i];
                        if (boxTargets[i].y < 108) {
                            boxVy[i] = 0;
                        }
                        if (roundState != 4 && timeLeft <= 0 || boxTargets[i].health <= 0 || boxTargets[i].carryTime >= boxOwners[i].limits[3]) {
                            boxFlags[i] = 0;
                            boxTargets[i].setAction(boxTargets[i].actionIds[5]);
                            boxOwners[i].setAction(boxOwners[i].actionIds[1]);
                            if (boxTargets[i].health <= 0) {
                                totalScores[boxOwners[i].playerIndex] += 3000;
                                roundScores[boxOwners[i].playerIndex] += 3000;
                                eventFlags |= 0x100;
                            }
                        }
                    }
                    // && binds tighter than ||, so bit 8 adds gravity every frame and bit 0x10
                    // only on even frames, which gives half the pull.
                    if ((boxFlags[i] & 8) != 0 || (boxFlags[i] & 0x10) != 0 && (frameCount & 1) == 0) {
                        boxVy[i]++;
                    }
                    if ((boxFlags[i] & 0x20) != 0 && boxY[i] > 168) {
                        boxY[i] = 168;
                        // A bounce on the floor at 168 reverses vertical speed and keeps three
                        // quarters of it. Integer division truncates toward zero, so 8 becomes -24
                        // and then -6.
                        boxVy[i] *= -3;
                        boxVy[i] /= 4;
                    }
                    // Leaving the left edge turns an outgoing boomerang (0x40 without 0x80) back
                    // once. Any other box is removed and counts as a miss. Leaving the right edge
                    // removes the box without counting a miss.
                    if (boxX[i] < cameraX) {
                        if ((boxFlags[i] & 0x40) != 0 && (boxFlags[i] & 0x80) == 0) {
                            boxPlayers[i].setAnim(boxEndAnim[i]);
                            boxVx[i] *= -1;
                            boxFlags[i] |= 0x80;
                            boxOwners[i].boxState = 1;
                        } else {
                            boxFlags[i] = 0;
                            missedCount++;
                        }
                    } else if (boxX[i] > cameraX + 208) {
                        if ((boxFlags[i] & 0x40) != 0 && (boxFlags[i] & 0x80) == 0) {
                            boxPlayers[i].setAnim(boxEndAnim[i]);
                            boxVx[i] *= -1;
                            boxFlags[i] |= 0x80;
                            boxOwners[i].boxState = 1;
                        } else {
                            boxFlags[i] = 0;
                        }
                    } else if (boxY[i] < 0) {
                        boxFlags[i] = 0;
                    } else if (boxY[i] > 173) {
                        boxFlags[i] = 0;
                    } else {
                        boxPlayers[i].drawFrame(boxX[i], boxY[i], true);
                        if ((boxFlags[i] & 4) != 0) {
                            int other = i + 1;
                            while (true) {
                                if (other >= 14) {
                                    continue boxLoop;
                                }
                                // Only later slots are tested, so each pair of solid boxes is
                                // checked once per frame. The velocity product must be zero or
                                // negative, so two boxes flying the same way never collide.
                                if ((boxFlags[other] & 4) != 0 && boxVx[i] * boxVx[other] <= 0 && checkOverlap(boxPlayers[i], boxPlayers[other]) != -1) {
                                    break;
                                }
                                other++;
                            }
                            if ((boxFlags[i] & 0x40) != 0) {
                                boxPlayers[i].setAnim(boxEndAnim[i]);
                                boxVx[i] *= -1;
                                boxFlags[i] |= 0x80;
                                boxOwners[i].boxState = 1;
                            } else {
                                boxFlags[i] &= ~4;
                                boxPlayers[i].setAnim(boxEndAnim[i]);
                                boxVx[i] = 0;
                                boxVy[i] = 0;
                            }
                            if ((boxFlags[other] & 0x40) != 0) {
                                boxPlayers[other].setAnim(boxEndAnim[other]);
                                boxVx[other] *= -1;
                                boxFlags[other] |= 0x80;
                                boxOwners[other].boxState = 1;
                                continue;
                            }
                            boxFlags[other] &= ~4;
                            boxPlayers[other].setAnim(boxEndAnim[other]);
                            boxVx[other] = 0;
                            boxVy[other] = 0;
                            continue;
                        }
                        // Boxes that are not solid disappear once their non-looping animation
                        // ends.
                        if (boxPlayers[i].finished) {
                            boxFlags[i] = 0;
                        }
                    }
                } else if (subState != 31 && subState != 32) {}
            }
        }
    }

    public final void clearBoxes() {
        index = 0;
        while (index < 14) {
            boxFlags[index] = 0;
            index++;
        }
    }

    /**
     * Hit areas are rectangles given by centre and half size. The inequalities are strict, so
     * rectangles that only touch do not overlap. Returns the power of the first overlapping pair,
     * or -1 when none overlap. This overwrites the fields index, innerIndex, deltaX and deltaY, so
     * callers must not keep loop state in them.
     */
    public final int checkOverlap(AnimPlayer attacker, AnimPlayer target) {
        index = 0;
        while (index < attacker.attackCount) {
            innerIndex = 0;
            while (innerIndex < target.bodyCount) {
                deltaX = attacker.attackX[index] - target.bodyX[innerIndex];
                if (deltaX < 0) {
                    deltaX *= -1;
                }
                deltaY = attacker.attackY[index] - target.bodyY[innerIndex];
                if (deltaY < 0) {
                    deltaY *= -1;
                }
                if (deltaX < attacker.attackHalfWidth[index] + target.bodyHalfWidth[innerIndex] && deltaY < attacker.attackHalfHeight[index] + target.bodyHalfHeight[innerIndex]) {
                    return attacker.attackPower[index];
                }
                innerIndex++;
            }
            index++;
        }
        return -1;
    }

    /**
     * Stops at the first solid box the attack overlaps, so the result is only ever 0 or 1.
     */
    public final int deflectBoxes(AnimPlayer player) {
        int count = 0;
        int i = 0;
        while (i < 14) {
            if (boxFlags[i] == 0 || (boxFlags[i] & 4) == 0 || checkOverlap(player, boxPlayers[i]) == -1) {
                i++;
                continue;
            }
            count++;
            boxFlags[i] &= ~4;
            boxPlayers[i].setAnim(boxEndAnim[i]);
            boxVx[i] = 0;
            boxVy[i] = 0;
            playEffect(4, 1, 100, 10);
            break;
        }
        return count;
    }

    public final int deflectBoxesFront(AnimPlayer player) {
        int count = 0;
        int i = 0;
        while (i < 14) {
            if (boxFlags[i] == 0 || (boxFlags[i] & 4) == 0 || checkOverlap(player, boxPlayers[i]) == -1) {
                i++;
                continue;
            }
            int heightDiff;
            // A box hit at or below its own body top while still on animation 0 switches to
            // animation 1 and is not stopped. It does not count as a deflection.
            if ((heightDiff = boxPlayers[i].bodyY[0] - player.attackY[0]) <= 0 && boxPlayers[i].animIndex == 0) {
                boxPlayers[i].setAnim(1);
                boxEndAnim[i] = 4;
            } else {
                count++;
                boxFlags[i] &= ~4;
                boxPlayers[i].setAnim(boxEndAnim[i]);
                boxVx[i] = 0;
                boxVy[i] = 0;
                playEffect(4, 1, 100, 10);
            }
            break;
        }
        return count;
    }

    public final void checkBoxHits(Actor actor) {
        actor.boxIncoming = 0;
        for (int i = 0; i < 14; i++) {
            if ((boxFlags[i] & 4) != 0) {
                if (boxOwners[i] != actor) {
                    actor.boxIncoming = 1;
                    // boxIncoming is set for any solid box from another owner, even one beyond the
                    // 164-pixel range.
                    if (Math.abs(boxX[i] - actor.x) < 164) {
                        if ((boxFlags[i] & 0x40) != 0) {
                            index = actor.checkHit(boxPlayers[i], true, false);
                        } else {
                            index = actor.checkHit(boxPlayers[i], true, true);
                        }
                        if (index > 0) {
                            actor.flags |= 0x40;
                            if ((boxFlags[i] & 0x40) != 0) {
                                // A boomerang that has not turned back yet rebounds only when the
                                // fighters are more than 82 apart. Otherwise it is consumed and
                                // its owner's slot is cleared.
                                if ((boxFlags[i] & 0x80) == 0 && fighterDistance > 82) {
                                    boxPlayers[i].setAnim(boxEndAnim[i]);
                                    boxVx[i] *= -1;
                                    boxFlags[i] |= 0x80;
                                    boxOwners[i].boxState = 1;
                                    return;
                                }
                                boxOwners[i].boxState = 2;
                                boxOwners[i].boxSlot = -1;
                                boxFlags[i] = 0;
                                boxVx[i] = 0;
                                boxVy[i] = 0;
                                return;
                            }
                            boxFlags[i] &= ~4;
                            boxPlayers[i].setAnim(boxEndAnim[i]);
                            boxVx[i] = 0;
                            boxVy[i] = 0;
                            missedCount++;
                            return;
                        }
                        if (index == -1) {
                            // The actor caught the box and sends it back
                            actor.caughtBox = 1;
                            boxX[i] = actor.x;
                            // A caught box is reflected at one and a half times its speed, so 6
                            // becomes -18 and then -9. Ownership passes to the catcher, so the box
                            // can now hit its former owner.
                            boxVx[i] *= -3;
                            boxVx[i] /= 2;
                            boxPlayers[i].facingRight = actor.player.facingRight;
                            boxOwners[i] = actor;
                            return;
                        }
                    }
                } else if ((boxFlags[i] & 0x80) != 0) {
                    index = actor.checkHit(boxPlayers[i], false, false);
                    if (index > 0) {
                        boxOwners[i].boxState = 2;
                        boxOwners[i].boxSlot = -1;
                        boxFlags[i] = 0;
                        boxVx[i] = 0;
                        boxVy[i] = 0;
                        return;
                    }
                }
            }
        }
    }

    public static final int dropBox(Actor owner, int column, int vx, int vy, int anim) {
        if (column > 3) {
            column = 3;
        }
        int unusedOffset = 0;
        // Each column is 52 pixels wide, so columns 0 to 3 cover the 208-pixel screen from spawnX.
        // Higher columns are clamped to 3.
        int left = spawnX + column * 52;
        return spawnBox(owner, randomBetween(left, left + 52), 5, vx, vy, anim, 0, 3);
    }

    public static final int spawnRandomBox(Actor owner, int minX, int minY, int maxX, int maxY, int anim) {
        return spawnBox(owner, randomBetween(minX, maxX), randomBetween(minY, maxY), 0, 0, anim, 0, 2);
    }

    public static final int throwBox(Actor owner, int x, int y, int vx, int vy, int anim, boolean falling) {
        if (falling) {
            // Flags 11 add gravity to flags 3.
            return spawnBox(owner, x, y, vx, vy, anim, 0, 11);
        }
        return spawnBox(owner, x, y, vx, vy, anim, 0, 3);
    }

    public static final int spawnMovingBox(Actor owner, int x, int y, int vx, int vy, int anim) {
        return spawnBox(owner, x, y, vx, vy, anim, 0, 2);
    }

    public static final void spawnSolidBox(Actor owner, int x, int y, int vx, int vy, int anim, int endAnim) {
        spawnBox(owner, x, y, vx, vy, anim, endAnim, 7);
    }

    public static final void spawnBoomerang(Actor owner, int x, int y, int vx, int vy, int anim, int endAnim) {
        // Flags 71 are boomerang, solid, moving and owner data. The slot is stored and can be -1.
        owner.boxSlot = spawnBox(owner, x, y, vx, vy, anim, endAnim, 71);
    }

    public static final void launchOpponent(Actor owner, int vx, int vy, int anim) {
        Actor target;
        // The carry box starts 52 pixels in front of the target. vy is negated, so a positive
        // value moves upward. Flags 257 are carry and owner data.
        int slot = spawnBox(owner, (target = owner.opponent).x + (target.facingRight ? 52 : -52), target.y, vx, vy * -1, anim, 0, 257);
        boxTargets[slot] = target;
        owner.boxSlot = slot;
        // Reset because the carry's release compares carryTime with the owner's limits[3].
        target.carryTime = 0;
        target.setAction(target.actionIds[16]);
    }

    public static final void liftOpponent(Actor owner, int vx, int vy, int anim) {
        Actor target;
        // Flags 513 are lift and owner data.
        int slot = spawnBox(owner, (target = owner.opponent).x, owner.y, vx, vy * -1, anim, 0, 513);
        boxTargets[slot] = target;
        owner.boxSlot = slot;
        target.carryTime = 0;
        target.setAction(target.actionIds[16]);
    }

    public static final void spawnEffect(Actor owner, int anim) {
        Object unusedRef = null;
        // Flags 1 give a stationary box centred on screen at floor height. It is removed when its
        // animation ends.
        owner.boxSlot = spawnBox(owner, cameraX + 104, 168, 0, 0, anim, 0, 1);
    }

    /**
     * owner.boxSlot must be a valid slot. A value of -1 throws ArrayIndexOutOfBoundsException.
     */
    public static final void removeBox(Actor owner) {
        boxFlags[owner.boxSlot] = 0;
        owner.boxSlot = -1;
    }

    public final void loadResources() {
        images = new Image[44];
        index = 0;
        while (index < 44) {
            images[index] = null;
            index++;
        }
        imageInfo = new int[38][];
        index = 0;
        while (index < 38) {
            imageInfo[index] = new int[4];
            index++;
        }
        resetResources();
        openPak("/BASIC_ANIM.pak", 0);
        basicAnimData.load("/BASIC_ANIM.pak", 0);
        basicPlayer.data = basicAnimData;
        boxAnimData.load("/BASIC_ANIM.pak", 1);
        boxPlayer.data = boxAnimData;
        effectAnimData.load("/BASIC_ANIM.pak", 2);
        effectPlayer.data = effectAnimData;
        // Both effect players share one animation data set.
        effectPlayer2.data = effectAnimData;
        menuAnimData.load("/BASIC_ANIM.pak", 3);
        menuPlayer.data = menuAnimData;
        loadImage("/INIT.pak", 40, 0, 0, 0);
        closeInput();
        initGlobals();
        texts = loadTexts(0);
    }
}
