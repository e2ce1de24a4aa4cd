/*
 * Sends InstallReceiver hand-built installer results and checks both of its reactions: a
 * pending-user-action status starts the confirmation intent it carried, with
 * FLAG_ACTIVITY_NEW_TASK added, and a success starts the radio only when the resumeAfterUpdate
 * preference was set, then removes that preference.
 */
package net.velmelor.italia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstallReceiverTest extends AppTest {

    void result(int status, Intent extra) {
        // The explicit intent goes straight to the receiver, and advance(0) runs the main looper's
        // due work, so onReceive has finished before the caller asserts.
        app.sendBroadcast(new Intent(app, InstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, extra));
        advance(0);
    }

    @Test
    public void pendingUserActionOpensTheSystemConfirmation() {
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
        assertTrue((confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void successPlaysAgainOnlyIfTheRadioWasOn() {
        result(PackageInstaller.STATUS_SUCCESS, null);
        assertNull(shadowOf(app).getNextStartedService());
        // commit() stores the flag at once, so the next broadcast is sure to see it.
        app.getSharedPreferences("velmelor", Context.MODE_PRIVATE).edit().putBoolean("resumeAfterUpdate", true).commit();
        result(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(RadioService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());
        assertFalse(app.getSharedPreferences("velmelor", Context.MODE_PRIVATE).contains("resumeAfterUpdate"));
    }
}
