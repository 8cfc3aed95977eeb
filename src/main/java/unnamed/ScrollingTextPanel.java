/*
 * Wraps a header and a body into lines inside a fixed box and shows them one page at a time.
 * setFontId and setBounds fix the line metrics and how many lines fit on a page. setHeader and
 * setBody wrap their text and rebuild the combined line list and page count. draw renders the
 * current page inside a clip, with arrows where earlier or later pages exist.
 */
package unnamed;

public final class ScrollingTextPanel implements LayoutConstants
{
    private SpriteLibrary renderer;
    private int x            = 0;
    private int y            = 0;
    private int width        = 0;
    private int height       = 0;
    private int padding       = 0;
    private int border      = 0;
    private int gap           = 0;
    private int fontId       = -1;
    private int lineHeight   = 0;
    private int lineGap      = 0;
    private int linesPerPage = 0;
    private int pageCount    = 0;
    private int pageIndex    = 0;
    private String[] headerLines    = null;
    private String[] bodyLines    = null;
    private String[] allLines = null;

    public ScrollingTextPanel()
    {
        GameSession.getInstance();
        GameState.getInstance();
        renderer = SpriteLibrary.getInstance();
    }

    public final void setFontId(int id)
    {
        fontId = id;
        GameCanvas.getInstance().resetFont(fontId);
        lineHeight = GameCanvas.getInstance().getLineHeight();
        // The gap between lines is a third of the line height, for example 4 pixels for a 12-pixel
        // font.
        lineGap = lineHeight / 3;
    }

    /**
     * Call setFontId first, because the line height here comes from fontId.
     */
    public final void setBounds(int x, int y, int width, int height, int borderPixels, int padding)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        border = borderPixels;
        this.padding = padding;
        GameCanvas.getInstance().resetFont(fontId);
        lineHeight = GameCanvas.getInstance().getLineHeight();
        lineGap = lineHeight / 3;
        // The first line takes one line height and each further line a line height plus gap. With
        // height 100, padding 10, a 12-pixel line and a 4-pixel gap, (100 - 20 - 12) / 16 + 1
        // gives 5.
        linesPerPage = (this.height - this.padding - this.padding - lineHeight) / (lineHeight + lineGap) + 1;
        pageIndex = 0;
    }

    public final void setHeader(String text)
    {
        if ((text == null) || (text.length() == 0))
        {
            headerLines = null;
        }
        else
        {
            GameCanvas.getInstance().resetFont(fontId);
            headerLines = GraphicsUtil.wrapText(text, width - border - border, GameCanvas.getInstance().font);
        }
        rebuildPages();
    }

    public final void setBody(String text)
    {
        if ((text == null) || (text.length() == 0))
        {
            bodyLines = null;
        }
        else
        {
            GameCanvas.getInstance().resetFont(fontId);
            bodyLines = GraphicsUtil.wrapText(text, width - border - border, GameCanvas.getInstance().font);
        }
        rebuildPages();
    }

    /**
     * Runs after every header or body change and goes back to the first page. It divides by
     * linesPerPage, so setBounds must be called before any text is set.
     */
    private void rebuildPages()
    {
        int segment = 0;
        int line = 0;
        int totalLines = 0;
        pageIndex = 0;
        totalLines = 0;
        if (headerLines != null)
        {
            totalLines += headerLines.length;
        }
        if (bodyLines != null)
        {
            totalLines += bodyLines.length;
        }
        if (totalLines > 0)
        {
            // One slot more than the line count holds the empty separating entry, which stays
            // null. Without a header, that empty entry is the first one.
            allLines = new String[totalLines + 1];
            if (headerLines != null)
            {
                for (line = 0; line < headerLines.length; line++)
                {
                    allLines[segment] = headerLines[line];
                    segment += 1;
                }
            }
            if (bodyLines != null)
            {
                // one empty line is left before the body
                for (line = 0; line < bodyLines.length; line++)
                {
                    segment += 1;
                    allLines[segment] = bodyLines[line];
                }
            }
            // Rounds up: 11 entries at 5 per page give 2 full pages plus a partial one, so 3.
            pageCount = allLines.length / linesPerPage + (allLines.length % linesPerPage == 0 ? 0 : 1);
        }
        else
        {
            pageCount = 0;
            allLines = null;
        }
    }

    public final void nextPage()
    {
        pageIndex += 1;
        if (pageIndex > pageCount - 1)
        {
            pageIndex = pageCount - 1;
        }
    }

    public final void previousPage()
    {
        pageIndex -= 1;
        if (pageIndex < 0)
        {
            pageIndex = 0;
        }
    }

    public final void draw(Painter painter)
    {
        painter.setColor(0xFFFFFF);

        painter.setClip(x, y, width, height);
        GameCanvas.getInstance().resetFont(fontId);
        if (allLines != null)
        {
            int segment = 0;
            for (int i = 0; i < linesPerPage; i++)
            {
                segment = i + pageIndex * linesPerPage;
                if (segment < allLines.length)
                {
                    if (allLines[segment] != null)
                    {
                        // Null entries are skipped, so the empty slot shows as a blank row.
                        GraphicsUtil.drawAlignedString(painter, allLines[segment], x + border, y + padding + gap + i * (lineHeight + lineGap), 20);
                    }
                }
            }

            int arrowX = GameCanvas.getInstance().screenWidth / 2;
            int offsetY = renderer.getResourceValueAt(455, 1, 0, 3);
            // Arrow frame 0 near the top appears after the first page, and frame 1 near the bottom
            // appears before the last page, both centred on the screen width.
            if (pageIndex != 0)
            {
                renderer.drawResource(painter, 455, 1, 0, arrowX, y + offsetY);
            }
            if (pageIndex != (pageCount - 1))
            {
                renderer.drawResource(painter, 455, 1, 1, arrowX, y + height - offsetY);
            }
        }
        // The clip is reset to the whole screen so that later drawing is not confined to the
        // panel.
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
    }
}
