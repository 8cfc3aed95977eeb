/*
 * Runs one combatant on one side of the battle. It tracks the combatant's position in ×128 screen
 * units, a held sprite that it fires and then reloads, eight status countdowns, a charge-triggered
 * special action, the computer opponent's decisions for side 1, and the drawing of the unit, its
 * panel, bars and markers. The owning canvas must call setSide and attachUnit first. After that it
 * calls update once per tick and the paint and draw methods once per frame. Movement and firing
 * from outside and from updateAi both go through handleKeyAction. A full charge leads to
 * performAction, which starts a five-tick intro counted by animTimer and then a mode animation
 * counted by modeTimer; tickTimers advances both and drawIndicator shows them.
 */
package unnamed;

public final class UnitController {

    /**
     * Owning canvas. It supplies screen metrics, event slots, layers, random numbers and the
     * sprite library.
     */
    private BattleCanvas world;
    /**
     * Coordinates are screen units ×128, as the centerX * 128 start shows. pixelsToCellX and
     * pixelsToCellY convert them for drawing.
     */
    public int posX;
    public int posY;
    public int width;
    public int height;
    /**
     * Side 1 is placed at the top and runs updateAi. The drawing code treats side 0 as the bottom
     * panel and any other value as the top panel.
     */
    public int side;
    /**
     * True while the unit holds a loaded sprite. Firing clears it and respawn sets it again.
     */
    public boolean spriteActive;
    public Event sprite;
    private int moveSpeed;
    /**
     * -1 means no code is waiting. Any other value is copied onto the next held sprite's effect.
     */
    public int pendingAction;
    /**
     * 0 means loaded. Firing sets it to 1, each update adds one, and a reload happens once it
     * passes phaseLimit.
     */
    private int phaseTimer;
    private int flashTimer;
    /**
     * Set to 10 on each shot and lowered once per update. Only side 0 has to wait for it to reach
     * 0.
     */
    private int cooldown;
    private int phaseLimit;
    public boolean flashing;
    public Stats unit;
    /**
     * Eight per-status countdowns lowered once per update by decayStatus. Index 0 is set by
     * doubleAttack and index 2 by freezeOpponent. The array stays null until setSide runs.
     */
    private short[] statusTimers;
    /**
     * Advances once per paint and drives the animation frames and the alternate-frame flashing.
     */
    private int frameCounter;
    /**
     * Frames left in the firing effect. drawUnitSprite lowers it by one per paint.
     */
    public byte effectFrame;
    public int blinkCounter;
    public int drawTick;
    public ColorRamp colorBar;
    public int idleCounter;
    /**
     * retryCount is the number of wander steps left in the current direction. turnLeft chooses
     * action 2 when true and action 1 when false.
     */
    public int retryCount;
    public boolean turnLeft;
    public boolean disabled;
    public Event targetSprite;
    /**
     * Updates left before the AI's idle state moves on.
     */
    private int waitTimer;
    /**
     * AI state: 0 idle, 1 find a target, 2 move to it, 3 fire, 100 fire in place.
     */
    public int state;
    public boolean wantsReset;
    /**
     * Bomb countdown. startBombs sets it and decrementBombs lowers it.
     */
    public int bombCount;
    /**
     * animTimer counts the five-tick intro. When it ends, nextMode becomes mode, and modeTimer
     * then counts that mode's frames.
     */
    private int animTimer;
    private int nextMode;
    private int mode;
    private int modeTimer;
    /**
     * Set on every movement step. drawSimpleSprite clears it after showing a walk frame.
     */
    public boolean moved;

    /**
     * unit and statusTimers are still null after construction, so setSide and attachUnit must run
     * before update or paint.
     */
    public UnitController(BattleCanvas w) {
        cooldown = 0;
        new ColorRamp(2);
        idleCounter = 0;
        retryCount = 0;
        turnLeft = false;
        disabled = false;
        state = 0;
        world = w;
    }

    public final void setSide(int s) {
        // A fresh array is made here, so calling setSide again clears every status.
        statusTimers = new short[8];
        width = 5120;
        height = 1920;
        posX = world.centerX * 128;
        // Both branches below replace this value.
        posY = BattleCanvas.screenHeight * 128;
        side = s;
        if (s == 1) {
            // Side 1 starts near the top, half the world spacing down.
            posY = world.spacing / 2;
            // Speed passed to placeSprite for the fired sprite, in the ×128 scale. Example:
            // maxCount() of 15 gives 3413. Side 0 gets the negated value, so the two sides shoot
            // in opposite directions from opposite ends.
            moveSpeed = 51200 / BattleCanvas.maxCount();
        } else {
            // Side 0 sits on the bottom edge raised by half its height: 1920 / 2 = 960, which is
            // 7.5 screen units.
            posY = BattleCanvas.screenHeight * 128 - height / 2;
            moveSpeed = -51200 / BattleCanvas.maxCount();
        }
        // phaseTimer starts at 1 after a shot and rises once per update, so the reload comes when
        // it reaches 6, five updates after firing, provided liveCount is nonzero.
        phaseLimit = 5;
        // Loads the first sprite at the start position, so the world needs a free event slot by
        // now. On the first call pendingAction still holds its default 0, which respawn copies
        // into sprite.effect before clearing it.
        respawn();
        flashing = false;
        pendingAction = -1;
        colorBar = new ColorRamp(3);
        colorBar.add(16711680);
        colorBar.add(16776960);
        colorBar.add(65280);
    }

    // === Unit Management ===

