/*
 * Loads MIDI music tracks from /BGM.pak and AMR sound effects from /SFX.pak into MMAPI players,
 * kept in two static arrays indexed by track. Both play methods first stop every started player
 * and deallocate every prefetched one, then set the volume and loop count and start the requested
 * player, falling back to a Nokia tone beep if starting throws. A background thread polls two
 * volatile request flags and calls the matching play method with the shared pendingId, loopCount
 * and volume, clearing each flag once the call returns false.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Polling thread for queued playback. effectRequested drives playSfx(), and musicRequested drives
 * playBgm(). A true result keeps the flag set, so the request is retried.
 */
public final class SoundManager extends Thread {

    public static Player[] bgmPlayers = null;
    public static Player[] sfxPlayers = null;

    public static volatile boolean effectRequested = false;
    public static volatile boolean musicRequested = false;

    public static int loopCount = 0;
    public static int volume = 0;
    public static int unusedArgument = 0;
    public static int pendingId;

    public static Sound beep;

    public static final void loadBgm(int idx) {
        if (idx < 0 || idx > 5) {
            return;
        }

        // Created on first load; exceptions below are swallowed, so a slot stays null when reading
        // the entry or creating its player fails.
        if (bgmPlayers == null) {
            bgmPlayers = new Player[5];
        }
        try {
            GameCanvas.openPak("/BGM.pak", idx);
            // Sized from GameCanvas.entrySizes[idx]; readFully throws rather than leaving the
            // buffer partly filled.
            byte[] midiData = new byte[GameCanvas.entrySizes[idx]];
            new DataInputStream(GameCanvas.dataStream).readFully(midiData);
            GameCanvas.closeInput();

            bgmPlayers[idx] = Manager.createPlayer(
                    new ByteArrayInputStream(midiData), "audio/midi");
            bgmPlayers[idx].realize();
            // Prefetching here lets start() begin without first acquiring resources.
            bgmPlayers[idx].prefetch();

        } catch (Exception err) {
            
        }

    }

    public static final void loadSfx(int idx) {
        if (idx < 0 || idx > 9) {
            return;
        }

        if (sfxPlayers == null) {
            sfxPlayers = new Player[9];
        }

        try {
            GameCanvas.openPak("/SFX.pak", idx);
            byte[] amrData = new byte[GameCanvas.entrySizes[idx]];
            new DataInputStream(GameCanvas.dataStream).readFully(amrData);
            GameCanvas.closeInput();

            sfxPlayers[idx] = Manager.createPlayer(
                    new ByteArrayInputStream(amrData), "audio/amr");
            // Effects are only realized; start() prefetches them when played.
            sfxPlayers[idx].realize();

        } catch (Exception err) {
        }
    }

    /**
     * Music tracks are not loaded here; playBgm loads each on first use.
     */
    public static final void loadAllSounds() {
        loadBeep();
        for (int i = 0; i < 9; i++) {
            loadSfx(i);
        }
    }

    public static final boolean playBgm(int trackIdx, int loops, int vol) {
        if (!GameCanvas.musicOn) {
            return false;
        }
        if (trackIdx < 0 || trackIdx >= 5) {
            return false;
        }

        if (bgmPlayers == null || bgmPlayers[trackIdx] == null) {
            loadBgm(trackIdx);
        }
        // A failed load leaves the slot null, so the request is dropped with false, not retried.
        if (bgmPlayers[trackIdx] == null) {
            return false;
        }
        // Tracks 3 and 4 wait until sound effect 0 stops. Its player is null on a host that
        // plays no AMR.
        if (3 == trackIdx || 4 == trackIdx) {
            while (sfxPlayers[0] != null && sfxPlayers[0].getState() == Player.STARTED) {
            }
        }
        try {
            // stop() leaves a player PREFETCHED, so the second check then deallocates it back to
            // REALIZED, freeing audio resources before the new track starts.
            for (int i = 0; i < 5; i++) {
                if (bgmPlayers[i] != null) {
                    if (bgmPlayers[i].getState() == Player.STARTED) {
                        bgmPlayers[i].stop();
                    }
                    if (bgmPlayers[i].getState() == Player.PREFETCHED) {
                        bgmPlayers[i].deallocate();
                    }
                }
            }
            if (sfxPlayers != null) {
                for (int i = 0; i < 9; i++) {
                    if (sfxPlayers[i] != null) {
                        if (sfxPlayers[i].getState() == Player.STARTED) {
                            sfxPlayers[i].stop();
                        }
                        if (sfxPlayers[i].getState() == Player.PREFETCHED) {
                            sfxPlayers[i].deallocate();
                        }
                    }
                }
            }

        } catch (Exception err) {
        }

        ((VolumeControl) bgmPlayers[trackIdx].
                getControl("VolumeControl")).setLevel(GameCanvas.musicVolume * vol / 100);

        // The level just set is the global music volume scaled by vol percent, e.g. 80 * 50 / 100
        // = 40; MMAPI treats a loop count of -1 as endless.
        bgmPlayers[trackIdx].setLoopCount(loops);
        try {
            bgmPlayers[trackIdx].start(); // Play the loaded song
        } catch (Exception err) {
            // Plays the tone once and reports true so the polling thread keeps retrying.
            beep.play(1);
            return true;
        }
        return false;
    }

