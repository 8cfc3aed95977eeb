package unnamed;

public final class GameRenderer implements LayoutConstants {
    private GameScreen menu = null;
    private GameSession assets = null;
    public AnimCursor cursor = null;
    
    private SpriteLibrary registry;
    private short[] layout = null;
    private short[] reverseMap = null;
    private short[] slots = null;
    
    private String[] labels = null;
    private String[] strings = null;
    private String[] hints = null;
    
    private String title = null;
    private int selected = -1;
    
    public GameRenderer() {
        this.assets = GameSession.getInstance();
        this.cursor = new AnimCursor();
        this.menu = (GameScreen)GameState.getInstance();
        this.registry = SpriteLibrary.getInstance();
        this.selected = -1;
    }
    
    /**
     * Resets the per-level arrays on every call. Ids above 30 leave slots, reverseMap and labels
     * null and clear the selection.
     */
    public final void loadLevel(int id) {
        this.slots = null;
        this.reverseMap = null;
        this.labels = null;
        
        this.strings = ((StringTable)this.registry.getResource(349)).strings;
        this.hints = ((StringTable)this.registry.getResource(347)).strings;
        this.layout = ((ShortGrid)this.registry.getResource(1466)).cells[0];
        this.updateTitle();
        
        if (id > 30) {
            this.selected = -1;
            return;
        }
        
        // Before the selection changes, the cursor goes back to the frame stored for the old
        // selection. The +1 is needed because paint reads labels[frame - 1].
        if (this.selected != -1) {
            this.cursor.setFrameIfValid(this.layout[this.selected] + 1);
        }
        
        this.selected = id;
        short[] levelDef = ((ShortGrid)this.registry.getResource(1464)).cells[id];
        
        // The level definition ends at its first -1 entry
        short len = 0;
        while (len < levelDef.length && levelDef[len] != -1) {
            len++;
        }
        
        // A definition whose first entry is -1 gives empty arrays, and every lookup in
        // getMappedIndex then returns -1.
        this.slots = new short[len];
        this.reverseMap = new short[len];
        
        for (short m = 0; m < len; m++) {
            this.slots[m] = levelDef[m];
        }
        
        // Inverts slots: reverseMap[v] is the position k where slots[k] == v. For example, slots
        // {2, 0, 1} gives {1, 2, 0}. A value outside 0..len-1 is never mapped. A missing value
        // leaves 0, and a duplicate keeps its last position.
        for (short i2 = 0; i2 < len; i2++) {
            for (short k = 0; k < len; k++) {
                if (i2 == this.slots[k]) {
                    this.reverseMap[i2] = k;
                }
            }
        }
        
        this.labels = ((StringTable)this.registry.getResource(359 + id)).strings;
    }

    public final void updateTitle() {
        int idx = this.assets.saver.partyIndex;
        if (idx != -1) {
            this.title = ((StringTable)this.registry.getResource(345)).strings[idx];
        } else {
            this.title = ((StringTable)this.registry.getResource(345)).strings[10];
        }
    }

    /**
     * Returns -1 when no level is loaded (id above 30) or the index is past the end. A negative
     * index is not guarded.
     */
    public final int getMappedIndex(int visualIndex) {
        return (this.reverseMap != null && visualIndex < this.reverseMap.length) ? this.reverseMap[visualIndex] : -1;
    }

    /**
     * Flags are tested in priority order and the first set one wins. With none set, key 0 is sent.
     */
    public final void handleCursorKeys() {
        int key = 0;
        if (this.menu.isPressed(524288)) {
            key = 2;
        } else if (this.menu.isPressed(262144)) {
            key = 1;
        } else if (this.menu.isPressed(32768)) {
            key = 5;
        }
        this.cursor.onKey(key);
    }

    public final void advanceCursor() {
        this.cursor.advanceFrame();
    }

