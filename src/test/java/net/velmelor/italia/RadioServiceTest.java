package net.velmelor.italia;

import android.app.Notification;
import android.media.session.PlaybackState;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RadioServiceTest extends AppTest {

    @Test
    public void playFromScreenStreamsAacAndShowsItEverywhere() throws Exception {
        station.mount("clip.aac", 2.1, true);
        open();
        java.util.List<RadioService.State> seen = new java.util.ArrayList<>();
        RadioService.addListener(() -> seen.add(RadioService.state));
        screen.get().findViewById(R.id.play).performClick();
        untilState(RadioService.State.PLAYING);
        until("PCM written", () -> pcm > 0);
        assertEquals(RadioService.State.LOADING, seen.get(0));
        assertEquals("In diretta", text(R.id.status));
        assertEquals("Pausa", text(R.id.play));
        Notification n = notification();
        assertEquals("Pausa", n.actions[0].title.toString());
        assertEquals("Chiudi", n.actions[1].title.toString());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());
    }
}
