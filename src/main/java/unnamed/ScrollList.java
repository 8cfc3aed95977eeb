/*
 * Word-wraps a text into a fixed box, shows the window of lines that fits, and draws an optional
 * title, a background and a bevelled scroll bar. setText works out all layout values (the wrapped
 * lines, the visible count, the thumb size and the bar position). scroll keeps the first shown
 * line in range and the thumb position in step with it. draw paints from those fields, so setText
 * must run before draw for any text to appear.
 */
package unnamed;

public final class ScrollList
{
	public int x;
	public int y;
	public int marginLeft;
	public int marginTop;
	public int width;
	public int height;
	public int padding;
	public int paddingTop;
	public boolean hideTitle;
	public int contentHeight;
	public int thumbHeight;
	public int scrollOffset;	
	private int scrollBarWidth;
	private int scrollBarX;
	private boolean scrollable;
	private String title;
	private int titleWidth;
	private String[] lines;
	private int firstLine;
	private int endLine;
	private int visibleLines;
	private int lineHeight;
	private int lineSpacing;
	private int borderColor;
	private int fillColor;
	private int backgroundMode;
	private GameImage background;
	private TextMetrics titleFont;
	public TextMetrics font;
	private int titlePaddingTop;
	private int titlePaddingBottom;

	public ScrollList(int marginLeft, int marginTop, int width, int height, boolean scrollable)
	{
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.width = width;
		this.height = height;
		this.backgroundMode = -1;
		this.title = null;
		this.lines = null;
		this.padding = 0;
		this.paddingTop = 0;
		// A negative border color means no filled box is painted behind the text.
		this.borderColor = -1;
		this.fillColor = 0xFFFFFF;
		this.scrollable = scrollable;
		this.titlePaddingTop = 0;
		this.titlePaddingBottom = 0;
		// x and y act as left and right insets: both are subtracted from the wrap width, and y
		// also sets the bar's gap from the right edge.
		this.x = 4;
		this.y = 4;
		reset();
	}

	public static ScrollList create(int marginLeft, int marginTop, int width, int height, boolean scrollable)
	{
		return new ScrollList(marginLeft, marginTop, width, height, scrollable);
	}

	public final void setColors(int border, int fill)
	{
		this.borderColor = border;
		this.fillColor = fill;
	}

	public final void setText(String text, int padding, TextMetrics font)
	{
		this.font = font;
		// The font must be non-null, because its height is read even when the text is empty.
		this.lineHeight = this.font.getHeight();
		this.lineSpacing = padding;
		if (text == null || text.equals(""))
		{
			this.lines = null;
			return;
		}
		this.scrollBarWidth = this.scrollable ? 10 : 0;
		// The wrap width leaves room for both insets and the scroll bar: a width of 120 with
		// scrolling gives 120 - 4 - 4 - 10 = 102.
		this.lines = GraphicsUtil.wrapText(text, this.width - this.x - this.y - this.scrollBarWidth, this.font);
		this.firstLine = 0;
		// Counts the whole lines that fit, each taking lineHeight plus spacing, with one spacing
		// added back because the last line needs none: height 100, padding 4, paddingTop 0,
		// spacing 2 and line height 12 give (100 - 12 + 2) / 14 = 6.
		this.visibleLines = (this.height - this.paddingTop - this.padding * 2 - this.padding + this.lineSpacing) / (this.lineHeight + this.lineSpacing);
		// Sets endLine; with firstLine at 0 the thumb offset it computes is 0, which matches the
		// reset below.
		scroll(0);
		this.contentHeight = this.height - this.padding * 2 - this.titlePaddingTop - this.titlePaddingBottom;
		// The thumb takes the visible share of the track: a track of 92 with 6 of 12 lines visible
		// gives a thumb of 46.
		this.thumbHeight = this.contentHeight * this.visibleLines / this.lines.length;
		this.scrollBarX = this.marginLeft + this.width - this.scrollBarWidth - this.y;
		this.scrollOffset = 0;
	}

	private void reset()
	{
		this.scrollOffset = 0;
	}

	private void scroll(int steps)
	{
		// When more lines exist than fit, firstLine is clamped to 0..length - visibleLines and
		// endLine follows it by visibleLines; otherwise every line is shown.
		if (this.lines != null && this.lines.length > this.visibleLines)
		{
			this.firstLine += steps;
			if (this.firstLine < 0)
			{
				this.firstLine = 0;
			}
			else if (this.firstLine > this.lines.length - this.visibleLines)
			{
				this.firstLine = this.lines.length - this.visibleLines;
			}
			this.endLine = this.firstLine + this.visibleLines;
		}
		else
		{
			this.endLine = this.lines.length;
		}

		if (this.lines.length > this.visibleLines)
		{
			// Maps firstLine onto the free track length: with track 92, thumb 46, 12 lines and 6
			// visible, firstLine 3 gives 46 * 3 / 6 = 23, and the last position, 6, gives 46, the
			// bottom.
			this.scrollOffset = (this.contentHeight - this.thumbHeight) * this.firstLine / (this.lines.length - this.visibleLines);
		}
	}

	public final void draw(Painter painter, int align)
	{
		// Passes an inset of 2 from the left edge, used for left-aligned lines.
		drawContent(painter, align, 2);
	}

