package net.velmelor.italia;

import android.app.Application;
import android.app.Notification;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: the stand-ins, a fresh radio state, the screen, and ways to drive time and services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Station station;
    ActivityController<MainActivity> screen;
    Application app;
    volatile AudioTrack track;
    volatile long pcm;
    /** Every state that RadioService's listeners were told of, in order. */
    final List<RadioService.State> seen = new CopyOnWriteArrayList<>();
    private final RadioService.Listener recorder = () -> seen.add(RadioService.state);

    @Before
    public void setUpApp() throws Exception {
        Phone.setUp();
        station = new Station();
        app = RuntimeEnvironment.getApplication();
        RadioService.state = RadioService.State.STOPPED;
        RadioService.artist = "";
        RadioService.title = "Onda Sonora in diretta";
        RadioService.cover = null;
        RadioService.volume = 1f;
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
            track = t;
            pcm += data.length;
        });
        RadioService.addListener(recorder);
    }

    @After
    public void tearDownApp() {
        RadioService.removeListener(recorder);
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Phone.tearDown();
        station.stop();
    }

    MainActivity open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    void send(String action) {
        RadioService.send(app, action);
        Phone.deliver();
    }

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        assertTrue(what, Phone.runUntil(done, 8000));
    }

    static void untilState(RadioService.State state) throws InterruptedException {
        until("state " + state + ", was " + RadioService.state, () -> RadioService.state == state);
    }

    /** Moves the main looper's clock on by MILLIS, running what falls due. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts playback through the service's own PLAY intent and waits until it plays. */
    void playing() throws Exception {
        send(RadioService.ACTION_PLAY);
        untilState(RadioService.State.PLAYING);
    }

    /** The volume that the live AudioTrack plays at. */
    float trackVolume() {
        return ReflectionHelpers.<Float>getField(track, "mLeftVolume");
    }

    /** A field of the live service. */
    <T> T field(String name) {
        return ReflectionHelpers.getField(Phone.deliver(), name);
    }

    long streamRequests() {
        return station.requests.stream().filter(p -> p.startsWith("/stream/")).count();
    }

    Notification notification() {
        return shadowOf(Phone.deliver()).getLastForegroundNotification();
    }

    /** The service's MediaSession; Robolectric's session keeps its playback state but no controller link. */
    MediaSession session() {
        return field("session");
    }

    int sessionState() {
        return ReflectionHelpers.<PlaybackState>getField(session(), "mPlaybackState").getState();
    }

    /** What the session hands media buttons and transport controls to: the service's own callback. */
    MediaSession.Callback controls() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mCallback"), "mCallback");
    }
}
