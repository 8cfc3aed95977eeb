/*
 * Draws a two-layer animation at a fixed screen point and lets keys step through its frames.
 * setAnimation picks a resource and resets the selection to frame 1. onKey moves the frame with
 * wrap-around inside 1..size-1, or records an action press. advanceFrame counts ticks for the
 * current frame and clears the press flag. render draws frame 0 as a base, then the selected
 * frame. An animation value of -1 marks a resource with no frames, and render, advanceFrame and
 * onKey then do nothing.
 */
package unnamed;

public final class AnimCursor implements LayoutConstants
{

	private SpriteLibrary resources;
	private int centerX = 0;
	private int centerY = 0;
	private int animation = 0;
	public int frame = 0;
	private int frameTicks = 0;
	private boolean actionPressed = false;

	public AnimCursor()
	{
		animation = -1;
		resources = SpriteLibrary.getInstance();
		centerX = GameCanvas.getInstance().screenWidth / 2;
		// Both parts draw at this point: the horizontal screen centre and the middle of the band
		// given by LayoutConstants.values[0] and [1].
		centerY = LayoutConstants.values[0] + (LayoutConstants.values[1] / 2);
	}

	public final void setAnimation(int a)
	{
		// A resource of size 0 has no frames, so the cursor falls back to -1 and stays inert.
		if (resources.getResourceSize(a) == 0) {
			animation = -1;
			frameTicks = 0;
		} else {
			frameTicks = 0;
			animation = a;
		}
		// Frame 0 is the base layer drawn by render, so selection starts at 1 even when animation
		// is -1.
		frame = 1;
	}

	public final boolean isEmpty()
	{
		if (animation == -1) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isActivated(int f)
	{
		// True only between a select key (mask 5) in onKey and the next advanceFrame or onKey,
		// which both clear the flag.
		if (actionPressed && frame == f) {
			return true;
		} else {
			return false;
		}
	}

	public final void setFrameIfValid(int f)
	{
		// Frame 0 is excluded: for a resource of size 4 only 1, 2 and 3 are accepted, and any
		// other value leaves frame unchanged.
		if (f > 0 && f < resources.getResourceSize(animation)) {
			frame = f;
		}
	}

	public final void advanceFrame()
	{
		if (animation == -1) {
			return;
		}
		actionPressed = false;
		frameTicks++;
		// getResourceValue gives the tick length of the current frame. When frameTicks reaches it,
		// the count restarts at 0. render passes frameTicks as the time within the frame.
		if (frameTicks >= resources.getResourceValue(animation, frame)) {
			frameTicks = 0;
		}
	}

	public final void onKey(int keyMask)
	{
		actionPressed = false;
		if (animation == -1) {
			return;
		}
		switch (keyMask) {

			case 1:
				// Wraps from the first frame to the last: with size 4, frame 1 becomes 0 and is
				// reset to 3.
				frame--;
				if (frame <= 0) {
					frame = resources.getResourceSize(animation) - 1;
				}
				break;

			case 2:
				// Wraps past the last frame to 1: with size 4, frame 3 becomes 4 and is reset to
				// 1.
				frame++;
				if (frame >= resources.getResourceSize(animation)) {
					frame = 1;
				}
				break;

			case 5:
				actionPressed = true;
				break;
		}
	}

	public final void render(Painter g)
	{
		if (animation == -1) {
			return;
		}

		// Frame 0 at tick 0 is drawn first as a fixed base, then the selected frame is drawn on
		// top at the same point.
		resources.drawResource(g, animation, 0, 0, centerX, centerY);
		resources.drawResource(g, animation, this.frame, frameTicks, centerX, centerY);
	}
}
