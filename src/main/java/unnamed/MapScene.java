/*
 * Runs a scrollable tile map screen with a cursor actor, DialogBox2 entries drawn with labels, and
 * OptionCycler path objects, all read from the "/sea.m" stream. enter requests resource 1465, and
 * loadData then reads it and parses the stream. loadMap reads resources 0 and 1, which
 * lockResources marks as requested, and sizes the map; unlockResources releases them. A
 * three-state machine drives the view: 0 follows the cursor, 1 lets the player pan with the popup
 * shown, and 2 scrolls back to the cursor before returning to 0. offsetX and offsetY are the
 * shared scroll position that rendering, clamping and scrolling all adjust.
 */
package unnamed;

import java.io.DataInputStream;

public final class MapScene implements LayoutConstants
{
	private GameScreen input = null;
	private SpriteLibrary resources;
	private GameSession session = null;
	private int spriteCount = 0;
	private DialogBox2[] sprites = null;
	private int animCount = 0;
	private OptionCycler[] anims = null;
	public Actor cursor = null; 
	private int mapPixelWidth;
	private int mapPixelHeight;
	private MapLayer mapData;
	private SpriteSet tileSet;
	private int offsetX;
	private int offsetY;
	/**
	 * Holds one byte per anim, 1 when shown, and starts all zero.
	 */
	public byte[] activeFlags = null;
	/**
	 * Rows from resource 1465. render reads columns 0..3 as x, y, frame and step of resource 460,
	 * and advances column 3 in place.
	 */
	private short[][] frameTable = null;
	private String[] labels = null;
	private int state = 0;
	/**
	 * Scroll target used by state 2 and by scrollToSprite.
	 */
	private int savedX = 0;
	private int savedY = 0;
	/**
	 * renderMap steps tiles by a literal 48; these fields feed centring, clamping and the draw
	 * origin.
	 */
	public int tileWidth = 48;
	public int tileHeight = 48;

	public MapScene()
	{
		this.session = GameSession.getInstance();
		this.input = (GameScreen) GameState.getInstance();
		this.resources = SpriteLibrary.getInstance();
		this.cursor = new Actor(this);
	}

	public final void enter()
	{    
		if (BattleCanvas.isKey2Invalid())
		{
			return;
		}

		this.resources.markRequested(1465);
	}

	public final void loadData()
	{
		this.frameTable = ((ShortGrid) this.resources.getResource(1465)).cells;
		byte[] spriteData = null;
		byte[] animData = null;
		try
		{
			// Stream layout: a skipped short, a short byte count and that many sprite bytes, then
			// the same three parts for the anim data.
			DataInputStream inputStream = new DataInputStream(BattleCanvas.openResource(this.getClass(), "/sea.m"));

			inputStream.readShort();
			int spriteDataSize = inputStream.readShort();
			spriteData = new byte[spriteDataSize];
			inputStream.readFully(spriteData);

			inputStream.readShort();
			int animDataSize = inputStream.readShort();
			animData = new byte[animDataSize];
			inputStream.readFully(animData);

			inputStream.close();
		}
		catch (Exception e)
		{
			// The failure is only printed. A null array then makes the parse calls below throw.
			e.printStackTrace();
		}
		parseSprites(spriteData);
		parseAnims(animData);
		this.cursor.setIndex(0);
	}

	public final short[] getFrameRow(int index)
	{
		// An out-of-range index returns null instead of throwing.
		if (index > -1 && index < this.frameTable.length)
		{
			return this.frameTable[index];
		}
		else
		{
			return null;
		}
	}

	public final DialogBox2 getSprite(int index)
	{
		// Only a negative index gives null; an index at or past spriteCount still throws.
		if (index >= 0)
		{
			return this.sprites[index];
		}
		else
		{
			return null;
		}
	}

	public final void selectSprite(int selectedIndex)
	{
		for (int i = 0; i < this.spriteCount; i++)
		{
			// Marks exactly the matching sprite as animated. An index outside 0..spriteCount-1
			// clears them all.
			this.sprites[i].animated = i == selectedIndex;
		}
	}

	public final OptionCycler getAnim(int index)
	{
		if (index >= 0)
		{
			return this.anims[index];
		}
		else
		{
			return null;
		}
	}

	/**
	 * State 2 works out the cursor-centred view into savedX/savedY, then restores the current
	 * offsets. tick() scrolls there step by step.
	 */
	private void setState(int stateVal)
	{   
		if (BattleCanvas.isKey13Invalid())
		{
			return;
		}

		this.state = stateVal;
		switch (this.state)
		{
			case 0:
				break;

			case 1:
				break;

			case 2:
				// centerView writes the offsets directly, so the current ones are kept and put
				// back. The view then animates from where it is instead of jumping.
				int origX = this.offsetX;
				int origY = this.offsetY;
				centerView();
				this.savedX = this.offsetX;
				this.savedY = this.offsetY;
				this.offsetX = origX;
				this.offsetY = origY;
				break;
		}
	}

