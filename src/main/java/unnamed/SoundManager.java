/*
 * Keeps a static cache of up to 17 MIDI players indexed by track number, each created on first use
 * from "/n.mid". playTrack creates the player and selects it, playLooping starts a player, stopAll
 * stops the started ones, and releaseAll closes every player and empties the cache.
 */
package unnamed;

public abstract class SoundManager {
    private static final SoundPlayer[] tracks;
    private static int currentTrack;

    static {
        tracks = new SoundPlayer[17];
        SoundManager.currentTrack = 0;
    }

    /**
     * Creates the player if needed but starts nothing. Numbers of 17 or more are ignored, and
     * negative ones are not checked.
     */
    public static void playTrack(final int n) {
        if (n >= 17) {
            return;
        }
        if (SoundManager.tracks[n] == null) {
            SoundManager.tracks[n] = new SoundPlayer("/" + n + ".mid", "audio/midi");
        }
        SoundManager.currentTrack = n;
    }

    public static void playLooping(final int n, final boolean b) {
        SoundManager.currentTrack = n;
        // The player must already exist through playTrack(n), or this entry is null.
        SoundManager.tracks[SoundManager.currentTrack].play(b);
    }

    /**
     * Stops only the tracks whose isStarted() call returns true.
     */
    public static void stopAll() {
        for (int i = 0; i < SoundManager.tracks.length; ++i) {
            if (SoundManager.tracks[i] != null && SoundManager.tracks[i].isStarted()) {
                SoundManager.tracks[i].stopPlayback();
            }
        }
    }

    public static void releaseAll() {
        for (int i = 0; i < SoundManager.tracks.length; ++i) {
            // Once closed and cleared, a later playTrack builds a new player.
            if (SoundManager.tracks[i] != null) {
                SoundManager.tracks[i].closePlayer();
                SoundManager.tracks[i] = null;
            }
        }
    }

    public static boolean isPlaying(final int n) {
        return SoundManager.tracks[n] != null && SoundManager.tracks[n].isStarted();
    }
}
