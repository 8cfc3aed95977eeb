/*
 * Handles two states: loading state 1, which performs one setup step per afterTick while drawing a
 * progress bar, and play state 100, which forwards each phase to the GameSession. In state 1,
 * stepIndex counts the steps and also serves as bar progress; step 7 switches to state 100. In
 * state 100, updateState sets pendingEntry so the next onLeave loads the message table requested
 * during loading and prepares the panel before session updates begin. drawChoiceBoxes,
 * drawProgressBar and the music methods are shared drawing and sound helpers.
 */
package unnamed;

public final class GameScreen extends GameState implements LayoutConstants {
    
    private GameSession session = null;
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Set on entering state 100 and cleared by the first onLeave there, so the one-time setup runs
     * once per entry.
     */
    private boolean pendingEntry = false;
    /**
     * Strings from resource 0x18d, indexed by drawChoiceBoxes; null until the first onLeave in
     * state 100.
     */
    private String[] messages = null;
    private int stepIndex = 0;
    private GameImage barFill = null;
    private GameImage barLeftCap = null;
    private GameImage barRightCap = null;
    private GameImage barBack = null;
    private GameImage barProgress = null;

    public GameScreen() {
    }
    
    public final void updateState() {
        super.updateState();
        
        switch(state){
            case 100:
                // Makes the next onLeave in state 100 load the message table and prepare the panel
                // once.
                this.pendingEntry = true;

                session.startMode1(0);
                break;
            case 1:
                this.stepIndex = 0;
                // These images must be loaded here, before any renderState in state 1 calls
                // drawProgressBar.
                this.barFill = GameImage.load("/bar_a.png");
                this.barLeftCap = GameImage.load("/bar_b.png");
                this.barRightCap = GameImage.load("/bar_c.png");
                this.barBack = GameImage.load("/bar_d.png");
                this.barProgress = GameImage.load("/bar_e.png");
                break;
        }
    }
    
    public final void onLeave() {
        switch(state){
            case 100:
                if (this.pendingEntry) {
                    this.stepIndex = 0;
                    this.pendingEntry = false;
                    // Resource 0x18d is marked requested at loading step 5, before state 100
                    // begins.
                    this.messages = ((StringTable)this.resources.getResource(0x18d)).strings;
                    session.preparePanel();
                }
                session.update();
                break;
            case 1:
                break;
        }
    }

    public final void tick() {
        super.tick();
        switch(state){
            case 100:
                session.checkTrigger();
                break;
            case 1:
                break;
        }
    }