	private void drawContent(Painter painter, int align, int padding)
	{
		// A backgroundMode below 0 selects a plain color fill; otherwise the image, if one is set,
		// is drawn at the top-left corner.
		if (this.backgroundMode < 0)
		{
			if (this.borderColor >= 0)
			{
				painter.setColor(this.borderColor);
				painter.fillRect(this.marginLeft, this.marginTop, this.width, this.height);
			}
		}
		else if (this.background != null)
		{
			painter.drawImage(this.background, this.marginLeft, this.marginTop, 20);
		}
		int lineY = this.marginTop + this.padding;
		painter.setColor(this.fillColor);

		if (this.title != null && !this.hideTitle)
		{
			painter.currentFont = this.titleFont;
			// Centers the title on the box using the stored titleWidth instead of measuring the
			// string.
			GraphicsUtil.drawAlignedString(painter, this.title, (this.marginLeft + this.width / 2) - this.titleWidth / 2, lineY, 20);
		}
		lineY = this.marginTop + this.paddingTop + this.padding * 2;

		if (this.lines == null)
		{
			return;
		}

		// Vertical alignment applies only when every line fits; otherwise the text starts at the
		// top, below the title area.
		if (this.visibleLines >= this.lines.length)
		{
			// Of bits 2, 16 and 32, exactly 2 centers the text and exactly 32 aligns it to the
			// bottom; any other combination keeps the top start. For example, height 100 with 3
			// lines of 12 and spacing 2 centers at marginTop + (100 - 42 + 2) / 2 = marginTop +
			// 30.
			switch (align & 0x32)
			{
				case 2:
					lineY = this.marginTop + (this.height - this.lines.length * (this.lineHeight + this.lineSpacing) + this.lineSpacing) / 2;
					break;
				case 32:
					lineY = this.marginTop + this.height - this.lines.length * (this.lineHeight + this.lineSpacing) + this.lineSpacing;
					break;
			}
		}

		int xAlign = 0;
		for (int i = this.firstLine; i < this.endLine; i++)
		{
			// Of bits 1, 4 and 8, exactly 1 centers each line and exactly 8 right-aligns it
			// against the box edge; anything else starts the line at the left inset.
			switch (align & 0xd)
			{
				case 1:
					xAlign = this.marginLeft + this.width / 2 - this.font.getWidth(this.lines[i]) / 2;
					break;
				case 8:
					xAlign = this.marginLeft + this.width - this.font.getWidth(this.lines[i]);
					break;
				default:
					xAlign = this.marginLeft + padding;
					break;
			}
			painter.currentFont = this.font;
			GraphicsUtil.drawAlignedString(painter, this.lines[i], xAlign, lineY, 20);
			lineY += this.lineHeight + this.lineSpacing;
		}

		// The track is grey with a dark top-left and a white bottom-right edge; the thumb is light
		// grey with the opposite bevel and sits scrollOffset below the track top.
		if (this.lines.length > this.visibleLines && this.scrollable)
		{
			int barTop = this.marginTop + this.padding + this.titlePaddingTop;
			painter.setRgbColor(125, 125, 125);
			painter.fillRect(this.scrollBarX, barTop, this.scrollBarWidth, this.contentHeight);
			painter.setRgbColor(0, 0, 0);
			painter.drawLine(this.scrollBarX - 1, barTop - 1, this.scrollBarX - 1, barTop - 1 + this.contentHeight + 1);
			painter.drawLine(this.scrollBarX - 1, barTop - 1, this.scrollBarX - 1 + this.scrollBarWidth + 1, barTop - 1);

			painter.setRgbColor(255, 255, 255);
			painter.drawLine(this.scrollBarX - 1 + this.scrollBarWidth + 1, barTop - 1, this.scrollBarX - 1 + this.scrollBarWidth + 1, barTop - 1 + this.contentHeight + 1);
			painter.drawLine(this.scrollBarX - 1 + this.scrollBarWidth + 1, barTop - 1 + this.contentHeight + 1, this.scrollBarX, barTop - 1 + this.contentHeight + 1);

			painter.setRgbColor(200, 200, 200);
			painter.fillRect(this.scrollBarX + 1, barTop + this.scrollOffset, this.scrollBarWidth - 2, this.thumbHeight);
			painter.setRgbColor(255, 255, 255);
			painter.drawLine(this.scrollBarX + 1, barTop + this.scrollOffset, this.scrollBarX + 1, barTop + this.scrollOffset + this.thumbHeight - 1);
			painter.drawLine(this.scrollBarX + 1, barTop + this.scrollOffset, this.scrollBarX + 1 + this.scrollBarWidth - 2, barTop + this.scrollOffset);
			painter.setRgbColor(0, 0, 0);
			painter.drawLine(this.scrollBarX + this.scrollBarWidth, barTop + this.scrollOffset, this.scrollBarX + this.scrollBarWidth, barTop + this.scrollOffset + this.thumbHeight);
			painter.drawLine(this.scrollBarX + this.scrollBarWidth, barTop + this.scrollOffset + this.thumbHeight - 1, this.scrollBarX + 1, barTop + this.scrollOffset + this.thumbHeight - 1);
		}
	}
}