    public final void attachUnit(Stats u, int i) {
        // The status code selects how the unit is drawn: 9 uses drawSimpleSprite, and any other
        // value picks sprite 481 + code in drawUnitSprite.
        unit = u;
        unit.setStatusCode(i);
    }

    public final void paint(Painter g) {
        int i = unit.getStatusCode();
        if (i == 9) {
            drawSimpleSprite(g);
        } else {
            drawUnitSprite(g);
        }
        // The indicator goes over the body, and the held sprite is drawn last, on top of both.
        drawIndicator(g);
        // Counted per paint, not per update, so blink rates and body frames follow the frame rate.
        frameCounter++;
        g.setColor(255);
        if (spriteActive) {
            // Once fired, spriteActive is false and the launched event is not drawn from here.
            sprite.drawAt(g, side);
        }
    }

    /**
     * During the intro it draws frames 0 to 4 from row side of sheet 530. After the intro, mode 1
     * uses sheet 529 and mode 2 uses sheet 531. Mode 0 draws nothing, which is where the melee and
     * double-attack actions end.
     */
    private void drawIndicator(Painter g) {
        int i = BattleCanvas.pixelsToCellX(posX);
        int j = BattleCanvas.pixelsToCellY(posY);
        SpriteLibrary resourcemanager = world.context.resources;

        if (animTimer > 0) {
            int k = 0;
            if (side == 1) {
                // Side 1 draws its intro 20 pixels lower.
                k = 20;
            }
            // animTimer counts 5 down to 1, so l runs 0 to 4.
            int l = 5 - animTimer;
            resourcemanager.drawResource(g, 530, side, l, i, j + k);
            return;
        }

        switch (mode) {
            case 0:
                break;

            case 1:
                // startHeal sets modeTimer to 12 and it counts down, so frames run 0 to 11.
                // freezeOpponent's 6 gives frames 0 to 5 below.
                int i1 = 12 - modeTimer;
                if (side == 1) {
                    j += 30;
                }
                resourcemanager.drawResource(g, 529, 1, i1, i, j);
                break;

            case 2:
                // freezeOpponent sets modeTimer to 6, so frames run 0 to 5.
                int j1 = 6 - modeTimer;
                resourcemanager.drawResource(g, 531, 0, j1, i, j);
                break;
        }
    }

    /**
     * Called only from update, and only on updates when no layer is busy. The intro runs first;
     * the mode timer starts only after it ends.
     */
    public final void tickTimers() {
        if (animTimer > 0) {
            animTimer--;
            if (animTimer == 0) {
                // The return means modeTimer is not lowered on the tick the mode begins, so the
                // first frame drawn is 12 - 12 = 0 for a heal.
                mode = nextMode;
            }
            return;
        }

        switch (mode) {
            case 0:
                return;

            default:
                // If a mode starts with modeTimer already 0, it falls back to mode 0 on its first
                // tick.
                if (modeTimer > 0) {
                    modeTimer--;
                }
                if (modeTimer == 0) {
                    mode = 0;
                }
                break;
        }
    }

