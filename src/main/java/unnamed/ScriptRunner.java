/*
 * Runs one script command at a time, where each command is a short array whose first element picks
 * the operation and whose later elements carry its arguments. A caller uses prepare to set up
 * state, then calls handleInput, runCommand, advanceFrame and draw on the same array, and the
 * return value of tryConsume, finish or cancel decides how operation 5 ends. runCommand sets the
 * public dirty flag when the command has completed and clears the shared working state in the same
 * call. Several operations keep their own frame or scroll counter in cmd[3], so the array itself
 * holds part of the state between calls. The cursor, offset, label tables, panel geometry, dialog
 * box and command queue are shared by all operations, and each operation reads them in its own
 * way.
 */
package unnamed;

/**
 * Holds per-command working state that reset() clears whenever a command completes, so each
 * operation relies on its own prepare case to fill in the fields it reads.
 */
public final class ScriptRunner implements LayoutConstants {
    private GameScreen input = null;
    private GameSession gameModel = null;
    private SpriteLibrary sprites;
    /**
     * runCommand clears this at the start of every call and sets it true only on the call that
     * completes the current command.
     */
    public boolean dirty = false;
    /**
     * Each operation reads this differently. For 3 it is the chosen value between the enemy
     * party's hp and base hp. For 4 it is the selected option index. For 14 it is the position the
     * text must scroll past. For 19 it is a frame count.
     */
    private int cursor = 0;
    /**
     * Used only by operation 3: the amount chosen above the enemy party's current hp, which is
     * also the time that a confirm spends.
     */
    private int offset = 0;
    /**
     * Filled by prepare for operations 3, 4, 8, 9 and 14 and set to null by reset, so the draws
     * and lookups that read it depend on prepare having run first.
     */
    private String[] labels = null;
    private String[] options = null;
    /**
     * Panel rectangle computed in prepare for operations 14 and 24 and reused by their draw cases.
     */
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private DialogBox dialog = null;
    private CommandQueue commands = null;