	/**
	 * State 2 is not advanced here but in tick().
	 */
	public final void update()
	{
		switch (this.state)
		{
			case 0:
				this.cursor.handleInput();
				// In state 0, key 2048 shows the popup and starts free panning; in state 1,
				// handleInput uses the same key to start the scroll back.
				if (this.input.isPressed(2048))
				{
					this.session.popup.visible = true;
					setState(1);
				}
				break;

			case 1:
				handleInput();
				break;
		}
	}

	/**
	 * In state 0 this updates the cursor and recentres. In state 2 it takes one scroll step and, on
	 * arrival, unpauses the popup and goes back to state 0.
	 */
	public final void tick()
	{
		switch (this.state)
		{
			case 0:
				this.cursor.update();
				// Recentring every tick keeps the view locked on the cursor while in state 0.
				centerView();
				break;

			case 1:
				break;

			case 2:
				if (moveTowardSaved())
				{
					this.session.popup.visible = false;
					setState(0);
				}
				break;
		}
	}

	public final void render(Painter g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
		renderMap(g);
		int i;
		for (i = 0; i < this.animCount; i++)
		{
			this.anims[i].draw(g);
		}
		for (i = 0; i < this.spriteCount; i++)
		{
			this.sprites[i].drawMessage(g, i, this.labels[i]);
		}
		// Header entries from index 32 on map to frameTable rows i - 32, so header[35] == 1 uses
		// row 3. Each marked row draws relative to the map origin. Its step wraps to 0 once it
		// reaches getResourceValue(460, frame).
		for (i = 32; i < this.session.header.length; i++)
		{
			if (this.session.header[i] != 1)
			{
				continue;
			}
			int idx = i - 32;
			this.resources.drawResource(g, 460, this.frameTable[idx][2], this.frameTable[idx][3], getDrawX() + this.frameTable[idx][0], getDrawY() + this.frameTable[idx][1]);

			this.frameTable[idx][3]++;
			if (this.frameTable[idx][3] < this.resources.getResourceValue(460, this.frameTable[idx][2]))
			{
				continue;
			}
			this.frameTable[idx][3] = 0;
		}
		this.cursor.draw(g);
		switch (this.state)
		{
			case 0:
				break;

			case 1:
			case 2:
				int w = GameCanvas.getInstance().screenWidth;
				// The area outside a centred box from resource 458 is blacked out. With h 300 and
				// a box height of 200, h4 is 50: the top band is 50 pixels and the bottom band
				// starts at 249 and is 51 pixels tall.
				int h = GameCanvas.getInstance().screenHeight - values[9];
				int scrollBoxW = this.resources.getResourceValueAt(458, 1, 0, 2);
				int scrollBoxH = this.resources.getResourceValueAt(458, 1, 0, 3);
				int h4;
				int w4;

				if (h > scrollBoxH)
				{
					h4 = (h - scrollBoxH) / 2;
					g.setColor(0);
					g.fillRect(0, 0, w, h4);
					g.fillRect(0, h - h4 - 1, w, h4 + 1);
				}

				if (w > scrollBoxW)
				{
					w4 = (w - scrollBoxW) / 2;
					g.setColor(0);
					g.fillRect(0, 0, w4, h);
					g.fillRect(w - w4 - 1, 0, w4 + 1, h);
				}
				this.resources.drawResource(g, 458, 1, 0, w / 2, h / 2);
				break;
		}
	}

	/**
	 * Layout: a short count, then per sprite 2 position shorts and 4 flag shorts, 12 bytes each.
	 * The data must hold at least 2 + 12*count bytes, or readShort throws.
	 */
	private void parseSprites(byte[] data)
	{
		int pos = 0;
		this.spriteCount = GraphicsUtil.readShort(data, pos);
		pos += 2;
		this.sprites = new DialogBox2[this.spriteCount];
		for (int i = 0; i < this.spriteCount; i++)
		{
			short[] pts = new short[2];
			short[] flags = new short[4];

			for (int j = 0; j < 2; j++)
			{
				pts[j] = GraphicsUtil.readShort(data, pos);
				pos += 2;
			}
			for (int k = 0; k < 4; k++)
			{
				flags[k] = GraphicsUtil.readShort(data, pos);
				pos += 2;
			}
			this.sprites[i] = new DialogBox2(this, pts, flags);
		}
	}