    public static final boolean playSfx(int trackIdx, int loops, int vol, int unused) {
        if (sfxPlayers == null) {
            return false;
        }
        if (bgmPlayers == null) {
            return false;
        }
        // Sound effects are refused while music track 3 or 4 is playing, and whenever
        // soundEffectsOn is false.
        if (bgmPlayers[4] != null && bgmPlayers[4].getState() == Player.STARTED || bgmPlayers[3] != null && bgmPlayers[3].getState() == Player.STARTED) {
            return false;
        }
        if (!GameCanvas.soundEffectsOn) {
        return false;
        }
        if ((trackIdx < 0) || (trackIdx >= 9)) {
            return false;
        }
        // NULL PLAYER CHECK
        if (sfxPlayers[trackIdx] == null) {
            return false;
        }
        // An effect already sounding is not restarted; false drops the request.
        if (sfxPlayers[trackIdx].getState() == Player.STARTED) {
            return false;
        }
        try {
            for (int i = 0; i < 5; i++) {
                if (bgmPlayers[i] != null) {
                    if (bgmPlayers[i].getState() == Player.STARTED) {
                        bgmPlayers[i].stop();
                    }
                    if (bgmPlayers[i].getState() == Player.PREFETCHED) {
                        bgmPlayers[i].deallocate();
                    }
                }
            }
            if (sfxPlayers != null) {
                for (int i = 0; i < 9; i++) {
                    if (sfxPlayers[i] != null) {
                        if (sfxPlayers[i].getState() == Player.STARTED) {
                            sfxPlayers[i].stop();
                        }
                        if (sfxPlayers[i].getState() == Player.PREFETCHED) {
                            sfxPlayers[i].deallocate();
                        }
                    }
                }
            }
        } catch (Exception err) {
            // A failure while stopping players skips the start and asks for a retry.
            return true;
        }

        ((VolumeControl) sfxPlayers[trackIdx].
                getControl("VolumeControl")).
                setLevel(GameCanvas.soundEffectsVolume * vol / 100);

        sfxPlayers[trackIdx].setLoopCount(loops);
        try {
            sfxPlayers[trackIdx].start(); // Play the loaded sound
        } catch (Exception err) {
            beep.play(1);
            return true;
        }
        return false;
    }

    /**
     * Stops effects without deallocating them, so they stay PREFETCHED, and music is left playing.
     */
    public static final void stopSfx() {
        try {
            if (sfxPlayers == null) {
                return;
            }
            for (int j = 0; j < 9; j++) {
                if (sfxPlayers[j] == null) {
                    continue;
                }
                if (sfxPlayers[j].getState() == Player.STARTED) {
                    sfxPlayers[j].stop();
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * Never sleeps; each pass checks both flags, and because both calls read the same pendingId, a
     * music request and an effect request pending together use one id.
     */
    public final void run() {
        while (true) {
            if (effectRequested) {
                // Arguments map pendingId to the track, loopCount to the loop count and volume to the
                // level.
                effectRequested = playSfx(pendingId, loopCount, volume, unusedArgument);
            }

            if (musicRequested) {
                musicRequested = playBgm(pendingId, loopCount, volume);
            }

            // Yielding lets other threads run between polls of the flags.
            Thread.yield();

        }
    }

    /**
     * Reads the first 11 bytes of the /empty.ott resource into a Nokia tone Sound; on any
     * exception beep is left unchanged.
     */
    public static final void loadBeep() {
        InputStream inputStream = null;

        try {
            byte[] beepData = new byte[11];
            
                // "a".getClass() is String.class, and the leading slash makes the lookup absolute
                // from the archive root.
                inputStream =
                "a".getClass().getResourceAsStream("/empty.ott");
            inputStream.read(beepData, 0, 11);
            inputStream.close();
            System.gc();
            beep = new Sound(beepData, Sound.FORMAT_TONE);


        } catch (Exception ie) {
        }
    }
}
