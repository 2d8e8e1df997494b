/*
 * Drives the "Set as" entries of Audio554060's row context menu and checks the outcome. Each sound
 * type ends with a default URI and a non-empty copy in its public folder, a live stream row is
 * refused with a toast, and a source that cannot be fetched gives the ERROR broadcast and no
 * RINGTONE_SET. Missing rights lead through a confirm dialog, the write-settings screen and a
 * storage permission request. Each test sets both rights with allow before choosing an entry.
 */
package com.dorlelia.gustavilimabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest extends AppTest {

    private static final String SET = "com.dorlelia.gustavilimabz.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.dorlelia.gustavilimabz.SetRingtoneService.ERROR";
    private Audio554060 activity;

    @Before
    public void setUp() {
        // Storage is marked mounted so the public folders checked below can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listen(SET, ERROR);
        activity = launch(Audio554060.class).get();
        waitForRows(activity, 5);
    }

    /**
     * The write-settings right is set through the app op, with MODE_ERRORED meaning refused; the
     * storage right is granted or denied as a plain permission.
     */
    private void allow(boolean writeSettings, boolean storage) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Answers the screen's permission request as the system does. */
    private void answerPermission(int result) {
        // Settling first lets the screen's request be recorded; its request code is then read back
        // so the answer reaches that same request.
        host.settle();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // dispatchRequestPermissionsResult is hidden, so it is called by reflection, with the
        // names and results in the extras it reads.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, code), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        host.settle();
    }

    @Test
    public void setsAFileAsEachTypesDefaultSound() {
        allow(true, true);
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // Cleared on each pass so the wait sees the RINGTONE_SET for this type, not the one
            // before.
            broadcasts.clear();
            chooseFromContextMenu(activity, 0, entries[i]);
            host.waitFor(() -> received(SET));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            assertTrue(new java.io.File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.wav").length() > 0);
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        allow(true, true);
        chooseFromContextMenu(activity, 2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSourceThatCantBeReadGivesTheErrorBroadcast() {
        allow(true, true);
        // Row 1's audio is fetched under /audio/; removing that context makes the read fail.
        server.server.removeContext("/audio/");
        chooseFromContextMenu(activity, 1, "Set as ringtone");
        host.waitFor(() -> received(ERROR));
        assertFalse(received(SET));
    }

    @Test
    public void permissionsAreAskedThroughTheScreenUntilGranted() {
        allow(false, false);
        chooseFromContextMenu(activity, 0, "Set as ringtone");
        // First round: the dialog is confirmed, the write-settings screen opens for a result and
        // comes back cancelled, so nothing is set.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        chooseFromContextMenu(activity, 0, "Set as ringtone");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The right is turned on while the settings screen is open, as a user would there; the
        // storage request that follows is denied, still with no broadcast.
        allow(true, false);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(received(SET));

        chooseFromContextMenu(activity, 0, "Set as ringtone");
        // The screen already asked for storage during the choice, since it was still denied then;
        // it is granted before the answer so the set can go through.
        allow(true, true);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        host.waitFor(() -> received(SET));
    }
}
