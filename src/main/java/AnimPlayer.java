/**
 * Plays one animation from the bank in data, which must be set before setAnim() or drawFrame();
 * setAnim() must run before the first draw.
 */
public final class AnimPlayer {

    // Loaded animation data
    public AnimData data = null;

    // --- Playback state ---
    public int animIndex;              // Current animation index
    public int frameIndex;             // Current frame index
    public int prevFrame;              // Frame index at the start of the last draw
    public int loopCount;              // Frames advanced since setAnim()
    public boolean finished = false;   // Last frame of the current animation was reached
    public boolean playsWhileLocked = false; // Keep advancing frames even while GameCanvas.lock is set
    public int elapsed;                // Counter toward next frame switch

    // --- Frame part layout ---
    public int frameEnd;               // End offset in frame table
    public int partStart;              // First part index for current frame
    public int partEnd;                // Past-last part index for current frame
    public int partSetIndex;           // 13-bit part set index of the current frame
    public int spriteId;               // 13-bit sprite ID of the current part
    public boolean facingRight = true; // false mirrors the animation horizontally
    public int frameFlip;              // Frame flip flags (frame byte 1, bits 5-7)
    public int transform;              // Part flip flags (part byte 1, bits 5-7), combined with the frame's
    public int frameDuration;          // Current frame display duration

    // --- Rendering cursor ---
    public int partCursor;             // Current part being drawn
    public int palette = 0;            // Current palette/colormap index for colored sprites
    public int imageIndex;             // Module image index for current part
    public int moduleId;               // Module id, then anchor or style for current part
    public int drawX, drawY;
    public int spriteWidth, spriteHeight;
    public int halfWidth, halfHeight;

    // Collision primitives (up to 3 per render call)
    public short bodyBoxCount = 0;
    public short[] bodyCenterX = new short[3];
    public short[] bodyCenterY = new short[3];
    public short[] bodyHalfW = new short[3];
    public short[] bodyHalfH = new short[3];
    public short attackBoxCount = 0;
    public short[] attackCenterX = new short[3];
    public short[] attackCenterY = new short[3];
    public short[] attackHalfW = new short[3];
    public short[] attackHalfH = new short[3];
    public short[] attackStyle = new short[3];

    // Skip filter — parts whose sprite byte 5 matches one of these are not rendered
    public int[] skipIds = new int[2];

    // Constructor — initialize skip list to empty
    public AnimPlayer() {
        // Bytes are compared after masking to 0..255, so -1 never matches and no sprite is
        // skipped.
        skipIds[0] = -1;
        skipIds[1] = -1;
    }

