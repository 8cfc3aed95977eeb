/*
 * Wraps a string into lines that fit the panel width, shows visibleCount of them at a time, and
 * lists selectable options after the last text line. By default the panel spans the full screen
 * width and covers the bottom sixth of the screen. setText works out the row layout from the
 * height, padding and font line height. scrollUp and scrollDown move by line or by page, and paint
 * draws the current window clipped to the panel. setFont should come before setText so that
 * wrapping and row counts use the right line height.
 */
package unnamed;

public final class DialogBox implements LayoutConstants {
    private SpriteLibrary resources;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int padding;
    private int paddingX;
    /**
     * Half of the vertical space left over after whole rows are fitted, which centres the block of
     * rows vertically.
     */
    private int scrollOffset;
    private int itemHeight;
    private int itemSpacing;
    private int visibleCount;
    private int itemCount;
    /**
     * A page number in paged mode, otherwise the first visible line.
     */
    private int scrollIndex;
    private boolean paged;
    private String[] lines;
    private String[] options;
    private byte selection;
    private byte optionStyle;
    private int fontId;

    public DialogBox() {
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.padding = 0;
        this.paddingX = 0;
        this.scrollOffset = 0;
        this.itemHeight = 0;
        this.itemSpacing = 0;
        this.visibleCount = 0;
        this.itemCount = 0;
        this.scrollIndex = 0;
        this.paged = false;
        this.lines = null;
        this.options = null;
        this.selection = 0;
        this.optionStyle = 0;
        this.originX = 0;
        // For example, a 320 by 240 screen gives originY 266, height 53, paddingX 12 and padding
        // 24, using integer division.
        this.originY = GameCanvas.getInstance().screenHeight * 5 / 6;
        this.width = GameCanvas.getInstance().screenWidth;
        this.height = GameCanvas.getInstance().screenHeight / 6;
        this.paddingX = this.width / 20;
        this.padding = this.width / 10;
        this.fontId = -1;
        // setFont replaces this with the font's line height.
        this.itemHeight = GameCanvas.getInstance().getHeight();
        this.itemSpacing = this.itemHeight / 6;
        // The returned instance is not kept.
        GameSession.getInstance();
        this.resources = SpriteLibrary.getInstance();
    }

    public final void setBounds(final int width, final int height, final int paddingX, final int padding) {
        this.width = width;
        this.height = height;
        this.paddingX = paddingX;
        this.padding = padding;
    }

