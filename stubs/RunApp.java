/*
 * The start: runs the app as a phone would, on the stand-ins (Robolectric for the device, Station
 * for the servers). Launches MainActivity, presses play, runs until the radio plays or 30 s pass,
 * and prints what the screen shows at start and after each change.
 * Run: mvn -q test -Dtest=RunApp
 */
package net.velmelor.italia;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        Station station = new Station();
        station.mount("clip.aac", 2.1, true);
        station.artist = "Orchestra di prova";
        station.title = "Sinfonia del collaudo";
        station.art = station.url("/cover.png");
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] last = {""};
        Runnable show = () -> {
            String now = "titolo: " + text(screen, R.id.title) + " | artista: " + text(screen, R.id.artist)
                    + " | stato: " + text(screen, R.id.status) + " | pulsante: " + text(screen, R.id.play);
            if (!now.equals(last[0])) {
                System.out.println(now);
                last[0] = now;
            }
        };
        show.run();
        screen.findViewById(R.id.play).performClick();
        Phone.runUntil(() -> {
            show.run();
            return RadioService.state == RadioService.State.PLAYING && !RadioService.artist.isEmpty();
        }, 30000);
        Phone.tearDown();
        station.stop();
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