    /**
     * Sets up state for a command before it first runs. Operations not listed here need no setup.
     */
    public final void prepare(short[] cmd) {
        switch (cmd[0]) {
            case 0:
                // The queue is reset before it is opened so that entries from an earlier command
                // cannot carry over.
                this.commands.reset();
                this.commands.open(401, -1, 346, 48 + cmd[1], cmd[2]);
                return;
            case 3:
                this.labels = ((StringTable) this.sprites.getResource(349)).strings;
                // The cursor starts at the current hp, which is the lower bound that adjustScroll
                // clamps to.
                this.cursor = this.gameModel.saver.enemyParty.getHp();
                return;
            case 4:
                this.cursor = 0;
                this.labels = ((StringTable) this.sprites.getResource(349)).strings;
                this.options = ((StringTable) this.sprites.getResource(350)).strings;
                return;
            case 5:
                GameScreen.stopMusic();
                // Resources used by the menu screens are released before control passes to the
                // saver's stage, which receives cmd[1] through cmd[5].
                this.sprites.releaseResource(457);
                this.sprites.releaseResource(402);
                this.sprites.releaseResource(401);
                this.sprites.releaseResource(481 + this.gameModel.saver.partyIndex);
                this.gameModel.registerRecordIds(false);
                this.gameModel.saver.enterStage(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5]);
                return;
            case 8:
                this.labels = ((StringTable) this.sprites.getResource(342)).strings;
                return;
            case 9:
                this.labels = ((StringTable) this.sprites.getResource(342)).strings;
                return;
            case 11:
                // cmd[3] is the animation frame counter that runCommand (op 11) and advanceFrame
                // (op 12) step, so it starts at frame 0.
                cmd[3] = 0;
                return;
            case 12:
                cmd[3] = 0;
                return;
            case 14:
                this.panelWidth = LayoutConstants.values[20];
                this.panelHeight = LayoutConstants.values[21];
                // Centres the panel horizontally and centres it vertically in the band that starts
                // at values[0] and is values[1] tall. Example: screen width 240 and panel width
                // 200 give panelX 20.
                this.panelX = GameCanvas.getInstance().screenWidth / 2 - this.panelWidth / 2;
                this.panelY = LayoutConstants.values[0] + LayoutConstants.values[1] / 2 - this.panelHeight / 2;
                // The wrapping width leaves a margin of values[18] on each side of the panel.
                int textWidth = this.panelWidth - 2 * LayoutConstants.values[18];
                this.options = ((StringTable) this.sprites.getResource(48 + cmd[1])).strings;
                // The font is reset before the line height is measured and the text wrapped, so
                // that the wrapping here matches the drawing in draw case 14.
                GameCanvas.getInstance().resetFont(471);
                int lineHeight = GameCanvas.getInstance().getLineHeight();
                this.labels = GraphicsUtil.wrapText(this.options[0], textWidth, GameCanvas.getInstance().font);
                // text starts below the panel and scrolls up until it has fully passed
                cmd[3] = (short) (this.panelY + this.panelHeight);
                // Example: panelY 40, six wrapped lines, line height 12 gives a step of 16 and a
                // cursor of 40 - 96 = -56. runCommand op 14 lowers cmd[3] by 3 on each call until
                // it falls below -56, which is when the last line has moved above the panel top.
                this.cursor = this.panelY - this.labels.length * (lineHeight + lineHeight / 3);
                return;
            case 16:
                // A frame row holds x and y offsets in elements 0 and 1, an animation index in
                // element 2 and a frame in element 3, as draw case 16 reads them. The frame
                // restarts at 0 here.
                short[] entry = this.gameModel.world.getFrameRow(cmd[1]);
                entry[3] = 0;
                // Clears the header byte for this row. runCommand op 15 writes cmd[2] into the
                // same slot.
                this.gameModel.header[32 + cmd[1]] = 0;
                return;
            case 19:
                this.cursor = 0;
                return;
            case 24:
                this.panelWidth = LayoutConstants.values[20];
                this.panelHeight = LayoutConstants.values[21];
                this.panelX = GameCanvas.getInstance().screenWidth / 2 - this.panelWidth / 2;
                this.panelY = LayoutConstants.values[0] + LayoutConstants.values[1] / 2 - this.panelHeight / 2;
                // Dialog text comes from string table 392 at index cmd[1], laid out inside the
                // panel with the margins values[18] and values[19].
                String text = ((StringTable) this.sprites.getResource(392)).strings[cmd[1]];
                this.dialog.setFont(471);
                this.dialog.setBounds(this.panelWidth, this.panelHeight, LayoutConstants.values[18], LayoutConstants.values[19]);
                this.dialog.setPosition(this.panelX, this.panelY);
                this.dialog.setText(text, LayoutConstants.values[6], true);
                return;
        }
    }

    /**
     * Reacts to key presses while a command is active. Operations 11 and 12 break out of the
     * switch to reach the shared key check at the end, and every other case returns from inside
     * it.
     */
    public final void handleInput(short[] cmd) {
        switch (cmd[0]) {
            case 0:
                if (!this.commands.isFinished()) {
                    if (this.input.isPressed(16384)) {
                        this.gameModel.startMode1(20);
                        return;
                    }

                    // Key 16384 switches to mode 20 while queued commands remain. Without it, the
                    // queue is updated.
                    this.commands.update();
                    return;
                }

                return;
            case 3:
                this.adjustScroll();
                return;
            case 4:
                this.moveCursor();
                return;
            case 5:
                this.gameModel.saver.handleInput();
                if (this.gameModel.saver.mapAction == 0 && this.input.isPressed(16384)) {
                    this.gameModel.startMode1(20);
                    return;
                }

                return;
            case 11:
                break;
            case 12:
                break;
            case 14:
                if (!this.input.isPressed(32768) && !this.input.isPressed(8192)) {
                    if (this.input.isPressed(16384)) {
                        this.gameModel.startMode1(20);
                    }

                    return;
                }

                // Moving the scroll position straight to the stop value makes the next runCommand
                // op 14 step land 3 below cursor, which completes the command and skips the rest
                // of the scroll.
                cmd[3] = (short) this.cursor;
                return;
            case 19:
                if (this.input.isPressed(16384)) {
                    this.gameModel.startMode1(20);
                    return;
                }

                return;
            case 22:
                // In op 22 key 8192 takes priority and starts mode 10. Key 16384 is checked only
                // when 8192 is not pressed.
                if (this.input.isPressed(8192)) {
                    this.gameModel.startMode1(10);
                    return;
                }

                if (this.input.isPressed(16384)) {
                    this.gameModel.startMode1(20);
                }

                return;
            case 24:
                // Keys 65536 and 131072 page the dialog text. Because the chain is else-if, only
                // one action runs per call.
                if (this.input.isPressed(65536)) {
                    if (this.dialog != null) {
                        this.dialog.scrollUp();
                    }
                } else if (this.input.isPressed(131072)) {
                    if (this.dialog != null) {
                        this.dialog.scrollDown();
                    }
                } else if (this.input.isPressed(16384)) {
                    this.gameModel.startMode1(20);
                }

                return;
            default:
                return;
        }

        // Reached only by operations 11 and 12.
        if (this.input.isPressed(16384)) {
            this.gameModel.startMode1(20);
        }
    }

    /**
     * Only operation 5 returns true, after restarting music through playMusic(4, true, true).
     * Every other operation returns false and does nothing.
     */
    public final boolean tryConsume(short[] cmd) {
        switch (cmd[0]) {
            case 5:
                this.input.playMusic(4, true, true);
                return true;
            default:
                return false;
        }
    }

    /**
     * For operation 5, restarts the battle on the saver and then the music. Other operations do
     * nothing.
     */
    public final void finish(short[] cmd) {
        switch (cmd[0]) {
            case 5:
                this.gameModel.saver.restartBattle();
                this.input.playMusic(4, true, true);
                return;
            default:
        }
    }

    /**
     * For operation 5, ends the battle on the saver. Other operations do nothing.
     */
    public final void cancel(short[] cmd) {
        switch (cmd[0]) {
            case 5:
                this.gameModel.saver.endBattle();
                return;
            default:
        }
    }

    /**
     * Returns true only for operation 5. Case 5 sets the flag and falls through to the shared
     * return.
     */
    public static boolean isConfirmOp(short[] cmd) {
        boolean confirm = false;
        switch (cmd[0]) {
            case 5:
                confirm = true;
            default:
                return confirm;
        }
    }

    /**
     * Advances the command by one step and sets dirty on the step that completes it. Operations
     * that only apply a change complete on their first call. Operations that wait on a counter, a
     * key or the queue complete later. An unknown operation never sets dirty. The sequence is used
     * only by operations 12 and 13.
     */
    public final void runCommand(ActionSink sequence, short[] cmd) {
        this.dirty = false;
        byte pending;
        switch (cmd[0]) {
            case 0:
                // Operation 0 completes only after the queue reports that it has finished, and the
                // queue is reset at that point.
                if (this.commands.isFinished()) {
                    this.commands.reset();
                    this.dirty = true;
                }
                break;
            case 1:
                this.gameModel.startLevel(cmd[1]);
                this.dirty = true;
                break;
            case 2:
                this.gameModel.startNewGame();
                // A negative cmd[1] leaves the world cursor where it is.
                if (cmd[1] > -1) {
                    this.gameModel.world.cursor.setIndex(cmd[1]);
                }

                this.dirty = true;
                break;
            case 3:
                // Operations 3 and 4 do their work in handleInput and complete only when key 16384
                // is pressed.
                this.dirty = this.isActionHeld();
                break;
            case 4:
                this.dirty = this.isCancelHeld();
                break;
            case 5:
                this.gameModel.saver.updateFrame();
                // Any positive mapAction finishes the command, but only 1 and 2 also end the
                // turn. For 1, a negative cmd[6] starts a new game instead of level cmd[6].
                pending = this.gameModel.saver.mapAction;
                this.dirty = pending > 0;
                if (pending == 1) {
                    this.gameModel.saver.endBattle();
                    if (cmd[6] < 0) {
                        this.gameModel.startNewGame();
                    } else {
                        this.gameModel.startLevel(cmd[6]);
                    }
                } else if (pending == 2) {
                    this.gameModel.saver.endBattle();
                    this.gameModel.startMode1(0);
                }
                break;
            case 6:
                this.gameModel.setProgress(cmd[1], cmd[2]);
                this.dirty = true;
                break;
            case 7:
                this.gameModel.world.setAnimActive(cmd[1], cmd[2] == 1);
                this.dirty = true;
                break;
            case 8:
                this.gameModel.setHeader(12, cmd[1]);
                // -1 clears the scroller header. Any other value indexes the labels from table
                // 342, and the index is also stored in header slot 12.
                String title = cmd[1] == -1 ? null : this.labels[cmd[1]];
                this.gameModel.view.scroller.setHeader(title);
                this.dirty = true;
                break;
            case 9:
                this.gameModel.setHeader(11, cmd[1]);
                // Same pattern as op 8, except that the index is stored in header slot 11 and the
                // text goes to the scroller body.
                String hint = cmd[1] == -1 ? null : this.labels[cmd[1]];
                this.gameModel.view.scroller.setBody(hint);
                this.dirty = true;
                break;
            case 10:
                this.dirty = true;
                break;
            case 11:
                cmd[3]++;
                // Completes after one pass of the animation. Example: if getResourceValue returns
                // 8, the eighth call makes cmd[3] reach 8, resets it to 0 and sets dirty.
                if (cmd[3] >= this.sprites.getResourceValue(534 + cmd[1], cmd[2])) {
                    cmd[3] = 0;
                    this.dirty = true;
                }
                break;
            case 12:
                // Operation 12 hands itself to the sequence as pending and completes at once.
                // advanceFrame then keeps looping its animation.
                sequence.addPending(cmd);
                this.dirty = true;
                break;
            case 13:
                sequence.removePending(cmd[1]);
                this.dirty = true;
                break;
            case 14:
                // Moves the scroll position 3 units up per step. The command completes once it
                // drops below the stop value that prepare computed.
                cmd[3] -= 3;
                if (cmd[3] < this.cursor) {
                    this.dirty = true;
                }
                break;
            case 15:
                this.gameModel.header[32 + cmd[1]] = (byte) cmd[2];
                this.gameModel.world.getFrameRow(cmd[1])[3] = 0;
                this.dirty = true;
                break;
            case 16:
                short[] entry = this.gameModel.world.getFrameRow(cmd[1]);
                entry[3]++;
                // Completes when the row's frame counter reaches the frame count of animation
                // entry[2] in resource 461.
                if (entry[3] >= this.sprites.getResourceValue(461, entry[2])) {
                    this.dirty = true;
                }
                break;
            case 17:
                this.gameModel.saver.playerUnit.restoreHp();
                this.dirty = true;
                break;
            case 18:
                this.gameModel.saver.playerUnit.addTime(cmd[1]);
                this.dirty = true;
                break;
            case 19:
                ++this.cursor;
                // prepare starts the cursor at 0, so the command completes on the sixteenth call.
                // drawLetterbox uses the same count to size its bars.
                if (this.cursor > 15) {
                    this.dirty = true;
                }
                break;
            case 20:
                this.gameModel.startMode1(0);
                this.dirty = true;
                break;
            case 21:
                this.gameModel.setHeader(8, cmd[1]);
                this.gameModel.world.selectSprite(cmd[1]);
                this.dirty = true;
                break;
            case 22:
                // cmd[3] counts the calls in which scrollToSprite returned true. Example: cmd[2] =
                // 3 needs three such calls, and the fourth call resets the counter and completes.
                // A cmd[2] of 0 or less completes on the first call.
                if (cmd[3] >= cmd[2]) {
                    cmd[3] = 0;
                    this.dirty = true;
                } else if (this.gameModel.world.scrollToSprite(cmd[1])) {
                    cmd[3]++;
                }
                break;
            case 23:
                this.gameModel.saver.setPartyIndex(cmd[1]);
                this.gameModel.mission.updateTitle();
                this.dirty = true;
                break;
            case 24:
                // Operation 24 completes on key 32768 or 8192. Paging is done in handleInput.
                if (this.input.isPressed(32768) || this.input.isPressed(8192)) {
                    this.dirty = true;
                }
                break;
            case 25:
                this.gameModel.saver.enableRandomEvents();
                this.dirty = true;
        }

        // Because reset runs in the same call that completes the command, any draw after that sees
        // null labels and options until the next prepare.
        if (this.dirty) {
            this.reset();
        }

    }

    /**
     * Only operation 12 is animated here. Its frame wraps to 0 at the frame count instead of
     * completing, so it loops while pending.
     */
    public final void advanceFrame(short[] cmd) {
        switch (cmd[0]) {
            case 12:
                cmd[3]++;
                if (cmd[3] >= this.sprites.getResourceValue(534 + cmd[1], cmd[2])) {
                    cmd[3] = 0;
                }
            default:
        }
    }

    /**
     * Renders the current command. Several cases draw their own panels and then call
     * drawChoiceBoxes with a first argument of 0 or -1.
     */
    public final void draw(Painter painter, short[] cmd) {
        switch (cmd[0]) {
            case 0:
                if (!this.commands.isFinished()) {
                    this.commands.draw(painter);
                }

                this.input.drawChoiceBoxes(painter, 0, 3);
                return;
            case 3:
                this.drawStatus(painter);
                // The first argument is 0 only when the cursor is above the current hp, which
                // means a change has been chosen. Otherwise it is -1.
                if (this.cursor > this.gameModel.saver.enemyParty.getHp()) {
                    this.input.drawChoiceBoxes(painter, 0, 1);
                } else {
                    this.input.drawChoiceBoxes(painter, -1, 1);
                }

                return;
            case 4:
                this.drawOptions(painter);
                // Uses the same level and cost test as moveCursor, so the first argument is 0 only
                // when a purchase would succeed.
                int level = FrameTable.getState(this.cursor);
                int cost = FrameTable.getFrameHeightAt(this.cursor, level);
                if (level >= FrameTable.getFrameCount(this.cursor) || cost > this.gameModel.saver.playerUnit.getTime()) {
                    this.input.drawChoiceBoxes(painter, -1, 1);
                    return;
                }

                this.input.drawChoiceBoxes(painter, 0, 1);
                return;
            case 5:
                this.gameModel.saver.render(painter);
                return;
            case 11:
                this.sprites.drawResource(painter, 534 + cmd[1], cmd[2], cmd[3], GameCanvas.getInstance().screenWidth / 2, GameCanvas.getInstance().screenHeight / 2);
                this.input.drawChoiceBoxes(painter, -1, 3);
                return;
            case 12:
                this.sprites.drawResource(painter, 534 + cmd[1], cmd[2], cmd[3], GameCanvas.getInstance().screenWidth / 2, GameCanvas.getInstance().screenHeight / 2);
                this.input.drawChoiceBoxes(painter, -1, 3);
                return;
            case 14:
                painter.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                this.gameModel.fillGradientRect(painter, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 13766158, 5637638, 2);
                GameCanvas.getInstance().resetFont(471);
                int lineHeight = GameCanvas.getInstance().getLineHeight();
                int lineStep = lineHeight + lineHeight / 3;
                painter.setColor(16777215);

                for (int i = 0; i < this.labels.length; ++i) {
                    // Each line is drawn at cmd[3] + i * lineStep, so lowering cmd[3] moves the
                    // whole block up, and the clip hides whatever lies outside the panel.
                    GraphicsUtil.drawAlignedString(painter, this.labels[i], GameCanvas.getInstance().screenWidth / 2, cmd[3] + i * lineStep, 17);
                }

                // The full-screen clip is restored before sprite 450 is drawn over the panel
                // bounds, so that sprite is not cut by the panel clip.
                painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
                this.gameModel.drawSprite(painter, 450, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                this.input.drawChoiceBoxes(painter, 0, 3);
                return;
            case 15:
                return;
            case 16:
                short[] entry = this.gameModel.world.getFrameRow(cmd[1]);
                this.sprites.drawResource(painter, 461, entry[2], entry[3], this.gameModel.world.getDrawX() + entry[0], this.gameModel.world.getDrawY() + entry[1]);
                return;
            case 19:
                this.drawLetterbox(painter);
                this.input.drawChoiceBoxes(painter, -1, 3);
                return;
            case 24:
                painter.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                this.gameModel.fillGradientRect(painter, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 5999559, 3418464, 2);
                painter.setColor(16776960);
                this.dialog.paint(painter);
                int centerX = GameCanvas.getInstance().screenWidth / 2;
                // The arrow inset from the panel's top and bottom edges is read from resource 455
                // instead of being fixed.
                int arrowOffset = this.sprites.getResourceValueAt(455, 1, 0, 3);
                // scroll arrows only while more text lies in that direction
                if (!this.dialog.isFirstPage()) {
                    this.sprites.drawResource(painter, 455, 1, 0, centerX, this.panelY + arrowOffset);
                }

                if (!this.dialog.isLastPage()) {
                    this.sprites.drawResource(painter, 455, 1, 1, centerX, this.panelY + this.panelHeight - arrowOffset);
                }

                painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
                this.gameModel.drawSprite(painter, 450, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                this.input.drawChoiceBoxes(painter, 0, 3);
                break;
        }

    }

    /**
     * Clears all per-command state. dialog and commands must already exist, which the constructor
     * ensures by creating them before its own call here.
     */
    private void reset() {
        this.cursor = 0;
        this.offset = 0;
        this.labels = null;
        this.options = null;
        this.dialog.clear();
        this.commands.reset();
        System.gc();
    }

    /**
     * Lets the player choose a value between the enemy party's hp (min) and base hp (max) while
     * keeping offset = cursor - min no greater than the player unit's remaining time. The held
     * keys step by 30 on each call.
     */
    private void adjustScroll() {
        int minValue = this.gameModel.saver.enemyParty.getHp();
        int maxValue = this.gameModel.saver.enemyParty.getBaseHp();
        int remaining = this.gameModel.saver.playerUnit.getTime();
        if (this.input.isHeld(262144)) {
            this.cursor -= 30;
            // The lower clamp keeps the offset at 0 or above, so a confirm never adds time.
            if (this.cursor < minValue) {
                this.cursor = minValue;
            }

            this.offset = this.cursor - minValue;
        } else if (this.input.isHeld(524288)) {
            int previous = this.cursor;
            this.cursor += 30;
            if (this.cursor > maxValue) {
                this.cursor = maxValue;
            }

            this.offset = this.cursor - minValue;
            // A step that would cost more than the remaining amount is undone. Example: min 0, max
            // 50, cursor 30, remaining 40. The step gives 60, which is clamped to 50; offset 50 >
            // 40, so cursor and offset go back to 30.
            if (this.offset > remaining) {
                this.cursor = previous;
                this.offset = previous - minValue;
            }
        } else if (this.input.isPressed(32768) || this.input.isPressed(8192)) {
            // Confirming applies cursor - min, which equals offset, to the enemy party and spends
            // the same amount of time. The cursor is then re-read so that the next adjustment
            // starts from the new hp.
            this.gameModel.saver.enemyParty.adjustValue(this.cursor - minValue);
            this.gameModel.saver.playerUnit.addTime(-this.offset);
            this.offset = 0;
            this.cursor = this.gameModel.saver.enemyParty.getHp();
        }

    }

    /**
     * Returns true only when key 16384 is pressed during this call, checked with isPressed rather
     * than isHeld.
     */
    private boolean isActionHeld() {
        boolean held = false;
        if (this.input.isPressed(16384)) {
            held = true;
        }

        return held;
    }

    /**
     * Draws the screen for operation 3. The top band shows labels[14] followed by the offset, a
     * progress bar for cursor out of base hp, and arrows on both sides. The panel below shows hp
     * over base hp and attack.
     */
    private void drawStatus(Painter painter) {
        int screenWidth = GameCanvas.getInstance().screenWidth;
        int barHeight = LayoutConstants.values[1];
        int barTop = LayoutConstants.values[0];
        GameCanvas.getInstance().resetFont(471);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        int originX = 0;
        int arrowInset = screenWidth / 8;
        int barY = barTop + barHeight / 4;
        int slot = this.gameModel.saver.partyIndex;
        this.gameModel.fillGradientRect(painter, 0, barTop, screenWidth, barHeight, 5999559, 3418464, 2);
        this.sprites.drawResource(painter, 481 + slot, 4, 0, originX + screenWidth / 2, barTop + barHeight * 2 / 3);
        painter.setColor(16776960);
        GraphicsUtil.drawAlignedString(painter, this.labels[14] + this.offset, screenWidth / 2, barY - lineHeight - lineHeight, 17);
        // drawProgressBar returns the bar height, and the arrows use it to centre themselves
        // vertically on the bar.
        int barSize = this.input.drawProgressBar(painter, this.gameModel.saver.enemyParty.getBaseHp(), this.cursor, screenWidth / 2, barY);
        this.sprites.drawResource(painter, 455, 0, 0, originX + arrowInset, barY + barSize / 2);
        this.sprites.drawResource(painter, 455, 0, 1, originX + screenWidth - arrowInset, barY + barSize / 2);
        this.gameModel.drawSprite(painter, 451, 0, barTop, screenWidth, barHeight);
        int infoTop = LayoutConstants.values[0] + LayoutConstants.values[1];
        int iconWidth = LayoutConstants.values[3];
        int infoHeight = LayoutConstants.values[2];
        int textLeft = iconWidth;
        int textTop = infoTop;
        int textWidth = GameCanvas.getInstance().screenWidth - iconWidth;
        int textHeight = infoHeight;
        GameCanvas.getInstance().resetFont(471);
        int rowLineHeight = GameCanvas.getInstance().getLineHeight();
        int doubleLine = rowLineHeight * 2;
        int rowStep = doubleLine + LayoutConstants.values[6];
        int blockHeight = rowLineHeight + rowStep;
        int labelX = textLeft + LayoutConstants.values[4];
        // Centres the two rows vertically. Example: a line height of 12 and values[6] of 4 give
        // rowStep 28 and blockHeight 40, so a 60-high panel starts the rows 10 below its top.
        int rowY = textTop + (textHeight - blockHeight) / 2;
        int valueX = GameCanvas.getInstance().screenWidth - LayoutConstants.values[4];
        painter.setClip(0, infoTop, iconWidth, infoHeight);
        this.gameModel.fillGradientRect(painter, 0, infoTop, iconWidth, infoHeight, 13889788, 43758, 2);
        this.sprites.drawResource(painter, 401, 0, 0, originX + iconWidth / 2, infoTop + infoHeight);
        painter.setClip(textLeft, textTop, textWidth, textHeight);
        this.gameModel.fillGradientRect(painter, textLeft, textTop, textWidth, textHeight, 12326422, 7606288, 2);
        painter.setColor(16776960);
        GraphicsUtil.drawAlignedString(painter, this.labels[8], labelX, rowY, 20);
        GraphicsUtil.drawAlignedString(painter, this.gameModel.saver.enemyParty.getHp() + this.labels[16] + this.gameModel.saver.enemyParty.getBaseHp(), valueX, rowY, 24);
        rowY += rowStep;
        GraphicsUtil.drawAlignedString(painter, this.labels[9], labelX, rowY, 20);
        GraphicsUtil.drawAlignedString(painter, "" + this.gameModel.saver.enemyParty.getAttack(), valueX, rowY, 24);
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        this.gameModel.drawSprite(painter, 453, 0, infoTop, iconWidth, infoHeight);
        this.gameModel.drawSprite(painter, 449, textLeft, textTop, textWidth, textHeight);
    }

    /**
     * The left and right keys wrap the cursor over the frame count of resource 402. Example: with
     * 4 options, moving left from 0 selects 3.
     */
    private void moveCursor() {
        int frameCount = this.sprites.getResourceSize(402);
        int level;
        if (this.input.isPressed(262144)) {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = frameCount - 1;
            }
        } else if (this.input.isPressed(524288)) {
            this.cursor++;
            if (this.cursor >= frameCount) {
                this.cursor = 0;
            }
        } else if (this.input.isPressed(32768) || this.input.isPressed(8192)) {
            // A purchase needs a level below the maximum and a cost no greater than the remaining
            // amount. draw case 4 uses the same test to pick drawChoiceBoxes' first argument, so the
            // two must change together.
            level = FrameTable.getState(this.cursor);
            if (level < FrameTable.getFrameCount(this.cursor)) {
                int cost = FrameTable.getFrameHeightAt(this.cursor, level);
                if (cost <= this.gameModel.saver.playerUnit.getTime()) {
                    this.gameModel.saver.playerUnit.addTime(-cost);
                    ++level;
                    FrameTable.setState(this.cursor, level);
                }
            }
        }

    }

    /**
     * Same test as isActionHeld: true only when key 16384 is pressed during this call.
     */
    private boolean isCancelHeld() {
        boolean held = false;
        if (this.input.isPressed(16384)) {
            held = true;
        }

        return held;
    }

    /**
     * Draws the screen for operation 4. The selected option's picture sits in a square box of side
     * screenWidth / 3, with its name above and its cost below. The lower panel shows the current
     * level and a per-option label with its value from FrameTable.
     */
    private void drawOptions(Painter painter) {
        int level = FrameTable.getState(this.cursor);
        int screenWidth = GameCanvas.getInstance().screenWidth;
        int barHeight = LayoutConstants.values[1];
        int barTop = LayoutConstants.values[0];
        int centerX = 0 + screenWidth / 2;
        int centerY = barTop + barHeight / 2;
        int boxWidth = screenWidth / 3;
        int boxHeight = screenWidth / 3;
        GameCanvas.getInstance().resetFont(471);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        // The name sits two line heights above the top edge of the box, matching the cost line two
        // line heights below its bottom edge.
        int nameY = barTop + barHeight / 2 - boxHeight / 2 - 2 * lineHeight;
        int arrowInset = screenWidth / 6;
        int boxLight = 5256312;
        int boxDark = 3182334;
        this.gameModel.fillGradientRect(painter, 0, barTop, screenWidth, barHeight, 5999559, 3418464, 2);
        this.gameModel.fillGradientRect(painter, centerX - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight, boxLight, boxDark, 2);
        painter.setClip(centerX - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight);
        this.sprites.drawResource(painter, 402, this.cursor, 0, centerX, centerY);
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        painter.setColor(16776960);
        GraphicsUtil.drawAlignedString(painter, this.options[this.cursor], centerX, nameY, 3);
        int costY = barTop + barHeight / 2 + boxHeight / 2 + 2 * lineHeight;
        // the cost is only shown while the option can still be raised
        if (level < FrameTable.getFrameCount(this.cursor)) {
            GraphicsUtil.drawAlignedString(painter, this.labels[14] + " " + FrameTable.getFrameHeightAt(this.cursor, level), centerX, costY, 3);
        }

        this.gameModel.drawSprite(painter, 449, centerX - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight);
        this.sprites.drawResource(painter, 455, 0, 0, 0 + arrowInset, centerY);
        this.sprites.drawResource(painter, 455, 0, 1, 0 + screenWidth - arrowInset, centerY);
        int infoTop = LayoutConstants.values[0] + LayoutConstants.values[1];
        int iconWidth = LayoutConstants.values[3];
        int infoHeight = LayoutConstants.values[2];
        int textLeft = iconWidth;
        int textTop = infoTop;
        int textWidth = GameCanvas.getInstance().screenWidth - iconWidth;
        int textHeight = infoHeight;
        GameCanvas.getInstance().resetFont(471);
        int rowLineHeight = GameCanvas.getInstance().getLineHeight();
        int doubleLine = rowLineHeight * 2;
        int rowStep = doubleLine + LayoutConstants.values[6];
        int blockHeight = rowLineHeight + rowStep;
        int labelX = textLeft + LayoutConstants.values[4];
        int rowY = textTop + (textHeight - blockHeight) / 2;
        int valueX = GameCanvas.getInstance().screenWidth - LayoutConstants.values[4];
        painter.setClip(0, infoTop, iconWidth, infoHeight);
        this.gameModel.fillGradientRect(painter, 0, infoTop, iconWidth, infoHeight, 13889788, 43758, 2);
        this.sprites.drawResource(painter, 401, 0, 0, 0 + iconWidth / 2, infoTop + infoHeight);
        painter.setClip(textLeft, textTop, textWidth, textHeight);
        this.gameModel.fillGradientRect(painter, textLeft, textTop, textWidth, textHeight, 12326422, 7606288, 2);
        painter.setColor(16776960);
        GraphicsUtil.drawAlignedString(painter, this.labels[0], labelX, rowY, 20);
        GraphicsUtil.drawAlignedString(painter, "" + level, valueX, rowY, 24);
        rowY += rowStep;
        // Row labels for the options start at index 3, so option n uses labels[3 + n].
        GraphicsUtil.drawAlignedString(painter, this.labels[3 + this.cursor], labelX, rowY, 20);
        GraphicsUtil.drawAlignedString(painter, "" + FrameTable.getOffsetSize(this.cursor, level), valueX, rowY, 24);
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        this.gameModel.drawSprite(painter, 453, 0, infoTop, iconWidth, infoHeight);
        this.gameModel.drawSprite(painter, 449, textLeft, textTop, textWidth, textHeight);
    }

    /**
     * Draws nothing when BattleCanvas.isKey13Invalid() returns true.
     */
    private void drawLetterbox(Painter painter) {
        Object unusedRef = null;
        if (BattleCanvas.isKey13Invalid()) {
            return;
        }

        // black bars grow from the edges as the cursor counts up to 15
        int screenWidth = GameCanvas.getInstance().screenWidth;
        int halfGap = (GameCanvas.getInstance().screenHeight - LayoutConstants.values[9]) / 2;
        // Example: a screen height of 320 and values[9] of 200 give halfGap 60. A cursor of 5
        // gives bars 20 high, the lower one starting at 100. At 15 the two bars meet and cover the
        // whole area above the bottom strip of height values[9].
        int topHeight = halfGap * this.cursor / 15;
        int bottomY = GameCanvas.getInstance().screenHeight - LayoutConstants.values[9] - topHeight;
        painter.setColor(0);
        painter.fillRect(0, 0, screenWidth, topHeight);
        painter.fillRect(0, bottomY, screenWidth, topHeight);
    }

    /**
     * Obtains the shared screen, session and sprite library, then builds the dialog and the
     * command queue, laid out in the region below the top band, before reset clears the working
     * state.
     */
    public ScriptRunner() {
        this.input = (GameScreen) GameState.getInstance();
        this.gameModel = GameSession.getInstance();
        this.sprites = SpriteLibrary.getInstance();
        this.dialog = new DialogBox();
        this.commands = new CommandQueue();
        this.commands.setLayout(LayoutConstants.values[0] + LayoutConstants.values[1], LayoutConstants.values[2], LayoutConstants.values[7], LayoutConstants.values[8]);
        this.reset();
    }
}