	/**
	 * Layout: a short anim count, then per anim a short point count n, n (x, y) short pairs and 2
	 * parameter shorts. An anim with 3 points therefore takes 2 + 12 + 4 = 18 bytes.
	 */
	private void parseAnims(byte[] data)
	{
		int pos = 0;
		int offset = 0;
		this.animCount = GraphicsUtil.readShort(data, pos);
		pos += 2;
		this.anims = new OptionCycler[this.animCount];
		this.activeFlags = new byte[this.animCount];
		for (int i = 0; i < this.animCount; i++)
		{
			short count = GraphicsUtil.readShort(data, pos);
			pos += 2;
			short[] xPts = new short[count];
			short[] yPts = new short[count];
			short[] params = new short[2];
			for (int j = 0; j < count; j++)
			{
				xPts[j] = GraphicsUtil.readShort(data, pos);
				pos += 2;
				yPts[j] = GraphicsUtil.readShort(data, pos);
				pos += 2;
			}
			for (int k = 0; k < 2; k++)
			{
				params[k] = GraphicsUtil.readShort(data, pos);
				pos += 2;
			}
			this.anims[i] = new OptionCycler(this, xPts, yPts, params);
		}
	}

	public final void setAnimActive(int index, boolean active)
	{
		this.activeFlags[index] = (byte) (active ? 1 : 0);
		this.anims[index].setVisible(active);
	}

	public final void restoreFlags(byte[] flags)
	{
		// A null or too-short array is ignored entirely, and a longer one is read only up to
		// animCount. On success every sprite is hidden and every anim is reset.
		if (flags == null || flags.length < this.animCount)
		{
			return;
		}
		for (int i = 0; i < this.spriteCount; i++)
		{
			this.sprites[i].visible = false;
		}
		for (int j = 0; j < this.animCount; j++)
		{
			this.activeFlags[j] = flags[j];
			this.anims[j].setVisible(flags[j] == 1);
			this.anims[j].reset();
		}
	}

	public final void lockResources()
	{
		this.resources.retainScene = true;
		this.resources.markRequested(460);
		this.resources.markRequested(461);
		this.resources.markRequested(0);
		this.resources.markRequested(1);
		this.resources.markRequested(462);
		this.resources.markRequested(463);
		this.resources.markRequested(468);
		this.resources.markRequested(466);
		this.resources.markRequested(467);
		this.resources.markRequested(468);
	}

	public final void unlockResources()
	{
		this.resources.releaseResource(460);
		this.resources.releaseResource(461);
		if (this.mapData != null && this.tileSet != null)
		{
			// Releases the resource in the high 16 bits of each non-null tile's sprite code, once
			// per tile, so a resource shared by many tiles is released many times.
			for (int layer = 0; layer < this.mapData.tiles.length; layer++)
			{
				for (int x = 0; x < this.mapData.tiles[layer].length; x++)
				{
					for (int y = 0; y < this.mapData.tiles[layer][x].length; y++)
					{
						ValueBox tile;
						if ((tile = this.mapData.tiles[layer][x][y]) != null)
						{
							int packed = this.tileSet.spriteCode(tile);
							short spriteIdx = (short) (packed >>> 16);
							this.resources.releaseResource(spriteIdx);
						}
					}
				}
			}
		}

		this.resources.releaseResource(0);
		this.resources.releaseResource(1);
		this.resources.releaseResource(462);
		this.resources.releaseResource(463);
		this.resources.releaseResource(468);
		this.resources.releaseResource(466);
		this.resources.releaseResource(467);
		this.resources.releaseResource(468);
		this.resources.retainScene = false;
		// Dropping these means loadMap must run again before renderMap.
		this.mapData = null;
		this.tileSet = null;
	}

	public final void loadMap()
	{
		this.mapData = (MapLayer) this.resources.getResource(1);
		this.tileSet = (SpriteSet) this.resources.getResource(0);
		// tiles is indexed [layer][x][y]: the second dimension sets the width and the third the
		// height, matching renderMap.
		int cols = this.mapData.tiles[0][0].length;
		this.mapPixelWidth = this.mapData.tiles[0].length * this.tileWidth;
		this.mapPixelHeight = cols * this.tileHeight;
		this.labels = ((StringTable)this.resources.getResource(348)).strings;
		// Switching to state 0 and centring places the view on the cursor at once.
		setState(0);
		centerView();
	}

	public final int getDrawX()
	{
		// Map origin for overlays. For example, offsetX 24 with tileWidth 48 gives 0.
		return this.offsetX - this.tileWidth / 2;
	}

