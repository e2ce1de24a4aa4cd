/*
 * Exercises RadioService from outside: through the screen, the notification's actions, the
 * MediaSession callback, plain intents, audio focus and the noisy broadcast, with the station's
 * mounts, now-playing fields and failure switches set before each step. StreamPlayer reads on its
 * own thread, so the tests wait with until() or short sleeps. The service's timers run on the main
 * looper, so they are stepped with advance() to the exact millisecond. The seen list of states
 * given to listeners lets tests count transitions instead of reading only the latest state.
 */
package net.velmelor.italia;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadioServiceTest extends AppTest {

    @Test
    public void screenShowsTheRadioAndFollowsItsChangesWhileVisible() throws Exception {
        station.artist = "Mina";
        station.title = "Se telefonando";
        station.art = station.url("/cover.png");
        MainActivity activity = open();
        assertEquals("Onda Sonora in diretta", text(R.id.title));
        assertEquals("Radio spenta", text(R.id.status));
        assertEquals("Ascolta", text(R.id.play));
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.volume)).getProgress());
        ImageView cover = activity.findViewById(R.id.cover);
        assertEquals(R.drawable.logo, shadowOf(cover.getDrawable()).getCreatedFromResId());
        // PAUSE while stopped still moves the radio to PAUSED and brings in now-playing data,
        // which the visible screen shows.
        send(RadioService.ACTION_PAUSE);
        until("the song on screen", () -> "Se telefonando".equals(text(R.id.title)));
        assertEquals("Mina", text(R.id.artist));
        assertEquals("In pausa", text(R.id.status));
        assertEquals(RadioService.cover, ((BitmapDrawable) cover.getDrawable()).getBitmap());
        // Once paused, the activity has removed its listener, so the STOP leaves the old status on
        // screen; resume adds the listener back and refresh() reads the current state.
        screen.pause();
        send(RadioService.ACTION_STOP);
        assertEquals("In pausa", text(R.id.status));
        screen.resume();
        assertEquals("Radio spenta", text(R.id.status));
    }

    @Test
    public void playFromScreenStreamsAacAndShowsItEverywhere() throws Exception {
        station.mount("clip.aac", 2.1, true);
        open();
        screen.get().findViewById(R.id.play).performClick();
        untilState(RadioService.State.PLAYING);
        until("PCM written", () -> pcm > 0);
        assertEquals(RadioService.State.LOADING, seen.get(0));
        assertEquals("In diretta", text(R.id.status));
        assertEquals("Pausa", text(R.id.play));
        Notification n = notification();
        assertEquals("Onda Sonora – in diretta", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pausa", n.actions[0].title.toString());
        assertEquals("Chiudi", n.actions[1].title.toString());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());
    }

    @Test
    public void pauseAndResumeFromScreenNotificationIntentAndSession() throws Exception {
        station.mount("clip.aac", 2.1, true);
        open();
        playing();
        // actions[0] is the toggle: here it pauses, and at the end of the test it resumes, its
        // title flipping between Pausa and Ascolta.
        notification().actions[0].actionIntent.send();
        // As in send(), Phone.deliver() makes the service handle the intent before the asserts.
        Phone.deliver();
        assertEquals(RadioService.State.PAUSED, RadioService.state);
        assertEquals("Ascolta", notification().actions[0].title.toString());
        assertEquals(PlaybackState.STATE_PAUSED, sessionState());
        assertEquals("Ascolta", text(R.id.play));
        screen.get().findViewById(R.id.play).performClick();
        untilState(RadioService.State.PLAYING);
        send(RadioService.ACTION_PAUSE);
        assertEquals(RadioService.State.PAUSED, RadioService.state);
        // The session callback behaves the same way: onPlay has to wait for the stream, while
        // onPause takes effect at once.
        controls().onPlay();
        untilState(RadioService.State.PLAYING);
        controls().onPause();
        assertEquals(RadioService.State.PAUSED, RadioService.state);
        notification().actions[0].actionIntent.send();
        untilState(RadioService.State.PLAYING);
    }

    @Test
    public void closeFromNotificationSessionAndDismissalEndsTheService() throws Exception {
        station.mount("clip.aac", 2.1, true);
        playing();
        notification().actions[1].actionIntent.send();
        // Phone.deliver() returns the live service, as field() uses it, so null means no service
        // is left.
        assertNull(Phone.deliver());
        assertEquals(RadioService.State.STOPPED, RadioService.state);
        playing();
        controls().onStop();
        assertNull(Phone.deliver());
        playing();
        controls().onCustomAction("chiudi", null);
        assertNull(Phone.deliver());
        playing();
        // While playing, the notification has no deleteIntent; after the pause it has one, and
        // sending it, as a dismissal would, ends the service.
        assertNull(notification().deleteIntent);
        send(RadioService.ACTION_PAUSE);
        notification().deleteIntent.send();
        assertNull(Phone.deliver());
        assertEquals(RadioService.State.STOPPED, RadioService.state);
        // 100 ms lets the reader thread wind down; pcm must then stay the same for 300 ms, so
        // nothing more reaches the AudioTrack after closing.
        Thread.sleep(100);
        long written = pcm;
        Thread.sleep(300);
        assertEquals(written, pcm);
    }

    @Test
    public void volumeBarSetsTheLivePlayersVolume() throws Exception {
        station.mount("clip.aac", 2.1, true);
        MainActivity activity = open();
        playing();
        until("AudioTrack", () -> track != null);
        ((SeekBar) activity.findViewById(R.id.volume)).setProgress(40);
        // setProgress(40) has already run onProgressChanged, which ignores fromUser, stores 0.4 in
        // RadioService.volume and sends ACTION_VOLUME; Phone.deliver() lets the service pass that
        // to the live AudioTrack.
        Phone.deliver();
        assertEquals(0.4f, RadioService.volume, 0.001f);
        assertEquals(0.4f, trackVolume(), 0.001f);
    }

    @Test
    public void nowPlayingEvery15sFallsBackToTextAndIgnoresGenericArt() throws Exception {
        station.mount("clip.aac", 2.1, true);
        station.artist = "Mina";
        station.title = "Se telefonando";
        station.art = station.url("/cover.png");
        open();
        playing();
        // Both the title and the downloaded cover are awaited before the notification is checked.
        until("song", () -> "Se telefonando".equals(text(R.id.title)) && RadioService.cover != null);
        assertEquals("Mina", text(R.id.artist));
        Notification n = notification();
        assertEquals("Se telefonando", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mina", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The next reply has no title but has a text, and its art points at the generic image: the
        // text is to take the title's place, and that image is never fetched.
        station.title = null;
        station.text = "Giornale radio";
        station.art = station.url("/static/img/generic_song.png");
        // 14 s of looper time is 1 s before the 15 s poll, so the old song must still show; the
        // sleep and the deliver give any early fetch time to land before the check.
        advance(14000);
        Thread.sleep(300);
        Phone.deliver();
        assertEquals("Se telefonando", text(R.id.title));
        advance(1000);
        until("text as title", () -> "Giornale radio".equals(text(R.id.title)));
        // Generic art clears the cover, so the screen falls back to the logo.
        assertNull(RadioService.cover);
        assertEquals("Giornale radio", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(station.requests.stream().anyMatch(r -> r.contains("generic_song")));
    }

    @Test
    public void streamThatIsNotAacPlaysThroughMediaPlayer() throws Exception {
        station.mount("clip.mp3", 2.0, true);
        send(RadioService.ACTION_PLAY);
        // A non-null player field shows that the service handed the stream to MediaPlayer after
        // StreamPlayer gave up on it; advance(100) runs the main-looper work that falls due before
        // PLAYING is awaited.
        until("MediaPlayer", () -> field("player") != null);
        advance(100);
        untilState(RadioService.State.PLAYING);
        assertTrue(this.<MediaPlayer>field("player").isPlaying());
        // No PCM passed through an AudioTrack, and the station saw just one request under
        // /stream/.
        assertEquals(0, pcm);
        assertEquals(1, streamRequests());
    }

    @Test
    public void failuresRetryAfterGrowingDelaysThenErrorAndLookUpAgainEveryFourth() throws Exception {
        station.mount("clip.aac", 2.1, true);
        station.fail = true;
        send(RadioService.ACTION_PLAY);
        // Each failed attempt adds two states, so failure n leaves 2n in seen. The wait before the
        // next attempt doubles from 1 s to 8 s and is checked to the millisecond: one millisecond
        // short adds nothing, and the full delay adds the next attempt's state.
        long delay = 1000;
        for (int n = 1; n <= 4; n++, delay *= 2) {
            int size = 2 * n;
            until("failure " + n, () -> seen.size() == size);
            // The first three failures still show LOADING; the fourth turns to ERROR.
            assertEquals(n < 4 ? RadioService.State.LOADING : RadioService.State.ERROR, seen.get(size - 1));
            // The mount moves to a new address after the first failure. Attempts two to four keep
            // the old address, and only the fifth, after the fourth failure, looks it up again,
            // which makes five stream requests.
            if (n == 1) {
                station.mounts.remove(0);
                station.mount("clip.aac", 1.0, true);
            }
            advance(delay - 1);
            assertEquals(size, seen.size());
            advance(1);
            assertEquals(size + 1, seen.size());
        }
        // The new mount's path with the station's base address cut off, in the form the requests
        // list holds it.
        String moved = station.mounts.getJSONObject(0).getString("url").substring(station.url("").length());
        until("new address", () -> station.requests.contains(moved));
        assertEquals(5, streamRequests());
        until("fifth failure", () -> seen.size() == 10);
        assertEquals("Rete assente: riprovo da solo…",
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The network comes back: playing again after 1.5 s, long before the next retry.
        station.fail = false;
        // The context from Phone.deliver() reaches the ConnectivityManager, whose registered
        // network callbacks are then told that a network is available.
        Context context = Phone.deliver();
        shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().forEach(c -> c.onAvailable(null));
        advance(1500);
        untilState(RadioService.State.PLAYING);
    }

    @Test
    public void openTimeoutAndStallWatchdogReconnect() throws Exception {
        station.mount("clip.aac", 2.1, true);
        station.stall = true;
        send(RadioService.ACTION_PLAY);
        // The station stalls, so opening hangs: at 19 999 ms of looper time only the first LOADING
        // has been seen, and the next millisecond adds a second state, the timeout's.
        until("stream opened", () -> streamRequests() == 1);
        advance(19999);
        assertEquals(1, seen.size());
        advance(1);
        assertEquals(2, seen.size());
        station.stall = false;
        // The retry comes after the first 1 s delay and now plays.
        advance(1000);
        untilState(RadioService.State.PLAYING);
        // Watchdog ticks 15 s apart: moving audio is left alone, a stalled one is restarted.
        for (int tick = 0; tick < 2; tick++) {
            // 300 ms of real time lets PCM flow between ticks, so the watchdog sees progress and
            // leaves the radio playing.
            Thread.sleep(300);
            advance(15000);
            assertEquals(RadioService.State.PLAYING, RadioService.state);
        }
        Thread.sleep(300);
        // Audio written just after the stall begins can still count at the next tick, so the first
        // tick leaves the radio playing; the second finds nothing new, reconnects and shows
        // LOADING.
        station.stall = true;
        Thread.sleep(500);
        advance(15000);
        assertEquals(RadioService.State.PLAYING, RadioService.state);
        advance(15000);
        assertEquals(RadioService.State.LOADING, RadioService.state);
    }

    @Test
    public void focusDucksPausesAndResumesAndHeadphonesPause() throws Exception {
        station.mount("clip.aac", 2.1, true);
        // A starting volume of 0.5 makes the restore visible: ducking lowers the track to 0.1, and
        // GAIN brings back 0.5.
        RadioService.volume = 0.5f;
        playing();
        until("AudioTrack", () -> track != null);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, trackVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.5f, trackVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(RadioService.State.PAUSED, RadioService.state);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        untilState(RadioService.State.PLAYING);
        // After a permanent loss, a later GAIN does not resume, and the radio stays paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(RadioService.State.PAUSED, RadioService.state);
        playing();
        // advance(0) runs the service's noisy receiver on the main looper, which pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        advance(0);
        assertEquals(RadioService.State.PAUSED, RadioService.state);
    }

    @Test
    public void addressIsDefaultMountElseFirstMountElseListenUrlElseFallback() throws Exception {
        String first = station.mount("clip.mp3", 2.0, false);
        String byDefault = station.mount("clip.aac", 2.1, true);
        assertEquals(byDefault, lookup());
        station.mounts.remove(1);
        station.mount("clip.aac", 2.1, false);
        assertEquals(first, lookup());
        station.mounts.put(0, new JSONObject().put("url", "icecast://altrove").put("is_default", true));
        station.listenUrl = station.url("/stream/clip.aac?rate=1000");
        assertEquals(station.listenUrl, lookup());
        station.mounts.remove(1);
        station.mounts.remove(0);
        station.listenUrl = null;
        String fallback = lookup();
        assertTrue("the built-in address", fallback.startsWith("http") && !fallback.startsWith(station.url("")));
    }

    /** The address that a fresh service finds for the stream; the service is closed again. */
    private String lookup() throws Exception {
        send(RadioService.ACTION_PLAY);
        // The address is set off the test thread, so the field is polled until it appears.
        until("address", () -> field("streamUrl") != null);
        String url = field("streamUrl");
        send(RadioService.ACTION_STOP);
        return url;
    }
}