    public final void afterTick() {
        // timer advances on every afterTick, whatever the state.
        timer++;
        super.afterTick();
        switch(state){
            case 100:
                session.tick();
                break;
            case 1:
                stepIndex++;
                // Each afterTick in state 1 performs exactly one step, so loading spreads over
                // seven ticks; any step past 7 does nothing.
                if (stepIndex == 1) {
                    createStateTable();
                    
                    ValueBox[] tiles = new ValueBox[1];
                    tiles[0] = new ValueBox();
                    MapLayer.setTileSet(tiles);
                } else {
                    if (stepIndex == 2) {
                        screenWidth = GameCanvas.getInstance().screenWidth;
                        screenHeight = GameCanvas.getInstance().screenHeight;
                        
                        resources.loadDefaultPackage();
                    } else {
                        if (stepIndex == 3) {
                            resources.loadedAll = false;
                            resources.reloadDefaults();
                        } else {
                            if (stepIndex == 4) {
                                // session stays null until this step, which is why pause checks
                                // it.
                                session = GameSession.getInstance();
                            } else {
                                if (stepIndex == 5) {
                                    // Requests the message table that onLeave reads once state 100
                                    // starts.
                                    resources.markRequested(0x18d);
                                    session.world.enter();
                                } else {
                                    if (stepIndex == 6) {
                                        BattleCanvas.preloadResources();
                                    } else if (stepIndex == 7) {
                                        changeState(100);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    public final void renderState(Painter gg) {
        super.renderState(gg);

        switch(state){
            case 100:
                session.paint(gg);
                break;
            case 1:
                gg.setColor(0x290F0A);
                gg.fillRect(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
                
                // With a 240-wide screen, the value passed as centerX is 120, which
                // drawProgressBar uses as the bar's length; the top sits at two fifths of the
                // height, and progress is stepIndex out of 0x190.
                int centerX = GameCanvas.getInstance().screenWidth / 2;
                
                int centerY = GameCanvas.getInstance().screenHeight * 2 / 5;
                
                drawProgressBar(gg, 0x190, stepIndex, centerX, centerY);
                break;
        }
    }

    public final void exitState() {
        super.exitState();
    }

    public final void paintOverlay(Painter gg) {
        gg.setColor(0x290F0A);
        gg.fillRect(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        
        int centerX = GameCanvas.getInstance().screenWidth / 2;

        int centerY = GameCanvas.getInstance().screenHeight * 2 / 5;
        
        // Before the first loading step, the bar follows resources.loadedCount. It is measured
        // against 1200 while below requestCount, then against requestCount plus loadingRequestCount. If that
        // sum is not above 1, the bar shows full.
        if (stepIndex == 0) {
            if (resources.loadedCount < resources.requestCount) {
                drawProgressBar(gg, 1200, resources.loadedCount, centerX, centerY);
            }
            else if ((resources.requestCount + resources.loadingRequestCount - 1) > 0) {
                drawProgressBar(gg, (resources.requestCount + resources.loadingRequestCount), resources.loadedCount, centerX, centerY);
            }
            else {
                drawProgressBar(gg, 10, 10, centerX, centerY);
            }
        }
        else {
            // During the loading steps, the bar shows loadedCount plus stepIndex out of 0x190. It
            // shows full once loadedCount reaches requestCount + loadingRequestCount - 1.
            if (resources.loadedCount < resources.requestCount + resources.loadingRequestCount - 1) {
                drawProgressBar(gg, 0x190, resources.loadedCount + stepIndex, centerX, centerY);
            }
            else {
                drawProgressBar(gg, 10, 10, centerX, centerY);
            }
        }
    }

    /**
     * centerX serves as the bar's length and centerY as its top edge, and x = screenWidth/2 -
     * centerX/2 centres the bar. The layers are drawn in order: back tiles over the whole length,
     * progress tiles clipped to the filled length, middle tiles between the end segments, then the
     * two caps. Returns the bar height.
     */
    public final int drawProgressBar(Painter gg, int totalWidth, int currentWidth, int centerX, int centerY) {
        int barWidth = 0;
        int offset = 0;
        int segmentWidth = (offset = barFill.getWidth());
        barWidth = barLeftCap.getWidth() - offset;
        int barHeight = barFill.getHeight();
        
        int x = GameCanvas.getInstance().screenWidth / 2 - centerX / 2;
        int y = centerY;
        
        if (currentWidth > totalWidth) {
            currentWidth = totalWidth;
        }
        
        // One extra tile covers any remainder, and the clip trims the overhang.
        int firstBarCount = centerX / segmentWidth + 1;
        int firstClipWidth = centerX;
        int backY = y;
        int backHeight = barHeight;
        
        gg.setClip(x, y, firstClipWidth, backHeight);
        
        for (int i = 0; i < firstBarCount; i++) {
            gg.drawImage(barBack, x + i * segmentWidth, backY + backHeight / 2, 6);
        }
        
        // Filled length is currentWidth*centerX/totalWidth: with current 100, total 400 and length
        // 120, 12000/400 = 30 pixels. currentWidth holds the product from here on.
        int secondBarCount = (currentWidth *= centerX) / totalWidth / segmentWidth + 1;
        int filledClipWidth = currentWidth / totalWidth;
        int fillY = y;
        int fillHeight = barHeight;
        
        gg.setClip(x, fillY, filledClipWidth, fillHeight);
        
        for (int i = 0; i < secondBarCount; i++) {
            gg.drawImage(barProgress, x + i * segmentWidth, fillY + fillHeight / 2, 6);
        }
        
        // The middle span skips one segment at each end, where the caps go; firstClipWidth is
        // reused for its length.
        int thirdBarCount = (firstClipWidth = centerX - segmentWidth - segmentWidth) / segmentWidth + 1;
        int restClipWidth = firstClipWidth;
        int middleY = y;
        int middleHeight = barHeight;
        
        gg.setClip(x + segmentWidth, middleY, restClipWidth, middleHeight);
        
        for (int i = 0; i < thirdBarCount; i++) {
            gg.drawImage(barFill, x + (i + 1) * segmentWidth, middleY + middleHeight / 2, 6);
        }
        
        int leftCapY = y;
        int leftCapHeight = barHeight;
        
        gg.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        // The left cap extends left of the bar by its width minus one segment; the right cap
        // starts one segment before the bar's end.
        gg.drawImage(barLeftCap, x - barWidth, leftCapY + leftCapHeight / 2, 6);
        
        int rightCapX = x + centerX - segmentWidth;
        int rightCapY = y;
        int rightCapHeight = barHeight;
        
        gg.drawImage(barRightCap, rightCapX, rightCapY + rightCapHeight / 2, 6);
        return rightCapHeight;
    }
    
    public final void drawChoiceBoxes(Painter gg, int leftIndex, int rightIndex) {
        // Both boxes use the size of frame 0 on page 0 of resource 454; rightBoxWidth only places
        // the right-hand placeholder.
        int boxWidth = resources.getResourceValueAt(454, 0, 0, 2);
        int boxHeight = resources.getResourceValueAt(454, 0, 0, 3);
        int rightBoxWidth = resources.getResourceValueAt(454, 1, 0, 2);
        
        // The bar spans the full width and rises values[9] pixels from the bottom; the boxes sit
        // bottom-aligned at either end.
        int barY = GameCanvas.getInstance().screenHeight - LayoutConstants.values[9];
        session.fillGradientRect(gg, 0, barY, GameCanvas.getInstance().screenWidth, LayoutConstants.values[9], 0x370902, 0x6F251B, 0);
        
        GameCanvas.getInstance().resetFont(0x1d6);
        
        gg.setColor(0xa0);
        // An index of -1 draws a placeholder frame instead of a labelled box; any index above -1
        // must be a valid position in messages.
        if (leftIndex > -1) {
            int centerX = boxWidth / 2;
            int centerY = GameCanvas.getInstance().screenHeight - boxHeight / 2;
            
            session.fillGradientRect(gg, centerX - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight, 0x432831, 0x432831, 2);
            
            gg.setColor(0xFFFF00);
            GraphicsUtil.drawAlignedString(gg, messages[leftIndex], centerX, centerY + 2, 3);

            resources.drawResource(gg, 454, 0, 0, centerX, centerY);
        } else {
            resources.drawResource(gg, 454, 1, 0, 0, GameCanvas.getInstance().screenHeight - LayoutConstants.values[9]);
        }
        
        if (rightIndex > -1) {
            // The right box's centre is half a box width in from the right edge.
            int centerX = GameCanvas.getInstance().screenWidth - boxWidth / 2;
            int centerY = GameCanvas.getInstance().screenHeight - boxHeight / 2;
            
            session.fillGradientRect(gg, centerX - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight, 0x432831, 0x432831, 2);
            
            gg.setColor(0xFFFF00);
            GraphicsUtil.drawAlignedString(gg, messages[rightIndex], centerX, centerY + 2, 3);

            resources.drawResource(gg, 454, 0, 0, centerX, centerY);
        } else {
            resources.drawResource(gg, 454, 1, 1, GameCanvas.getInstance().screenWidth - rightBoxWidth, 
                    GameCanvas.getInstance().screenHeight - LayoutConstants.values[9]);
        }
        
        session.drawLabel(gg);
    }

    public final void pause() {
        super.pause();

        stopMusic();
        // session is null until loading step 4, so pausing before then only stops the music.
        if (session != null) {
            session.openPauseMenu();
        }
    }

    public final void resume() {
        super.resume();
        // Clears all key state so nothing pressed before the pause remains.
        resetState();
    }

    public final void resetState() {
        keyMask = 0;
        gameActionMask = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    public final void playMusic(int id, boolean restart, boolean loop) {
        // Nothing plays unless hintShown is set and the id is not -1; a track already playing is
        // left alone, and restart first stops and releases every track.
        if (this.hintShown && id != -1) {
            if (!SoundManager.isPlaying(id)) {
                if (restart) {
                    SoundManager.stopAll();
                    SoundManager.releaseAll();
                }
                SoundManager.playTrack(id);
                SoundManager.playLooping(id, loop);
            }
        }
    }
    
    public static void stopMusic() {
        SoundManager.stopAll();
    }
    
}