	public final int getDrawY()
	{
		return this.offsetY - this.tileHeight / 2;
	}

	private void handleInput()
	{
		// Each held key moves the view 12 pixels, and opposite keys held together cancel. The
		// result is clamped every frame.
		if (this.input.isHeld(65536))
		{
			this.offsetY += 12;
		}
		if (this.input.isHeld(131072))
		{
			this.offsetY -= 12;
		}
		if (this.input.isHeld(262144))
		{
			this.offsetX += 12;
		}
		if (this.input.isHeld(524288))
		{
			this.offsetX -= 12;
		}
		if (this.input.isPressed(2048))
		{
			setState(2);
		}
		clampView();
	}

	private void renderMap(Painter g)
	{
		if (this.mapData.tiles == null || this.mapData.tiles.length == 0)
		{
			return;
		}
		for (int base = 0; base < this.mapData.tiles.length; base++)
		{
			for (int row = 0; row < this.mapData.tiles[base].length; row++)
			{
				for (int col = 0; col < this.mapData.tiles[base][row].length; col++)
				{
					if (this.mapData.tiles[base][row][col] == null)
					{
						continue;
					}
					// Layers are drawn in order, so later layers cover earlier ones.
					this.resources.drawSprite(g, 0, row * 48 + this.offsetX, col * 48 + this.offsetY, this.mapData.tiles[base][row][col]);
				}
			}
		}
	}

	private void centerView()
	{
		int w = GameCanvas.getInstance().screenWidth;
		int h = GameCanvas.getInstance().screenHeight - values[9];
		// Centres the cursor in the area above values[9]. With w 240, tileWidth 48 and worldX 600,
		// offsetX = 24 + 120 - 600 = -456 before clamping.
		this.offsetX = this.tileWidth / 2 + (w / 2 - this.cursor.worldX);
		this.offsetY = this.tileHeight / 2 + (h / 2 - this.cursor.worldY);
		clampView();
	}

	private void clampView()
	{
		int w = GameCanvas.getInstance().screenWidth;
		int h = GameCanvas.getInstance().screenHeight - values[9];
    
		// Keeps offsetX between tileWidth/2 + w - mapPixelWidth and tileWidth/2, so no edge of a
		// map larger than the screen scrolls into view. With w 240 and a map 960 wide, the range
		// is -696..24.
		if (this.offsetX > this.tileWidth / 2)
		{
			this.offsetX = this.tileWidth / 2;
		}
		else if (this.offsetX < this.tileWidth / 2 + w - this.mapPixelWidth)
		{
			this.offsetX = this.tileWidth / 2 + w - this.mapPixelWidth;
		}
    
		if (this.offsetY > this.tileHeight / 2)
		{
			this.offsetY = this.tileHeight / 2;
		}
		else if (this.offsetY < this.tileHeight / 2 + h - this.mapPixelHeight)
		{
			this.offsetY = this.tileHeight / 2 + h - this.mapPixelHeight;
		}
	}

	private boolean moveTowardSaved()
	{
		// Each axis steps 12 pixels and snaps once within 12. From 0 to a target of 30 it goes 12,
		// then 24, then snaps to 30, returning true on that third call.
		if (this.offsetX < this.savedX - 12)
		{
			this.offsetX += 12;
		}
		else if (this.offsetX > this.savedX + 12)
		{
			this.offsetX -= 12;
		}
		else
		{
			this.offsetX = this.savedX;
		}
    
		if (this.offsetY < this.savedY - 12)
		{
			this.offsetY += 12;
		}
		else if (this.offsetY > this.savedY + 12)
		{
			this.offsetY -= 12;
		}
		else
		{
			this.offsetY = this.savedY;
		}
    
		return this.offsetX == this.savedX && this.offsetY == this.savedY;
	}

	public final boolean scrollToSprite(int spriteIndex)
	{
		if (BattleCanvas.isKey2Invalid())
		{
			return false;
		}

		int w = GameCanvas.getInstance().screenWidth;
		int h = GameCanvas.getInstance().screenHeight - values[9];

		int origX = this.offsetX;
		int origY = this.offsetY;

		// Aims at the sprite's origin the way centerView aims at the cursor. The old offsets are
		// restored so each call moves only one 12-pixel step, and it returns true only on arrival.
		this.offsetX = this.tileWidth / 2 + (w / 2 - this.sprites[spriteIndex].originX);
		this.offsetY = this.tileHeight / 2 + (h / 2 - this.sprites[spriteIndex].originY);

		clampView();
		this.savedX = this.offsetX;
		this.savedY = this.offsetY;
		this.offsetX = origX;
		this.offsetY = origY;

		return moveTowardSaved();
	}
}
