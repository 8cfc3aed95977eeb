/*
 * Steps an actor through a fixed list of screen points, one point per advance call: forward from
 * the first point or backward from the last, depending on which of the two key codes began the
 * run. Either start call sets the target. advance then moves it and ends the run once the index
 * leaves the list, passing the other key code to the target's markMoved. While visible is set,
 * draw marks every point, shifted by the layout's draw origin.
 */
package unnamed;

public final class OptionCycler implements LayoutConstants
{
    private SpriteLibrary renderer;
    private short[] keyCodes = null;
    private short[] frameX   = null;
    private short[] frameY   = null;
    private int maxIndex     = 0;
    private boolean forward  = false;
    private int index        = 0;
    private boolean active   = false;
    public boolean visible   = false;
    private Actor target     = null;
    private MapScene layout   = null;

    public OptionCycler(MapScene layoutRef, short[] coordsX, short[] coordsY, short[] keys)
    {
        renderer = SpriteLibrary.getInstance();
        layout = layoutRef;
        frameX = coordsX;
        frameY = coordsY;
        keyCodes = keys;
        // The last valid index, also used for frameY, so both coordinate arrays must be at least
        // this long.
        maxIndex = coordsX.length - 1;
    }

    public final void reset()
    {
        index = 0;
    }

    public final byte getIndex()
    {
        return (byte) index;
    }

    /**
     * Unlike start, this puts the actor on the start point at once. A key that matches neither
     * code leaves the direction as it was.
     */
    public final void startAt(Actor actor, int keyCode, int startIndex)
    {
        if (keyCode == keyCodes[0])
        {
            forward = true;
        }
        else if (keyCode == keyCodes[1])
        {
            forward = false;
        }
        target = actor;
        index = startIndex;
        target.worldX = frameX[index];
        target.worldY = frameY[index];
        active = true;
    }

    public final void start(Actor actor, int keyCode)
    {
        if (keyCode == keyCodes[0])
        {
            forward = true;
            index = 0;
        }
        else if (keyCode == keyCodes[1])
        {
            forward = false;
            index = maxIndex;
        }
        else return;
        target = actor;
        active = true;
    }

    private void finish(int keyCode)
    {
        target.markMoved(keyCode);
        target = null;
        index = 0;
        active = false;
    }

    public final void setVisible(boolean showFlag)
    {
        visible = showFlag;
        if (visible)
        {
            layout.getSprite(keyCodes[0]).visible = visible;
            layout.getSprite(keyCodes[1]).visible = visible;
        }
    }

    /**
     * The actor is placed before the index moves, so the last point is shown too. With three
     * points, a forward run places the actor at 0, 1 and 2, and the third call ends the run when
     * the index reaches 3.
     */
    public final void advance()
    {
        if (active && target != null)
        {
            target.worldX = frameX[index];
            target.worldY = frameY[index];
            if (forward)
            {
                index += 1;
                if (index > maxIndex)
                {
                    finish(keyCodes[1]);
                }
            }
            else
            {
                index -= 1;
                // Backward run ends once the index passes 0.
                if (index < 0)
                {
                    finish(keyCodes[0]);
                }
            }
        }
    }

    public final void draw(Painter painter)
    {
        if (!visible) return;
        for (int i = 0; i <= maxIndex; i++)
        {
            renderer.drawResource(painter, 458, 4, 0, frameX[i] + layout.getDrawX(), frameY[i] + layout.getDrawY());
        }
    }
}
