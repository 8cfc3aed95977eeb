/*
 * Scrollable vertical text menu drawn in a panel, centred on screen by default. setFont and
 * setItems fix the row geometry and how many rows fit. update moves the selection on the tested
 * keys, wrapping at both ends and scrolling to keep it near the middle, and flags a confirm, which
 * takeSelection reports once. draw renders only the visible window of rows, with marker frames on
 * either side of the selected one.
 */
package unnamed;

public final class ListMenu implements LayoutConstants {
    
    private GameScreen game = null;
    private SpriteLibrary sprites;
    
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int topPad = 0;
    
    private int rowHeight = 0;      
    private int rowStep = 0;        
    
    private String[] items = null;
    private int itemCount = 0;

    private int fontId;
        
    private boolean chosen = false;
    
    private int visibleCount = 0;   
    private int scrollOffset = 0;   
    private int selected = 0;       
    
    public ListMenu() {
        this.panelX = GameCanvas.getInstance().screenWidth / 4;
        this.panelY = GameCanvas.getInstance().screenHeight / 4;
        this.panelWidth = GameCanvas.getInstance().screenWidth / 2;
        this.panelHeight = GameCanvas.getInstance().screenHeight / 2;
        this.fontId = -1;
        this.rowHeight = GameCanvas.getInstance().getLineHeight();
        // setFont replaces this step; with rowHeight 12 it becomes 16.
        this.rowStep = rowHeight / 6;

        this.game = (GameScreen)GameState.getInstance();
        this.sprites = SpriteLibrary.getInstance();
        GameSession.getInstance();
    }

    public final void setPanel(int x, int y, int w, int h) {
        this.panelX = x;
        this.panelY = y;
        this.panelWidth = w;
        this.panelHeight = h;
    }

    public final void setFont(int id) {
        this.fontId = id;
        GameCanvas.getInstance().resetFont(this.fontId);
        this.rowHeight = GameCanvas.getInstance().getLineHeight();
        this.rowStep = rowHeight + (rowHeight / 3);
    }

    /**
     * A step of -1 or less keeps the current row step. Example: panel height 100, row height 12
     * and step 16 give pad 88, 88/16+1 = 6 visible rows and topPad (88%16)/2 = 4. With only 3
     * items, visibleCount drops to 3 and topPad becomes (88-32)/2 = 28. Selection and scroll
     * always return to the top.
     */
    public final void setItems(String[] text, int step) {
        if (step > -1) {
            this.rowStep = rowHeight + step;
        }
        
        if (text == null || text.length == 0) {
            items = null;
            visibleCount = 0;
        } else {
            items = text;
            itemCount = items.length;

            int pad = panelHeight - rowHeight;
            visibleCount = pad / rowStep + 1;
            if (visibleCount > items.length) {
                visibleCount = items.length;
                topPad = (pad - rowStep * (visibleCount - 1)) / 2;
            } else {
                topPad = (pad % rowStep) / 2;
            }
        }

        selected = 0;
        scrollOffset = 0;
    }

    public final int takeSelection() {
        // A confirm is reported once; because update clears chosen at its start, this must be read
        // after update in the same frame.
        if (chosen) {
            chosen = false;
            return selected;
        }
        return -1;
    }

    public final void update() {
        chosen = false;
        
        if (game.isPressed(65536)) {
            selected--;
            if (selected < 0) {
                selected = itemCount - 1;
                // Wrapping to the last item also scrolls to the final window: 10 items with 6
                // visible give offset 4.
                scrollOffset = itemCount - visibleCount;
            }
            if (scrollOffset > 0) {
                // Scrolls back when the selection nears the top of the window: with 6 visible and
                // offset 3, moving to item 3 gives 0 < 2, so offset becomes 2.
                if (selected - scrollOffset < visibleCount / 2 - 1) {
                    scrollOffset--;
                }
            }
        } else if (game.isPressed(131072)) {
            selected++;
            if (selected >= itemCount) {
                selected = 0;
                scrollOffset = 0;
            }
            if (scrollOffset < itemCount - visibleCount) {
                // Scrolls forward once the selection passes index visibleCount/2: with 6 visible,
                // moving to item 4 (> 3) raises the offset, up to itemCount - visibleCount.
                if (selected > visibleCount / 2) {
                    scrollOffset++;
                }
            }
        }
        
        if (game.isPressed(32768) || game.isPressed(8192)) {
            chosen = true;
        }
    }
    
    public final void draw(Painter painter) {
        int width = GameCanvas.getInstance().screenWidth;

        GameCanvas.getInstance().resetFont(this.fontId);
        if (items != null) {
            for (int i = 0; i < visibleCount; i++) {
                if (selected == i + scrollOffset) {
                    int halfWidth = GameCanvas.getInstance().getStringWidth(items[selected]) / 2;
                    // The markers sit half the text width plus the marker's width (value 2 of
                    // frame 0) from the screen centre, while the text is centred on the panel; the
                    // two centres match for the default panel.
                    int x = halfWidth + sprites.getResourceValueAt(455, 0, 0, 2);
                    
                    // Row i is at panelY + topPad + i*rowStep, and the markers are drawn at that
                    // row's vertical middle.
                    sprites.drawResource(painter, 455, 0, 1, width / 2 - x, panelY + topPad + i * rowStep + rowHeight / 2);
                    sprites.drawResource(painter, 455, 0, 0, width / 2 + x, panelY + topPad + i * rowStep + rowHeight / 2);
                }

                GraphicsUtil.drawAlignedString(painter, items[i + scrollOffset], panelX + panelWidth / 2, panelY + topPad + i * rowStep, 17);
            }
        }
    }
    
}