    public final void paint(Painter g) {
        // With an empty cursor, only the area above the bottom strip of height values[9] is
        // blanked.
        if (this.cursor.isEmpty()) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.getInstance().screenWidth, 
                GameCanvas.getInstance().screenHeight - values[9]);
            this.menu.drawChoiceBoxes(g, -1, 3);

        } else {
            int w = GameCanvas.getInstance().screenWidth;
            int h = values[1];
            int y = values[0];
            
            g.setClip(0, y, w, h);
            this.cursor.render(g);
            
            if (this.labels != null) {
                GameCanvas.getInstance().resetFont(471);
                int lineHeight = GameCanvas.getInstance().getLineHeight();
                y += lineHeight / 2;
                // Labels are indexed by the 1-based cursor frame, so the frame must be at least 1
                // while labels are loaded.
                String label = this.labels[this.cursor.frame - 1];
                GameSession.drawOutlinedText(g, label, 24, y, 0xFFFF00, 0xAA0000, 20);
            }
            
            // The full-screen clip must be restored first, or the frame sprite would be cut to the
            // cursor band.
            g.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
            this.assets.drawSprite(g, 451, 0, values[0], 
                GameCanvas.getInstance().screenWidth, values[1]);
                
            this.paintHints(g);
            this.paintPanel(g);
            this.menu.drawChoiceBoxes(g, 2, 3);
        }
    }
    
    private void paintHints(Painter g) {
        int screenW = GameCanvas.getInstance().screenWidth;
        int hintH = values[0];
        // A zero-height hint band draws nothing, not even the gradient or the frame sprite.
        if (hintH == 0) {
            return;
        }
        GameCanvas.getInstance().resetFont(469);
        int lineH = GameCanvas.getInstance().getLineHeight();
        
        this.assets.fillGradientRect(g, 0, 0, screenW, hintH, 0x6BC5D0, 0x012465, 2);
        
        // Hints are indexed by the selected level id, so the table needs an entry for every id up
        // to 30.
        if (this.hints != null && this.selected != -1) {
            g.setColor(0xFFFF00);
            String hint = this.hints[this.selected];
            GraphicsUtil.drawAlignedString(g, hint, screenW / 2, hintH / 2 - lineH / 2, 17);
        }
        
        this.assets.drawSprite(g, 452, 0, 0, screenW, hintH);
    }

    private void paintPanel(Painter g) {
        int startY = values[0] + values[1];
        int panelW = values[3];
        int panelH = values[2];
        // The content area starts right after the left column of width values[3] and fills the rest
        // of the screen width.
        int panelX = panelW;
        int panelY = startY;
        int panelContentW = GameCanvas.getInstance().screenWidth - panelW;
        int panelContentH = panelH;
        boolean hasEnemy = this.assets.saver.enemyParty != null;
        
        GameCanvas.getInstance().resetFont(471);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        // Without an enemy row, the spacing grows by one line height so the two rows spread out.
        // With lineHeight 12 and values[6] 5, the enemy case gives spacing 22 and a total of 56;
        // the no-enemy case gives spacing 34 and a total of 46.
        int lineSpacing = lineHeight + values[6] + (hasEnemy ? 0 : lineHeight);
        lineSpacing += values[6];
        int lineCount = hasEnemy ? 3 : 2;
        int totalHeight = lineHeight + (lineCount - 1) * lineSpacing;
        
        int textX = panelX + values[4];
        // Centres the text block vertically in the panel. This goes negative, above the panel top,
        // if the block is taller than values[2].
        int textY = panelY + (panelContentH - totalHeight) / 2;
        int textRightX = GameCanvas.getInstance().screenWidth - values[4];
        
        g.setClip(0, startY, panelW, panelH);
        this.assets.fillGradientRect(g, 0, startY, panelW, panelH, 0xD3F0FC, 0x00AAEE, 2);
        this.registry.drawResource(g, 401, 0, 0, 0 + panelW / 2, startY + panelH);
        
        g.setClip(panelX, panelY, panelContentW, panelContentH);
        this.assets.fillGradientRect(g, panelX, panelY, panelContentW, panelContentH, 0xBC1616, 0x741010, 2);
        
        g.setColor(0xFFFF00);
        GraphicsUtil.drawAlignedString(g, this.strings[3], textX, textY, 20);
        String hpText = this.assets.saver.playerUnit.getHp() + this.strings[16] + this.assets.saver.playerUnit.getBaseHp();
        GraphicsUtil.drawAlignedString(g, hpText, textRightX, textY, 24);
        
        textY += lineSpacing;
        GraphicsUtil.drawAlignedString(g, this.strings[15], textX, textY, 20);
        GraphicsUtil.drawAlignedString(g, this.title, textRightX, textY, 24);
        
        textY += lineSpacing;
        if (hasEnemy) {
            GraphicsUtil.drawAlignedString(g, this.strings[8], textX, textY, 20);
            String enemyHpText = this.assets.saver.enemyParty.getHp() + this.strings[16] + this.assets.saver.enemyParty.getBaseHp();
            GraphicsUtil.drawAlignedString(g, enemyHpText, textRightX, textY, 24);
        }
        
        g.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        this.assets.drawSprite(g, 453, 0, startY, panelW, panelH);
        this.assets.drawSprite(g, 449, panelX, panelY, panelContentW, panelContentH);
    }
}