    /**
     * i is the status index and j the time left on it, used as the frame. Only indexes 0 and 2
     * draw anything; the other statuses fall through.
     */
    private void drawStatusIcon(Painter g, int i, int j) {
        SpriteLibrary resourcemanager = world.context.resources;
        resourcemanager.getResourceValue(477, 8 + i);
        int k = BattleCanvas.pixelsToCellX(posX);
        int i1 = BattleCanvas.pixelsToCellY(posY);

        switch (i) {
            case 0:
                // Status 0 uses row 19 of sheet 477 for side 1 and row 8 for side 0. Its frame is
                // the time left, counting down from the 100 set by doubleAttack.
                if (side == 1) {
                    i += 19;
                } else {
                    i += 8;
                }
                resourcemanager.drawResource(g, 477, i, j, k, i1);
                break;

            case 2:
                // freezeOpponent sets status 2 to 50, so j1 is the number of updates since then.
                // Each side splits it over three rows, and the last row restarts its frame at 0.
                int j1 = 50 - j;
                // j runs 50 down to 1, so j1 runs 0 to 49. Example: j = 5 gives j1 = 45, which is
                // row 2 on side 0 and row 6, frame 2, on side 1.
                switch (side) {
                    case 0:
                        if (j1 < 23) {
                            resourcemanager.drawResource(g, 531, 1, j1, k, i1);
                        } else if (j1 < 46) {
                            resourcemanager.drawResource(g, 531, 2, j1, k, i1);
                        } else {
                            resourcemanager.drawResource(g, 531, 3, j1 - 46, k, i1);
                        }
                        break;

                    case 1:
                        if (j1 < 15) {
                            resourcemanager.drawResource(g, 531, 4, j1, k, i1);
                        } else if (j1 < 43) {
                            resourcemanager.drawResource(g, 531, 5, j1, k, i1);
                        } else {
                            resourcemanager.drawResource(g, 531, 6, j1 - 43, k, i1);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Draws a 32×37 portrait box: bottom-left for side 0, top-right otherwise. It then draws the
     * panel frame, the bars and the counter.
     */
    public final void drawPanel(Painter g) {
        SpriteLibrary g2 = world.context.resources;

        if (side == 0) {
            int i = 0;
            // The box's top edge is 38 pixels above the screen bottom.
            int j = (world.context.screenHeight - 38) + i;
            g.setClip(4, j, 32, 37);

            if (world.hasPartner()) {
                // Draw status color bar
                if (unit.getPendingChange() == 0 || world.state != 0 || frameCounter % 2 == 0) {
                    g.setColor(9231334);
                } else if (unit.getPendingChange() < 0) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xff00);
                }
                g.fillRect(4, j, 32, 37);

                // Draw character portrait
                g2.drawResource(g, 481 + world.partyIndex, 2, 0, 4, j);
            } else {
                if (unit.getPendingChange() == 0 || frameCounter % 2 == 0) {
                    g.setColor(5380616);
                } else if (unit.getPendingChange() < 0) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xff00);
                }
                g.fillRect(4, j, 32, 37);
                g2.drawResource(g, 498, 0, 0, 4, j);
            }
            // The clip goes back to the full screen so the frame and bars are not confined to the
            // box.
            g.setClip(0, 0, world.context.screenWidth, world.context.screenHeight);
            g2.drawResource(g, 475, 3, 0, 0, world.context.screenHeight);
            // The bar sits 70 pixels in and 21 pixels above the bottom.
            drawBar(g, 70, world.context.screenHeight - 21);

        } else {
            g.setColor(4335664);
            // Right panel - clip just the icon area
            int i = world.context.screenWidth - 4 - 32; // x position (right edge - width)
            int j = 0; // y position (top edge)
            g.setClip(i, j, 32, 37); // Set clip to icon area
            if (world.hasPartner()) {
                if (unit.getPendingChange() == 0 || world.state != 0 || frameCounter % 2 == 0) {
                    g.setColor(9231334);
                } else if (unit.getPendingChange() < 0) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xff00);
                }
                g.fillRect(i, j, 32, 37);
                g2.drawResource(g, 481 + world.allyIndex, 2, 0, i, j);
            } else {
                if (unit.getPendingChange() == 0 || frameCounter % 2 == 0) {
                    g.setColor(5380616);
                } else if (unit.getPendingChange() < 0) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xff00);
                }

                g.fillRect(i, j, 32, 37);
                // Without a partner, side 1's portrait sheet is world.currentEffect(). drawCounter
                // turns the same id into a row by subtracting 498.
                g2.drawResource(g, world.currentEffect(), 0, 0, i, j);
            }

            g.setClip(0, 0, world.context.screenWidth, world.context.screenHeight);

            // Draw panel frame
            g2.drawResource(g, 475, 2, 0, world.context.screenWidth, 0);

            int k = 0;
            drawBarRight(g, 104, 18);
        }
        drawCounter(g);
    }

    /**
     * Draws a 24×23 black box with the condition icon: near the bottom-right for side 0, at (62,
     * 7) otherwise. When charged, an outline shows on 2 of every 4 calls. When not charged, row 6
     * is drawn over the icon.
     */
    public final void drawUnitInfo(Painter g) {
        SpriteLibrary resourcemanager = world.context.resources;
        int i, j;

        if (side == 0) {
            i = world.context.screenWidth - 89;
            j = world.context.screenHeight - 30;
        } else {
            i = 62;
            j = 7;
        }

        int k = j;
        g.setColor(0);
        g.fillRect(i, k, 24, 23);

        resourcemanager.drawResource(g, 478, unit.getCondition(), 0, i, k);

        if (isFullyCharged()) {
            if (unit.getCondition() != 6) {
                blinkCounter++;
                // blinkCounter only advances here, so the blink rate follows how often this is
                // called while charged.
                if (blinkCounter % 4 < 2) {
                    g.setColor(11189196);
                    g.drawRect(i, k, 23, 22);
                }
            }
        } else {
            resourcemanager.drawResource(g, 478, 6, 0, i, k);
        }
    }

    private void drawCounter(Painter g) {
        SpriteLibrary resourcemanager = world.context.resources;
        if (side == 0) {
            int i = 0;
            int j = (world.context.screenHeight - 21) - 5 + i;
            resourcemanager.drawResource(g, 519, 0, 0, 45, j);
        } else {
            int k = 0;
            int l = 0;
            int i1 = BattleCanvas.screenWidth - 45 + k;
            int j1 = 13 + l;
            // Example: a currentEffect() of 500 gives row 2.
            resourcemanager.drawResource(g, 519, world.currentEffect() - 498, 0, i1, j1);
        }
    }

    /**
     * Condition 6 is never charged. Otherwise the bonus must equal the maximum exactly, while
     * performAction and isBlocked accept a bonus at or above it.
     */
    private boolean isFullyCharged() {
        if (unit.getCondition() == 6) {
            return false;
        }
        if (unit.getBonus() == unit.getMaxValue()) {
            return true;
        }
        return false;
    }

    /**
     * Each status with time left draws its row of sheet 477 at one fixed spot per side, so active
     * markers stack in the same place. drawTick supplies the frame and advances once per call.
     */
    public final void drawMarkers(Painter g) {
        SpriteLibrary resourcemanager = world.context.resources;

        if (side == 0) {
            for (int i = 0; i < 8; i++) {
                if (getStatusTimer(i) > 0) {
                    resourcemanager.drawResource(g, 477, i, drawTick, 14, (world.context.screenHeight - 38) + 15);
                }
            }

        } else {
            for (int j = 0; j < 8; j++) {
                if (getStatusTimer(j) > 0) {
                    world.context.resources.drawResource(g, 477, j, drawTick, (world.context.screenWidth - 4) + 10, 0 + 20);
                }
            }

        }
        drawTick++;
    }

    // === Health & Bonus Bars ===

    private void drawBar(Painter g, int x, int y) {
        // Widths are pixels out of 66, not percents. Example: hp 45 of base 90 gives 33, and a
        // bonus of 30 of 120 gives 16. getBaseHp and getMaxValue must be nonzero.
        byte barWidth = 66;
        int healthPercent = barWidth * unit.getHp() / unit.getBaseHp();
        int bonusPercent = barWidth * unit.getBonus() / unit.getMaxValue();
        SpriteLibrary resourcemanager = world.context.resources;

        // The caller's clip is saved so it can be restored after the two clipped draws below.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (unit.getHp() > 0) {
            // A minimum of 2 keeps a sliver visible: hp 1 of 90 gives 66 / 90 = 0, which becomes
            // 2.
            healthPercent = Math.max(healthPercent, 2);
        }
        if (unit.getBonus() > 0) {
            bonusPercent = Math.max(bonusPercent, 2);
        }

        // Draw health/bonus bar background
        g.setClip(x, y, healthPercent, 40);
        // Full-length bar sprites are clipped to the filled width: health on row 4, and bonus on
        // row 6, 11 pixels lower.
        resourcemanager.drawResource(g, 475, 4, 0, x, y);
        g.setClip(x, y, bonusPercent, 40);
        resourcemanager.drawResource(g, 475, 6, 0, x, y + 11);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Draw state indicators
        if (unit.getPendingChange() > 0) {
            // A queued gain plays sheet 522 at the right end of the fill.
            resourcemanager.drawResource(g, 522, 0, frameCounter, x + healthPercent, y);
        } else if (unit.getPendingChange() < 0) {
            // Example: a pending -18 with base 90 gives 13 pixels. It is capped at the fill and
            // drawn ending at the fill's end, covering the part about to be lost.
            int newHealth = (-barWidth * unit.getPendingChange()) / unit.getBaseHp();
            if (newHealth > healthPercent) {
                newHealth = healthPercent;
            }
            g.setColor(0xad638a);
            g.fillRect((x + healthPercent) - newHealth, y, newHealth, 5);
        } else if (unit.getHp() > 0) {
            // With nothing queued and the unit alive, an end cap marks the fill's edge.
            resourcemanager.drawResource(g, 475, 5, 0, x + healthPercent, y);
        }

        if (unit.getBonus() > 0) {
            resourcemanager.drawResource(g, 475, 7, 0, x + bonusPercent, y + 11);
        }

        g.setColor(0xffc000);
    }

    private void drawBarRight(Painter g, int x, int y) {
        byte barWidth = 66;
        // Mirrors drawBar, with both fills anchored to x + 66. Example: x = 104 with a health
        // width of 33 clips from 137 to 170.
        int healthPercent = barWidth * unit.getHp() / unit.getBaseHp();
        int bonusPercent = barWidth * unit.getBonus() / unit.getMaxValue();
        SpriteLibrary resourcemanager = world.context.resources;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (unit.getHp() > 0) {
            healthPercent = Math.max(healthPercent, 2);
        }
        if (unit.getBonus() > 0) {
            bonusPercent = Math.max(bonusPercent, 2);
        }

          // Draw health background - RIGHT PANEL VERSION
        // Health bar drains from right to left
        g.setClip(x + (66 - healthPercent), y, healthPercent, 40);
        resourcemanager.drawResource(g, 475, 4, 0, x, y);

        // Draw bonus background - RIGHT PANEL VERSION  
        // Bonus bar also aligned to right edge
        g.setClip(x + (66 - bonusPercent), y, bonusPercent, 40);
        resourcemanager.drawResource(g, 475, 6, 0, x, y + 11);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Draw effects - RIGHT PANEL VERSION
        if (unit.getPendingChange() > 0) {
            // Healing effect - shows at the start of the health fill
            resourcemanager.drawResource(g, 522, 0, frameCounter, (x + 66) - healthPercent, y);
        } else if (unit.getPendingChange() < 0) {
            // Damage indicator
                        int newHealth = (-barWidth * unit.getPendingChange()) / unit.getBaseHp();
            if (newHealth > healthPercent) {
                newHealth = healthPercent;
            }

            g.setColor(0xad638a);
            // Here the damage overlay starts at the fill's left end, which is the end that shrinks
            // on this side.
            g.fillRect(x + (66 - healthPercent), y, newHealth, 5);
     } else if (unit.getHp() > 0) {
           // Normal health fill - RIGHT PANEL
            resourcemanager.drawResource(g, 475, 5, 0, (x + 66 - healthPercent) + 2, y);
        }

        // The bonus cap sits two pixels inside the bonus fill's left end.
        if (unit.getBonus() > 0) {
            // Bonus fill - RIGHT PANEL
            resourcemanager.drawResource(g, 475, 7, 0, (x + 66 - bonusPercent) + 2, y + 11);
        }
    }

    // === Input ===
    public final void changeHp(int amount) {
        // Only queues the change. update applies it through applyPendingChange on a tick when no
        // layer is busy, and until then the panel flashes and the bar shows it. When isKey2Invalid
        // is true, the amount is dropped.
        if (BattleCanvas.isKey2Invalid()) {
            return;
        }
        unit.addPendingChange(amount);
    }

    // ===Input Handling===
    public final void handleKeyAction(int dir) {
        // The screen-shake offset shifts both movement limits by the same amount.
        int scrollOffset = world.shakeOffset * 128;

        switch (dir) {
            case 1: // Move left
                // Flashing blocks movement, but the held sprite is still lined up with the unit.
                if (!flashing) {
                    // The step per call is exp*1280/maxCount in ×128 units. Example:
                    // getNextLevelExp() of 3 and maxCount() of 15 give 256, two screen units.
                    int speed = unit.getNextLevelExp() * 128 * 10 / BattleCanvas.maxCount();
                    moved = true;
                    posX -= speed;
                    // With width 5120 the left limit is 2560, 20 screen units, plus the shake
                    // offset.
                    int minX = (width / 2) + scrollOffset;
                    if (posX < minX) {
                        posX = minX;
                    }
                }
                // Keeps the held sprite over the unit so it launches from the current x.
                if (spriteActive) {
                    sprite.posX = posX;
                }
                break;

            case 2: // Move right
                if (!flashing) {
                    moved = true;
                    int speed = unit.getNextLevelExp() * 128 * 10 / BattleCanvas.maxCount();
                    posX += speed;
                    int maxX = (BattleCanvas.screenWidth * 128 - width / 2) + scrollOffset;
                    if (posX > maxX) {
                        posX = maxX;
                    }
                }
                if (spriteActive) {
                    sprite.posX = posX;
                }
                break;

            case 3:
                // Side 1 ignores the cooldown. Side 0 can fire again only after 10 updates have
                // lowered it to 0.
                if (side != 0 || cooldown <= 0) {
                    // No shot while the world is animating or while reloading.
                    if (!world.animating && phaseTimer == 0) {
                        phaseTimer = 1;
                        cooldown = 10;
                        // The effect length comes from row 14 of sheet 474, and drawUnitSprite
                        // counts it down.
                        effectFrame = (byte) world.context.resources.getResourceValue(474, 14);
                        if (side == 1) {
                            // Side 1's sprite is moved 1536 units, 12 screen units, before launch.
                            sprite.posY += 0x600;
                        }
                        world.placeSprite(sprite, 0, moveSpeed);
                        sprite.owner = side;
                        sprite.stamp = BattleCanvas.timeStamp();
                        // After release, update no longer copies pendingAction onto this sprite
                        // and paint no longer draws it, until respawn loads a new one.
                        spriteActive = false;
                    }
                }
                break;
        }
    }

    // ===Update Loop===
    public final void update() {
        // The cooldown falls on every update, including animating ones.
        if (cooldown > 0) {
            cooldown--;
        }

        if (!world.animating) {
            boolean flag = true;
            // Any layer that holds a scratch sprite or is in state 4 pauses the block below.
            for (int i = 0; i < world.layers.length; i++) {
                if (world.layers[i].scratch != null || world.layers[i].state == 4) {
                    flag = false;
                    break;
                }
            }

            // Timers, bonus growth, pending changes and the death check advance only when no layer
            // has a scratch sprite or a state of 4.
            if (flag) {
                tickTimers();
                int frozenTime = getStatusTimer(2);
                // The bonus grows only when not frozen, when the condition is not 6, and when no
                // world effect timer such as bombs is running.
                if (frozenTime == 0 && unit.getCondition() != 6 && world.effectTimer == 0) {
                    unit.growBonus();
                }
                unit.applyPendingChange();
                // setSkipAnim(true) right after makes this fire once until skipAnim is cleared.
                // winnerSide receives the number of the side whose hp reached zero.
                if (!world.animating && !world.skipAnim && unit.getHp() <= 0) {
                    world.winnerSide = side;
                    if (side == 1) {
                        // Only side 1 hands its level progress and time to the world.
                        world.attackBonus = unit.getLevelProgress();
                        world.defenseBonus = unit.getTime();
                    }
                    world.setSkipAnim(true);
                }

                if (side == 0) {
                    // Auto-trigger special menu when fully charged
                    if (!world.isFlagSet(18)) {
                        if (isFullyCharged()) {
                            world.openMessagePanel(18, 0, 0);
                        }
                    }
                }
            }
            // Update status effect timers
            decayStatus();
            if (phaseTimer > 0) {
                phaseTimer++;
                // When liveCount is 0, phaseTimer keeps rising and no new sprite is loaded.
                if (phaseTimer > phaseLimit && world.liveCount != 0) {
                    respawn();
                    // wantsReset is one-shot: it marks only the next loaded sprite with effect 1.
                    if (wantsReset) {
                        sprite.effect = 1;
                        wantsReset = false;
                    }
                }
            }
            if(world.dirty) {
                // When the world is marked dirty, a held sprite whose choiceOrder entry is -1 gets
                // a new target.
                if (world.liveCount != 0 && spriteActive && world.choiceOrder[sprite.frameIndex] == -1) {
                    sprite.frameIndex = world.pickNextTarget();
                }
            }
            // Without a held sprite the code waits, and respawn consumes it later.
            if(pendingAction != -1) {
                if (spriteActive) {
                    sprite.effect = pendingAction;
                    pendingAction = -1;
                }
            }

            if (side == 1) {
                updateAi();
            }
        } else {
            // While the world animates, only the held sprite ticks; timers, reloading and the AI
            // wait.
            if (spriteActive) {
                sprite.tick();
            }
        }

        if (flashing) {
            flashTimer++;
            // Flashing ends on the update that takes flashTimer past tileMap[0][1]. Example: a
            // limit of 20 lasts 21 updates.
            if (flashTimer > world.tileMap[0][1]) {
                flashing = false;
                flashTimer = 0;
            }
        }
    }

    private void respawn() {
        // The target is chosen before a slot is taken, and the slot comes from firstFreeSlot, so a
        // free event must exist.
        byte dir = (byte) world.pickNextTarget();
        attachSprite(world.events[world.firstFreeSlot()], dir);
        spriteActive = true;
        phaseTimer = 0;
        if (pendingAction != -1) {
            sprite.effect = pendingAction;
            pendingAction = -1;
        }
    }

    private void attachSprite(Event event, byte dir) {
        sprite = event;
        if (side == 0) {

        }
        // Type 3 at the unit's current position, using the world spacing and the chosen target.
        sprite.set((byte) 3, posX, posY, world.spacing, dir);
        // Shot counters restart for each loaded sprite.
        sprite.shotIndex = 0;
        sprite.shotCount = 0;
    }

    /**
     * Holds code for the next sprite; update or respawn puts it on the sprite, as with any held
     * pendingAction.
     */
    public final void disable(int code) {
        pendingAction = code;
    }

    public final void notifyWorld(int mode) {
        // The world decides what mode does for this unit.
        world.applyAction(this, mode);
    }

    // === AI ===

    private void updateAi() {
        // The guards run in order: disabled, world effect timer, busy layers, isBlocked (which may
        // spend the charge), then the freeze status.
        if (disabled)
            return;

        if (world.effectTimer > 0)
            return;

        for (int i = 0; i < world.layers.length; i++) {
            if (world.layers[i].scratch != null || world.layers[i].state == 4) {
                return;
            }
        }

        if (isBlocked())
            return;

        if (statusTimers[2] > 0)
            return;

        switch (state) {

            case 0: // IDLE - pick next action
                // One update is used up per call while waiting.
                if (waitTimer > 0) {
                    waitTimer--;
                    break;
                }

                if (targetSprite == null) {
                    state = 1;
                    targetSprite = null;
                } else {
                    state = 2;
                }
                break;

            case 1: // FIND_TARGET
                // No search while reloading or animating; the AI idles for 5 updates and tries
                // again.
                if (world.animating || phaseTimer != 0) {
                    state = 0;
                    waitTimer = 5;
                    break;
                }

                targetSprite = world.findMostAdvanced();

                if (targetSprite == null) {
                    // Until a target exists, each search call also takes one wander step, which
                    // may fire.
                    updateWander();  // No targets - wander
                }

                if (targetSprite != null) {
                    // After a target is found, the AI idles 5 updates, and state 0 then sends it
                    // to state 2.
                    state = 0;
                    waitTimer = 5;
                }
                break;

            case 2: // MOVE_TO
                // A target that is not ready, or that is popping, is dropped and the search starts
                // again.
                if (targetSprite == null || !targetSprite.isReady() || targetSprite.popping > 0) {
                    state = 1;
                    targetSprite = null;
                    break;
                }

                // minX is the lower limit and maxX the upper. A target outside the span
                // this unit can reach is dropped.
                int minX = (world.shakeOffset * 128) + width / 2;
                int maxX = (world.shakeOffset * 128) + (BattleCanvas.screenWidth * 128 - width / 2);

                if (targetSprite.posX < minX || targetSprite.posX > maxX) {
                    state = 1;
                    targetSprite = null;
                    break;
                }

                int newX = targetSprite.posX;
                // j is the signed distance in ×128 units. k is the closing distance; a
                // getNextLevelExp() of 3 gives 384, 3 screen units.
                int j = newX - posX;
                int k = unit.getNextLevelExp() * 128;

                if (Math.abs(j) < k) {
                    // In range - finish approach and attack
                    sprite.posX = newX;
                    // The unit snaps to the side the target faces: scaleX to the left of it, or
                    // two of the sprite's cellX to the right.
                    if (targetSprite.turn < 0) {
                        posX = newX - world.scaleX;
                        sprite.posX = newX - world.scaleX;
                    } else {
                        posX = newX + sprite.cellX * 2;
                        sprite.posX = newX + sprite.cellX * 2;
                    }
                    // The shot comes on the next AI update.
                    state = 3;
                } else {
                    // Move toward target
                    if (j < 0) {
                        handleKeyAction(1);
                    } else {
                        handleKeyAction(2);
                    }
                }
                // Set even when snapping, so drawSimpleSprite shows a walk frame.
                moved = true;
                break;

            case 3: // ATTACK
                // handleKeyAction may refuse the shot, for example while reloading, but the target
                // is cleared either way.
                handleKeyAction(3);
                targetSprite = null;
                // A higher mapGroup shortens the pause: 0 gives 15 updates, 2 gives 5, and 15 or
                // more gives 0.
                waitTimer = 15 / (world.mapGroup + 1);
                state = 0;
                break;

            case 100: // WANDER
                // Fires in place on every tenth call while loaded, and never moves.
                if (phaseTimer == 0) {
                    idleCounter++;
                    if (idleCounter >= 10) {
                        handleKeyAction(3);
                        idleCounter = 0;
                    }
                }
                break;
        }
    }

    private boolean isBlocked() {
        // Returns false while frozen or while the world animates or the unit reloads, so the
        // charge is spent only when loaded and no animation is running.
        if (getStatusTimer(2) > 0) {
            return false;
        }

        if (world.animating || phaseTimer != 0) {
            return false;
        }

        int currentBonus = unit.getBonus();
        int maxBonus = unit.getMaxValue();

        if (currentBonus >= maxBonus) {
            // This spends the charge and returns true, so the AI does nothing else on that update.
            performAction();
            return true;
        }

        // During the intro of a special action, the AI also waits.
        if (animTimer > 0) {
            return true;
        }

        return false;
    }

    private void updateWander() {
        // When loaded, a shot goes off on every tenth call.
        if (phaseTimer == 0) {
            idleCounter++;
            if (idleCounter >= 10) {
                handleKeyAction(3);
                idleCounter = 0;
                return;
            }
        } else {

            // While reloading, the unit walks one step per call until retryCount runs out.
            if (retryCount > 0) {

                if (turnLeft) {
                    handleKeyAction(2);  // Move right
                } else {
                    handleKeyAction(1);  // Move left
                }
                retryCount--;
                return;
            }
            // A new run of 10 plus randomBelow(10) steps is chosen, and this call itself does not
            // move.
            retryCount = 10 + world.randomBelow(10);
            // The margin is 1280, 10 screen units, compared against posX without the shake offset.
            int boundary = width / 4;

            if (posX <= boundary) {
                // True makes the walk use action 2, leading away from the left edge; near the
                // right edge, false leads back with action 1.
                turnLeft = true;
            } else if (posX >= (BattleCanvas.screenWidth * 128 - boundary)) {
                turnLeft = false;
            } else {
                turnLeft = world.randomBelow(10) >= 5;
            }
        }
    }

    // === Actions ===
    public final void performAction() {
        // Nothing happens once the battle has ended (skipAnim) or while animating, and the charge
        // is kept.
        if (world.skipAnim || world.animating) {
            return;
        }

        int currentBonus = unit.getBonus();
        int maxBonus = unit.getMaxValue();

        if (currentBonus < maxBonus) {
            return;
        }

        // Reset bonus for action
       unit.addBonus(-unit.getBonus());

        int condition = unit.getCondition();
        switch (condition) {
            case 0:
                startHeal();
                break;
            case 1:
                freezeOpponent();
                break;
            case 2:
                startBombs();
                break;
            case 3:
                enterMeleeMode();
                break;
            case 5:
                doubleAttack();
                break;
        }
        if(side == 0) {
            // Only side 0 adds PP to the move of its condition.
            syncUnitMode();
        }
    }

    private void syncUnitMode() {
        int condition = unit.getCondition();
        unit.incrementPp(condition);
    }

    public final void setStatus(int index, int val) {
        // The value is cast to short, so values above 32767 wrap. index must be 0 to 7.
        statusTimers[index] = (short) val;
    }

    public final int getStatusTimer(int type) {
        return statusTimers[type];
    }

    private void decayStatus() {
        // Each timer drops by one per call and stops at 0.
        for (int i = 0; i < statusTimers.length; i++) {
            if (statusTimers[i] > 0) {
                statusTimers[i]--;
            }
        }
    }

    private void startBombs() {
       // Uses GameState's library rather than world.context. The same count goes to effectTimer,
       // which blocks bonus growth and the AI while it is positive.
       bombCount = GameState.getInstance().resources.getResourceValue(479, 0);
       world.effectTimer = bombCount;
    }

    private void freezeOpponent() {
        // The opponent is frozen for 50 updates: its AI returns early, its bonus stops growing,
        // and drawStatusIcon plays the freeze rows.
        world.units[1 - side].setStatus(2, 50);
        world.startFade();
        // After the 5-tick intro, mode 2 runs for 6 ticks.
        animTimer = 5;
        nextMode = 2;
        mode = 0;
        modeTimer = 6;
    }

    private int startHeal() {
        if (BattleCanvas.isKey2Invalid()) {
            return 0;
        }
        // Example: base hp 90 queues +18. When isKey2Invalid is true this returns 0 with no effect,
        // since changeHp would ignore it too.
        int healAmount = unit.getBaseHp() / 5;
        changeHp(healAmount);
        world.startFade();
        animTimer = 5;
        nextMode = 1;
        mode = 0;
        modeTimer = 12;
        // performAction ignores this return value.
        return healAmount;
    }

    private void enterMeleeMode() {
        // A random slot from the world, together with this side, drives the shake. There is an
        // intro but no mode animation afterwards.
        int k = world.pickRandomSlot();
        world.startShake(side, k);
        world.startFade();
        animTimer = 5;
        nextMode = 0;
        mode = 0;
        modeTimer = 0;
    }

    private void doubleAttack() {
        // Status 0 lasts 100 updates and is drawn through drawStatusIcon.
        setStatus(0, 100);
        world.startFade();
        animTimer = 5;
        nextMode = 0;
        mode = 0;
        modeTimer = 0;
    }

    public final void drawCountdown(Painter g) {
        // current counts up from 0 as bombs are spent. The range box shows only while current is
        // from 10 to max - 3.
        if (bombCount > 0) {
            SpriteLibrary res = GameState.getInstance().resources;
            int max = res.getResourceValue(479, 0);
            g.setColor(0xffffff);
            int current = max - bombCount;

            if (side == 0) {
               int condition = unit.getCondition();
               int rangePp = unit.getMovePpOrDefault(condition);
               // PP for the current condition selects a tier, and the range grows by one spacing
               // per tier above 1.
               int rangeTilesIdx = LevelTable.getTable().indexFor(rangePp);

                if (current >= 10 && current < max - 2 && rangeTilesIdx > 1) {
                    // Example: tier 3 with a spacing of 16 cells gives 32, a box 64 wide centered
                    // on the unit.
                    int range = BattleCanvas.pixelsToCell(world.spacing) * (rangeTilesIdx - 1);
                    int centerX = BattleCanvas.pixelsToCellX(posX);
                    int centerY = BattleCanvas.pixelsToCellY(posY);
                    // Side 0's box rises above the unit and stops 20 pixels short of a full screen
                    // height.
                    g.fillRect(centerX - range, centerY - BattleCanvas.screenHeight, range * 2, BattleCanvas.screenHeight - 20);
                }
                int frameIdx = (rangeTilesIdx - 1) + (side * 5);
                res.drawResource(g, 479, frameIdx, current, BattleCanvas.pixelsToCellX(posX), BattleCanvas.pixelsToCellY(posY) - 20);
            } else {
                int centerX = BattleCanvas.pixelsToCellX(posX);
                int centerY = BattleCanvas.pixelsToCellY(posY) + 20;

                if (current >= 10 && current < max - 2) {
                    // Side 1 always uses one spacing, and its box extends down from 20 pixels
                    // below the unit.
                    int range = BattleCanvas.pixelsToCell(world.spacing) * 1;
                    g.fillRect(centerX - range, centerY, range * 2, BattleCanvas.screenHeight);
                }

                // Side 1 uses row 6; side 0 uses row tier - 1.
                int frameIdx = 1 + (side * 5);
                res.drawResource(g, 479, frameIdx, current, centerX, centerY);
            }
        }
    }

    public final void decrementBombs() {
        if (bombCount > 0) {
            // Example: a bombCount of 3 sets state 11 and drops to 2. The next two calls set state
            // 0, leaving 0.
            if (bombCount > 2) {
                world.state = 11;
            } else {
                world.state = 0;
            }
            bombCount--;
        }
    }

    private void drawUnitSprite(Painter g) {
        SpriteLibrary resourcemanager = world.context.resources;
        int i = BattleCanvas.pixelsToCellX(posX);
        int j = BattleCanvas.pixelsToCellY(posY);
        int k = 0;
        // On the second reload tick, the top layer shifts 3 pixels: down for side 0, up for side
        // 1.
        if (phaseTimer == 2) {
            k = side != 0 ? -3 : 3;
        }

        // While bombs run, the shake replaces the recoil: ticks 4 to 8 alternate 3 and 2, tick 9
        // gives 1, and all others give 0.
        if (bombCount > 0) {
            int max = resourcemanager.getResourceValue(479, 0);
            int bombTimer = max - bombCount;
            k = 0;
            if (bombTimer >= 4) {
                if (bombTimer < 9) {
                    k = bombTimer % 2 != 0 ? 2 : 3;
                } else if (bombTimer == 9) {
                    k = 1;
                }
            }
        }
        if( world.hasPartner()) {
            // Example: hp 30 of 90 gives 33. The body is drawn, and damage row 2 covers it.
            int i1 = unit.getHp() * 100 / unit.getBaseHp();
            if(i1 > 20) {
                resourcemanager.drawResource(g, 481 + unit.getStatusCode(), side, frameCounter, i, j);
            }
            // Above 80 there is no damage overlay. The bands are 61–80, 41–60 and 21–40, and row 3
            // covers 20 and below.
            if (i1 <= 80) {
                if (i1 > 60) {
                    resourcemanager.drawResource(g, 521, 0, frameCounter, i, j);
                } else if (i1 > 40) {
                    resourcemanager.drawResource(g, 521, 1, frameCounter, i, j);
                } else if (i1 > 20) {
                    resourcemanager.drawResource(g, 521, 2, frameCounter, i, j);
                } else {
                    resourcemanager.drawResource(g, 521, 3, frameCounter, i, j);
                }
            }
            // Active statuses other than the freeze are drawn beneath the top layer, each circled.
            for (int k1 = 0; k1 < statusTimers.length; k1++) {
                if (statusTimers[k1] > 0 && k1 != 2) {
                    drawStatusIcon(g, k1, statusTimers[k1]);
                    g.setColor(0);
                    g.drawArc(i - 10, j - 10, 20, 20, 0, 360);
                }
            }

            if (effectFrame > 0) {
                int l1 = resourcemanager.getResourceValue(474, 14 + side);
                resourcemanager.drawResource(g, 474, 14 + side, l1 - effectFrame, i, j);
                // Lowered once per paint, so the firing effect plays out at the frame rate.
                effectFrame--;
            }

            resourcemanager.drawResource(g, 481 + world.partyIndex, 3, side, i, j+k);
            // The freeze is drawn last, so it covers the unit.
            if (statusTimers[2] > 0) {
                drawStatusIcon(g, 2, statusTimers[2]);
            }
            return;
        } else {
            for (int j1 = 0; j1 < statusTimers.length; j1++) {
                if (statusTimers[j1] > 0 && j1 != 2) {
                    drawStatusIcon(g, j1, statusTimers[j1]);
                    g.setColor(0);
                    g.drawArc(i - 10, j - 10, 20, 20, 0, 360);
                }
            }
            // Without a partner, the unit uses row side + 1 of sheet 498.
            resourcemanager.drawResource(g, 498, side + 1, frameCounter, i, j+k);
            if (statusTimers[2] > 0) {
                drawStatusIcon(g, 2, statusTimers[2]);
            }
        }
    }

    private void drawSimpleSprite(Painter g) {
        // Draws nothing when isKey13Invalid is true.
        if (BattleCanvas.isKey13Invalid()) {
            return;
        }
        SpriteLibrary resourcemanager = world.context.resources;
        int j = BattleCanvas.pixelsToCellX(posX);
        int k = BattleCanvas.pixelsToCellY(posY);
        if (moved) {
            resourcemanager.drawResource(g, 490, 4, frameCounter, j, k);
            // Clearing moved here makes the walk frame show only on paints that follow a step.
            moved = false;
        } else if (phaseTimer > 0) {
            // The reload frames start at 0 on the update after firing.
            resourcemanager.drawResource(g, 490, 5, phaseTimer - 1, j, k);
        } else {
            resourcemanager.drawResource(g, 490, 6, frameCounter, j, k);
        }
        // This form circles every active status, including the freeze.
        for (int l = 0; l < statusTimers.length; l++) {
            if (statusTimers[l] > 0) {
                drawStatusIcon(g, l, statusTimers[l]);
                g.setColor(0);
                g.drawArc(j - 10, k - 10, 20, 20, 0, 360);
            }
        }
    }
}
