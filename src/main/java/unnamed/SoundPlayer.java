/*
 * Plays one audio resource through an MMAPI Player and drives it through its life cycle with two
 * tables, where each row maps the current state to the action that moves it one step on. play
 * walks the player toward started and stopPlayback walks it toward prefetched. Whenever the player
 * is found closed, it is rebuilt from the stored locator.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
	// Each row: player state, next state (1000 = done), step to run
	private static final int[][] startSteps =
	{
		{ 0, 100, 0 },
		{ 100, 200, 1 },
		{ 200, 300, 2 },
		{ 300, 400, 3 },
		{ 400, 1000, 7 }
	};
	/**
	 * A started player is stopped and left prefetched; a player in an earlier state is realized
	 * and prefetched instead, so stopping never closes or deallocates it.
	 */
	private static final int[][] stopSteps =
	{
		{ 0, 100, 0 },
		{ 100, 200, 1 },
		{ 200, 300, 2 },
		{ 300, 1000, 7 },
		{ 400, 300, 4 }
	};

	public Player player;
	private String locator;
	private String mimeType;
	private boolean looping = false;

	public SoundPlayer(String locator, String mimeType)
	{
		this.locator = locator;
		this.mimeType = mimeType;
		try 	
		{
			createPlayer();
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
		} 
	}

	private void runStep(int step) throws IOException, MediaException 
	{
		switch(step) 
		{
			case 0:
				createPlayer();
				break;
			case 1:
				player.realize();
				break;
			case 2:
				player.prefetch();
				break;
			case 3:
				if(looping)
				{
					// A loop count of -1 repeats the sound until it is stopped.
					player.setLoopCount(-1);
				}
				player.start();
				break;
			case 4:
				player.stop();
				break;
			case 5:
				player.deallocate();
				break;
			case 6:
				player.close();
				break;
		}
	}

	private void runSteps(int[][] steps) throws IOException, MediaException 
	{
		while (true)
		{
			// Player states are multiples of 100, from 0 (closed) to 400 (started), so dividing
			// gives the table row; the loop ends only at a row whose next state is 1000, so each
			// step run must advance the player.
			int state = player.getState() / 100;

			if (steps[state][1] == 1000)
			{
				break;
			}
			runStep(steps[state][2]);
		}
	}

	private void createPlayer()
	{
		try 
		{
			player = Manager.createPlayer(BattleCanvas.openResource(getClass(), locator), mimeType);
		} 
		catch (IOException | MediaException ex)
		{
			ex.printStackTrace();
		}
	}

	public final void play(boolean loop)
	{
		looping = loop;
		try
		{
			runSteps(startSteps);
		} 
		catch(MediaException | IOException ex) 
		{
			ex.printStackTrace();
		}
	}

	public final boolean isStarted()
	{
		// 400 is Player.STARTED.
		return (player.getState() == 400);
	}

	public final void stopPlayback()
	{
		try 
		{
			runSteps(stopSteps);
		}
		catch (MediaException | IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public final void closePlayer()
	{
		// 0 is Player.CLOSED, so a player that is already closed is not closed again.
		if (player.getState() == 0)
		{
			return;
		}
		player.close();
	}

	public final void playerUpdate(Player player, String eventName, Object eventData)
	{
		// Event names are compared by reference against the listener constants.
		if (eventName == javax.microedition.media.PlayerListener.DEVICE_AVAILABLE)
		{
			return;
		}

		if (eventName == javax.microedition.media.PlayerListener.DEVICE_UNAVAILABLE)
		{
			stopPlayback();
		} 
		else if (eventName == javax.microedition.media.PlayerListener.ERROR)
		{
			try
			{
				// On an error, a started player is stopped and its resources are then released,
				// with any failure ignored.
				if (player.getState() == 400)
				{
					player.stop();
				}
				player.deallocate();
			}
			catch (Exception e)
			{
			}
		}
	}
}