    /**
     * Render the current frame's parts at (offsetX, offsetY), collect its
     * collision boxes and advance the animation when the frame time is up.
     *
     * useCamera = subtract the camera position from the drawing position.
     */
    public final void drawFrame(int offsetX, int offsetY, boolean useCamera) {
        // Recorded before the advance below, so prevFrame != frameIndex after the call tells the
        // caller the frame changed.
        prevFrame = frameIndex;
        // The fixed arrays hold three boxes of each kind, so a frame must hold at most three parts
        // of each collision type.
        bodyBoxCount = 0; // Reset collision so we only get this frame's data
        attackBoxCount = 0;

        // ===== Render each part in the current frame =====
        partCursor = partStart;
        while (partCursor < partEnd) {
            // Part records are 4 bytes: bytes 0-1 little-endian with the low 13 bits the sprite
            // ID, bytes 2-3 signed x/y offsets. Example: bytes 0x05,0x21 give sprite 0x105 and
            // transform 0x21 >> 5 = 1.
            spriteId = ((data.partData[partCursor * 4] & 0xFF)
                    | (data.partData[partCursor * 4 + 1] & 0xFF) << 8) & 0x1FFF;
            drawX = 0;


            // Skip excluded sprites
            if ((data.spriteData[spriteId * 6 + 5] & 0xFF) != skipIds[0]
                    && (data.spriteData[spriteId * 6 + 5] & 0xFF) != skipIds[1]) {

                frameFlip = (data.frameData[frameIndex * 5 + 1] & 0xFF) >> 5;
                transform = (data.partData[partCursor * 4 + 1] & 0xFF) >> 5;
                // Frame bytes 3-4 and part bytes 2-3 are Java bytes, so each offset is signed,
                // -128..127.
                drawX = data.frameData[frameIndex * 5 + 3] + data.partData[partCursor * 4 + 2];
                drawY = data.frameData[frameIndex * 5 + 4] + data.partData[partCursor * 4 + 3];

                // Facing left toggles the horizontal flip
                if (!facingRight) {
                    // Toggling rather than setting means a frame already flipped horizontally is
                    // drawn unflipped when facing left.
                    if ((frameFlip & 1) == 0) {
                        frameFlip |= 1;
                    } else {
                        frameFlip &= ~1;
                    }
                }

                // Apply frame flip flags to position and transform
                if ((frameFlip & 2) != 0) {
                    // A flipped frame also toggles the part's own flip bit, so a part flipped in
                    // the data flips back. -3 is ~2, so bit 1 is cleared.
                    drawY *= -1;                    // V flip: mirror Y
                    if ((transform & 2) != 0) {
                        transform &= -3;
                    } else {
                        transform |= 2;
                    }
                }
                if ((frameFlip & 1) != 0) {
                    drawX *= -1;                    // H flip: mirror X
                    if ((transform & 1) != 0) {
                        // -2 is ~1, so bit 0 is cleared.
                        transform &= -2;
                    } else {
                        transform |= 1;
                    }
                }

                // Position relative to base offset
                drawX += offsetX;
                drawY += offsetY;

                // A set high bit in sprite byte 0 marks a drawn image; the low 7 bits select the
                // frameTable row. Otherwise the low bits give a collision type.
                if ((data.spriteData[spriteId * 6] & 0xFF & 0x80) != 0) {
                    moduleId = data.spriteData[spriteId * 6] & 0xFF & 127;
                    imageIndex = GameCanvas.frameTable[moduleId][palette];
                    if (imageIndex == 0) {
                        System.out.println("module image : " + moduleId + " palette : " + palette);
                    }
                    // moduleId now holds the drawRegion anchor: TOP|LEFT (20) or TOP|RIGHT (24),
                    // so a left-facing sprite extends left from drawX.
                    moduleId = facingRight ? 20 : 24;
                    // Only drawn images are shifted by the camera; the collision boxes below keep
                    // the unshifted position.
                    if (useCamera) {
                        drawX -= GameCanvas.scrollX;
                        drawY -= GameCanvas.scrollY;
                    }
                    if (GameCanvas.images[imageIndex] != null) {
                        GameCanvas.graphics.drawRegion(
                                GameCanvas.images[imageIndex],
                                data.spriteData[spriteId * 6 + 1] & 0xFF,
                                data.spriteData[spriteId * 6 + 2] & 0xFF,
                                data.spriteData[spriteId * 6 + 3] & 0xFF,
                                data.spriteData[spriteId * 6 + 4] & 0xFF,
                                GameCanvas.dirMap[transform],
                                drawX,
                                drawY,
                                moduleId);
                    }
                } else {
                    imageIndex = 127 & data.spriteData[spriteId * 6] & 0xFF;
                    if (imageIndex == 2) {
                        // Collision rectangle type
                        halfWidth = (data.spriteData[spriteId * 6 + 3] & 0xFF) / 2;
                        halfHeight = (data.spriteData[spriteId * 6 + 4] & 0xFF) / 2;
                        // When facing left the box grows left of drawX, matching the TOP|RIGHT
                        // anchor. Example: drawX 100, width 20 gives a centre of 110, or 90 when
                        // facing left.
                        if (facingRight) {
                            this.bodyCenterX[bodyBoxCount] = (short) (drawX + halfWidth);
                        } else {
                            this.bodyCenterX[bodyBoxCount] = (short) (drawX - halfWidth);
                        }
                        this.bodyCenterY[bodyBoxCount] = (short) (drawY + halfHeight);
                        this.bodyHalfW[bodyBoxCount] = (short) halfWidth;
                        this.bodyHalfH[bodyBoxCount] = (short) halfHeight;
                        this.bodyBoxCount++;
                    } else if (imageIndex == 3) {
                        // Collision box with a style code
                        halfWidth = (data.spriteData[spriteId * 6 + 3] & 0xFF) / 2;
                        halfHeight = (data.spriteData[spriteId * 6 + 4] & 0xFF) / 2;
                        if (facingRight) {
                            this.attackCenterX[attackBoxCount] = (short) (drawX + halfWidth);
                        } else {
                            this.attackCenterX[attackBoxCount] = (short) (drawX - halfWidth);
                        }
                        this.attackCenterY[attackBoxCount] = (short) (drawY + halfHeight);
                        this.attackHalfW[attackBoxCount] = (short) halfWidth;
                        this.attackHalfH[attackBoxCount] = (short) halfHeight;
                        // A 12-bit code from sprite byte 1 and the low nibble of byte 2; the eight
                        // listed codes become 1-4 and 33-36, and any other code is stored
                        // unchanged.
                        moduleId = (data.spriteData[spriteId * 6 + 1] & 0xFF) | (data.spriteData[spriteId * 6 + 2] & 0xF & 0xFF) << 8;
                        if (moduleId == 3983) {
                            moduleId = 1;
                        } else if (moduleId == 3855) {
                            moduleId = 2;
                        } else if (moduleId == 2056) {
                            moduleId = 3;
                        } else if (moduleId == 1028) {
                            moduleId = 4;
                        } else if (moduleId == 4095) {
                            moduleId = 33;
                        } else if (moduleId == 3276) {
                            moduleId = 34;
                        } else if (moduleId == 2184) {
                            moduleId = 35;
                        } else if (moduleId == 1092) {
                            moduleId = 36;
                        }
                        this.attackStyle[attackBoxCount] = (short) moduleId;
                        this.attackBoxCount++;
                    }
                }
            }

            partCursor++;
        }

        // ===== Advance frame =====
        // Only when not locked (or playsWhileLocked) and not in screen states 50, 2, 3 or 64
        if ((GameCanvas.lock == null || playsWhileLocked) && GameCanvas.screenState != 50 && GameCanvas.screenState != 2
                && GameCanvas.screenState != 3 && GameCanvas.screenState != 64) {
            // elapsed is counted before the hold check, so it keeps rising on a held frame.
            elapsed++;
            // A stored duration of 0 becomes -1; the frame then stays until setAnim() or a seek.
            if (frameDuration == -1) {
                return;
            } // Static hold frame
            // The frame changes once elapsed passes half the duration. Example: duration 5 gives 5
            // / 2 = 2, so it changes on the third draw; duration 1 changes every draw.
            if (elapsed > frameDuration / 2) {
                frameIndex++;
                loopCount++;
                // frameEnd is exclusive. Past it, each later draw repeats this increment and undo,
                // so loopCount keeps growing and finished stays true.
                if (frameIndex < frameEnd) {
                    loadFrame();
                } else {
                    frameIndex--;           // Hold last frame
                    finished = true;        // Animation complete
                }
            }
        }
    }

