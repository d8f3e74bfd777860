/*
 * Plays one sound at a time from the packed resource /s through the Mobile Media API, keeping the
 * current Player and sound id in static fields. play stops the previous sound, reads the chosen
 * record and starts a new Player, and stop releases it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private static String[] mimeTypes = {"midi", "x-wav", "mpeg", "amr", "x-tone-seq", "x-smaf", "x-mid"};
    private static Player player;
    private static int currentSound = -1;
    public static byte category = 0;
    private static SoundPlayer listener = new SoundPlayer();

    public static void play(int soundId, int loopCount) {
        if (soundId == -1 && currentSound == -1) {
            return;
        }
        if (soundId == -1) {
            // the sound that is playing, from its start
            soundId = currentSound;
        }
        // Category 0 allows only ids 0 to 4 and category 1 only ids 5 and up; other values allow
        // all.
        if (category == 0 && soundId >= 5 || category == 1 && soundId < 5) {
            return;
        }
        stop();
        byte[] data = null;
        String mimeType = "";

        try {
            DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/s"));
            // One leading byte is skipped, then records of a format byte, a 2-byte length and that
            // many bytes follow; reaching sound n skips n records.
            in.readUnsignedByte();
            for (int i = 0; i < soundId; i++) {
                in.skipBytes(1);
                in.skipBytes(in.readUnsignedShort());
            }
            mimeType = new StringBuffer().append("audio/").append(mimeTypes[in.readByte()]).toString();
            data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            in.close();
        } catch (Exception e) {
        }
        InputStream is = new ByteArrayInputStream(data, 0, data.length);
        Player p = null;
        try {
            p = Manager.createPlayer(is, mimeType);
            is.close();
            p.realize();
            p.prefetch();
            p.addPlayerListener(listener);

            // Waits for prefetching to finish; setLoopCount runs before start because the API
            // rejects it on a started player.
            while (p.getState() != Player.PREFETCHED) {
            }
            p.setLoopCount(loopCount);
            p.start();
            // player and currentSound are set only after a successful start; on failure the new
            // player is closed and currentSound stays -1 from stop.
            player = p;
            currentSound = soundId;
        } catch (Exception e) {
            if (p != null) {
                p.close();
            }
        }
    }

    public static void stop() {
        if (currentSound >= 0) {
            if (player != null) {
                // An exception from stop is ignored so the player is still deallocated and closed.
                try {
                    player.stop();
                } catch (Exception e) {
                }
                player.deallocate();
                player.close();
                player = null;
            }
        }
        currentSound = -1;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }
}
