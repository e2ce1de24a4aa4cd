/*
 * Tests the app's update flow under Robolectric against the local Station server, which serves
 * whatever version.json and APK each test sets. Each test sets the offer, opens the screen and
 * reads the result from the titles of the dialogs that appear. The tests cover the silent check at
 * start, the outcomes of a manual check, streaming the APK into a committed installer session, the
 * detour through Settings when install permission is missing, and a failed download.
 */
package net.velmelor.italia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdaterTest extends AppTest {

    /** The title of the newest dialog on screen, or "" while there is none. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed or absent dialog yields "" rather than a stale title, so waits on a title
        // cannot match a dialog that has already closed.
        return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle().toString();
    }

    /** Presses "Verifica aggiornamenti" until the check runs (it waits for the one running) and answers. */
    void checkNow(String title) throws Exception {
        // The click repeats only while no new dialog has appeared since this count was taken, so
        // once the answer shows it is not pressed again.
        int shown = ShadowDialog.getShownDialogs().size();
        until(title, () -> {
            if (ShadowDialog.getShownDialogs().size() == shown) {
                screen.get().findViewById(R.id.update).performClick();
                return false;
            }
            return title.equals(dialog());
        });
        // Dismissing leaves dialog() at "" for the next check, while the shown-dialog list keeps
        // growing, so the next call's baseline is still correct.
        ShadowDialog.getLatestDialog().dismiss();
    }

    void offer(String url) {
        // One above the installed code makes the offer newer, whereas equal codes, as in the first
        // test, give "Nessun aggiornamento".
        station.versionCode = Updater.currentVersion(app) + 1;
        station.versionName = "2.0";
        station.note = "Nuova grafica";
        station.apkUrl = url;
        station.apk = new byte[300_000];
        // Non-zero bytes make the later array comparison prove the real content was written, not
        // just the length.
        Arrays.fill(station.apk, (byte) 7);
    }

    @Test
    public void silentCheckAtStartAndManualCheckOutcomes() throws Exception {
        station.versionCode = Updater.currentVersion(app);
        station.apkUrl = station.url("/app.apk");
        open();
        checkNow("Nessun aggiornamento");
        // Only the manual answer has been shown, so the check at start showed nothing when there
        // was no update.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Station serves no version.json (404) for code 0, so the check fails.
        station.versionCode = 0;
        checkNow("Controllo non riuscito");
        offer(station.url("/app.apk"));
        checkNow("Nuovo aggiornamento");
        String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("versione 2.0") && message.contains("Nuova grafica"));
    }

    @Test
    @Config(shadows = Phone.Session.class)
    public void updateNowStreamsTheApkIntoACommittedSession() throws Exception {
        offer(station.url("/app.apk"));
        // With permission granted, the positive button leads straight to the download, not to
        // Settings.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        List<Boolean> finished = new CopyOnWriteArrayList<>();
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) {}
            public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) {
                finished.add(success);
            }
        });
        // A playing radio is why the test expects resumeAfterUpdate to be saved true at the end.
        RadioService.state = RadioService.State.PLAYING;
        open();
        until("announced", () -> "Nuovo aggiornamento".equals(dialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Aggiornamento 2.0", shadowOf(progress).getTitle().toString());
        until("installed", () -> !finished.isEmpty() && !progress.isShowing());
        assertEquals(100, progress.getProgress());
        // Phone.Session keeps every byte streamed into the session, so all 300,000 are compared
        // here.
        assertArrayEquals(station.apk, Phone.Session.written.toByteArray());
        assertTrue(finished.get(0));
        assertTrue(app.getSharedPreferences("velmelor", Context.MODE_PRIVATE).getBoolean("resumeAfterUpdate", false));
    }

    @Test
    public void withoutPermissionSettingsOpenAndUpdateResumesOnReturn() throws Exception {
        offer(station.url("/app.apk"));
        open();
        until("announced", () -> "Nuovo aggiornamento".equals(dialog()));
        // No button is pressed; after 8000 ms the announcement must have given way to the request
        // for permission.
        advance(8000);
        assertEquals("Consenti gli aggiornamenti", dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:net.velmelor.italia", settings.getDataString());
        // Coming back without permission must not start the update; only the second return, after
        // granting it, shows the progress dialog.
        screen.pause().resume();
        assertFalse(dialog().startsWith("Aggiornamento"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        screen.pause().resume();
        assertEquals("Aggiornamento 2.0", dialog());
        until("downloaded", () -> station.requests.stream().anyMatch(r -> r.startsWith("/app.apk")) && dialog().isEmpty());
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        // /manca.apk is neither /app.apk nor a file under stubs, so Station answers 404.
        offer(station.url("/manca.apk"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        open();
        until("announced", () -> "Nuovo aggiornamento".equals(dialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        until("failure shown", () -> "Aggiornamento non riuscito".equals(dialog()));
    }
}