    /**
     * Switch to a different animation from the loaded bank.
     */
    public final void setAnim(int animId) {
        finished = false;
        animIndex = animId;
        // The frames of animation n run from animOffsets[n] up to animOffsets[n + 1], so animId
        // must be below animCount.
        frameIndex = data.animOffsets[animIndex] & 0xFFFF;
        loopCount = 0;
        frameEnd = data.animOffsets[animIndex + 1] & 0xFFFF;
        loadFrame();
    }

    /**
     * Prepare frame data for rendering.
     *
     * If partSetIndex == 8191 (0x1FFF), the frame is a jump: byte 2 gives the
     * target frame relative to the animation start, whose partSetIndex is read.
     */
    public final void loadFrame() {
        // Frame records are 5 bytes: bytes 0-1 hold the 13-bit part set index with flip flags in
        // the top 3 bits, byte 2 the duration or jump target, and bytes 3-4 signed x/y offsets.
        partSetIndex = ((data.frameData[frameIndex * 5] & 0xFF) | (data.frameData[frameIndex * 5 + 1] & 0xFF) << 8) & 0x1FFF;

        // 8191 is the largest 13-bit value. The jump is followed once, so its target must not
        // itself be a jump. frameIndex becomes the target, so play continues from there.
        if (partSetIndex == 8191) {
            frameIndex = (data.animOffsets[animIndex] & 0xFFFF) + (data.frameData[frameIndex * 5 + 2] & 0xFF);
            partSetIndex = ((data.frameData[frameIndex * 5] & 0xFF) | (data.frameData[frameIndex * 5 + 1] & 0xFF) << 8) & 0x1FFF;
        }

        // Duration and part range below are read from the target frame when a jump was taken.
        elapsed = 0;
        // The parts of set n are partStart up to but not including partEnd.
        partStart = data.partSetOffsets[partSetIndex] & 0xFFFF;
        partEnd = data.partSetOffsets[partSetIndex + 1] & 0xFFFF;
        frameDuration = data.frameData[frameIndex * 5 + 2] & 0xFF;
        if (frameDuration == 0) {
            frameDuration = -1;
        }
    }

    /**
     * Set frame to animation start + relative offset.
     */
    public final void offsetFrame(int frameOffset) {
        // frameOffset is not checked against frameEnd; it must lie inside the current animation.
        frameIndex = (data.animOffsets[animIndex] & 0xFFFF) + frameOffset;
        loadFrame();
    }

    /**
     * Set frame to animation start + relative offset and store the size
     * of its first part's sprite.
     */
    public final void seekSprite(int frameOffset) {
        frameIndex = (data.animOffsets[animIndex] & 0xFFFF) + frameOffset;
        loadFrame();

        // Assumes the frame holds at least one part; partStart is read even when the range is
        // empty.
        partCursor = partStart;
        spriteId = ((data.partData[partCursor * 4] & 0xFF) | (data.partData[partCursor * 4 + 1] & 0xFF) << 8) & 0x1FFF;
        spriteWidth = data.spriteData[spriteId * 6 + 3] & 0xFF;
        spriteHeight = data.spriteData[spriteId * 6 + 4] & 0xFF;
    }

    /**
     * Reset skip filter — restores rendering of all sprites.
     */
    public final void clearSkips() {
        skipIds[0] = -1;
        skipIds[1] = -1;
    }
}
