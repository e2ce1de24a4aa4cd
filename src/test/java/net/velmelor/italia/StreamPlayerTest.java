/*
 * Runs StreamPlayer on its own against clips served by the station, counting each callback in its
 * own AtomicInteger because callbacks arrive on the player's reader thread; AppTest's pcm total
 * shows whether audio reached an AudioTrack.
 */
package net.velmelor.italia;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StreamPlayerTest extends AppTest {

    final AtomicInteger playing = new AtomicInteger(), errors = new AtomicInteger(), notAac = new AtomicInteger();

    StreamPlayer player(String url) {
        StreamPlayer player = new StreamPlayer(url, new StreamPlayer.Callback() {
            @Override
            public void onPlaying() {
                playing.incrementAndGet();
            }

            @Override
            public void onError() {
                errors.incrementAndGet();
            }

            @Override
            public void onNotAac() {
                notAac.incrementAndGet();
            }
        });
        player.start();
        return player;
    }

    @Test
    public void aacPlaysWithAdvancingPositionAndStopsSilently() throws Exception {
        StreamPlayer player = player(station.mount("clip.aac", 2.1, true));
        until("playing", () -> playing.get() == 1 && pcm > 0);
        long position = player.position();
        Thread.sleep(500);
        assertTrue(player.position() > position);
        // stop() closes the connection from another thread. 200 ms lets the reader wind down;
        // after that pcm must stay still for 300 ms, and the dropped connection must raise no
        // onError.
        player.stop();
        Thread.sleep(200);
        long written = pcm;
        Thread.sleep(300);
        assertEquals(written, pcm);
        assertEquals(1, playing.get());
        assertEquals(0, errors.get() + notAac.get());
    }

    @Test
    public void streamThatIsNotAacIsHandedBack() throws Exception {
        player(station.mount("clip.mp3", 2.0, true));
        until("not AAC", () -> notAac.get() == 1);
        // After onNotAac the reader thread has returned, so nothing plays and no PCM is written
        // even 300 ms later.
        Thread.sleep(300);
        assertEquals(0, playing.get() + errors.get() + pcm);
    }

    @Test
    public void httpErrorAndDroppedStreamAreReported() throws Exception {
        station.fail = true;
        player(station.mount("clip.aac", 2.1, true));
        until("HTTP error", () -> errors.get() == 1);
        station.fail = false;
        // The test relies on the image ending before SYNC_LIMIT bytes have been searched, so the
        // EOFException from read() reports onError rather than onNotAac.
        player(station.url("/cover.png"));
        until("end of a body", () -> errors.get() == 2);
        assertEquals(0, playing.get() + notAac.get());
    }
}