    public final void setPosition(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public final void setFont(final int fontId) {
        this.fontId = fontId;
        GameCanvas.getInstance().resetFont(this.fontId);
        this.itemHeight = GameCanvas.getInstance().getLineHeight();
        this.itemSpacing = this.itemHeight / 6;
    }

    /**
     * Passing -1 for n keeps the current row spacing. A null or empty string only clears lines, so
     * paint draws nothing and isEmpty becomes true, but the counters are left as they were.
     */
    public final void setText(final String s, final int n, final boolean paged) {
        this.paged = paged;
        if (n > -1) {
            this.itemSpacing = n;
        }
        if (s != null && !s.equals("")) {
            GameCanvas.getInstance().resetFont(this.fontId);
            this.lines = GraphicsUtil.wrapText(s, this.width - this.paddingX - this.paddingX, GameCanvas.getInstance().font);
            // spareHeight is the height left after the padding and the first row. For example,
            // height 100, padding 10 and itemHeight 16 give 100 - 20 - 16 = 64.
            final int spareHeight = this.height - this.padding - this.padding - this.itemHeight;
            // With spacing 2, each further row takes 18, so 64 / 18 = 3 more rows fit, plus the
            // first row makes 4. In paged mode, 10 lines at 4 per page then round up to 3 pages.
            this.visibleCount = spareHeight / (this.itemHeight + this.itemSpacing) + 1;
            // In paged mode the count is in pages, otherwise in lines
            this.itemCount = (this.paged ? (this.lines.length / this.visibleCount + ((this.lines.length % this.visibleCount == 0) ? 0 : 1)) : this.lines.length);
            this.scrollIndex = 0;
            // Continuing the example, 64 % 18 = 10 pixels are left over, giving an offset of 5.
            this.scrollOffset = spareHeight % (this.itemHeight + this.itemSpacing) / 2;
            return;
        }
        this.lines = null;
    }

    public final void setOptions(final String[] options, final byte optionStyle) {
        // The array is kept by reference, and a new set of options resets the cursor to the first
        // entry.
        this.options = options;
        this.optionStyle = optionStyle;
        this.selection = 0;
    }

    public final void clear() {
        this.lines = null;
        this.options = null;
        this.scrollOffset = 0;
        this.visibleCount = 0;
        this.itemCount = 0;
        this.scrollIndex = 0;
    }

    /**
     * Moving up from the first option wraps to the last one. Without options nothing happens.
     */
    public final void moveUp() {
        if (this.options == null || this.options.length == 0) {
            return;
        }
        --this.selection;
        if (this.selection < 0) {
            this.selection = (byte)(this.options.length - 1);
        }
    }

    public final void moveDown() {
        if (this.options == null || this.options.length == 0) {
            return;
        }
        ++this.selection;
        if (this.selection >= this.options.length) {
            this.selection = 0;
        }
    }

    /**
     * Returns -1 when there are no options, so callers can tell that no choice is possible.
     */
    public final int getSelection() {
        if (this.options != null && this.options.length != 0) {
            return this.selection;
        }
        return -1;
    }

    public final void scrollUp() {
        --this.scrollIndex;
        if (this.scrollIndex < 0) {
            this.scrollIndex = 0;
        }
    }

    /**
     * Clamped to itemCount - 1. In line mode the first visible line can therefore reach the last
     * line. When itemCount is 0, scrollIndex ends at -1.
     */
    public final void scrollDown() {
        ++this.scrollIndex;
        if (this.scrollIndex > this.itemCount - 1) {
            this.scrollIndex = this.itemCount - 1;
        }
    }

    public final boolean isLastPage() {
        // In line mode, the end counts as reached once the window start plus visibleCount is at
        // least itemCount.
        return this.paged ? (this.scrollIndex == this.itemCount - 1) : (this.scrollIndex + this.visibleCount >= this.itemCount);
    }

    public final boolean isFirstPage() {
        return this.scrollIndex == 0;
    }

    public final boolean isEmpty() {
        return this.lines == null;
    }

    public final void paint(final Painter clip) {
        if (this.lines == null) {
            return;
        }
        for (int i = 0; i < this.visibleCount; ++i) {
            clip.setClip(this.originX, this.originY, this.width, this.height);
            GameCanvas.getInstance().resetFont(this.fontId);
            final int index = i + (this.paged ? (this.scrollIndex * this.visibleCount) : this.scrollIndex);
            if (index < this.lines.length) {
                GraphicsUtil.drawAlignedString(clip, this.lines[index], this.originX + this.paddingX, this.originY + this.padding + this.scrollOffset + i * (this.itemHeight + this.itemSpacing), 20);
            }
            else {
                // Rows past the last line are skipped when there are no options. Otherwise the
                // options start at the first such row and the loop ends.
                if (this.options == null) {
                    continue;
                }
                // Options are listed right after the last text line
                for (int j = 0; j < this.options.length; ++j) {
                    // Only style 0 draws anything, so any other optionStyle shows no options.
                    if (this.optionStyle == 0) {
                        // The marker from resource 455 is drawn a quarter of the panel width to
                        // the right of the text start, halfway down the selected row.
                        final int cursorInset = this.width / 4;
                        if (this.selection == j) {
                            this.resources.drawResource(clip, 455, 0, 0, this.originX + this.paddingX + cursorInset, this.originY + this.padding + this.scrollOffset + (i + j) * (this.itemHeight + this.itemSpacing) + this.itemHeight / 2);
                        }
                        // Options may run past visibleCount rows, and the clip set above hides
                        // anything outside the panel.
                        GraphicsUtil.drawAlignedString(clip, this.options[j], this.originX + this.paddingX, this.originY + this.padding + this.scrollOffset + (i + j) * (this.itemHeight + this.itemSpacing), 20);
                    }
                }
                break;
            }
        }
    }
}
