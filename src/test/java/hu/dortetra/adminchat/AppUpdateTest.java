/*
 * Robolectric tests of the in-app update flow, from a release published on the test chat server to
 * the installer's result. AppUpdatePackage checks and trusts releases, and AppUpdateJobService
 * downloads and commits them. The installer's outcome comes back through AppUpdateResultReceiver.
 * Before each test, the installed app is given a single "release" signer, so downloads are trusted
 * only when signed the same way. Job tests first turn on both update switches through the page's
 * settings dialog, then run the job on a faked Wi-Fi network. The job and the receiver share state
 * through AppUpdatePackage's preferences, which hold the committed release and the installer
 * session id.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdateHost.Archives.class, UpdateHost.Networks.class})
public class AppUpdateTest {
    // One server set is shared by every test in the class. Each test publishes the release it
    // needs, and the checks see the latest publish, as the sequence of publishes in the second
    // test shows.
    @ClassRule public static final Servers servers = new Servers();
    @Rule public final Screens screens = new Screens();

    private Context app;

    /** The installed app is signed by "release" and may install packages. */
    @Before
    public void installed() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        // trustedApk compares a download's signer with this one, so an apk built with signer
        // "other" is rejected.
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
            UpdateHost.signing(List.of(UpdateHost.signer("release")));
        // Lets the installed app request package installs, so these tests run with installs
        // allowed.
        shadowOf(packages).setCanRequestPackageInstalls(true);
    }

    /** Turns both update switches on in the page's settings dialog, then leaves the chat. */
    private void switchUpdatesOn() {
        MainActivity chat = screens.open(MainActivity.class, null);
        chat.new NativeBridge().showAppUpdateSettings();
        // The settings dialog is posted to the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The first two items are ticked before the positive button confirms them. Leaving the
        // chat afterwards lets the job run with no screen open.
        for (int item = 0; item < 2; item++) shadowOf(dialog).clickOnItem(item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screens.leave(chat);
    }

    /** Runs the update job as JobScheduler would, on a Wi-Fi network. */
    private void runJob() throws Exception {
        // The network is registered with ConnectivityManager as Wi-Fi with internet, so a job that
        // inspects its network's capabilities finds both.
        Network wifi = ShadowNetwork.newInstance(100);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkCapabilities(wifi, capabilities);
        // The same network object is passed as the job's network, so the job's network and the
        // registered capabilities agree.
        JobParameters parameters = new JobParameters(null, null, 12221, new PersistableBundle(), new Bundle(),
            null, 0, false, false, false, null, null, wifi);
        AppUpdateJobService job = Robolectric.buildService(AppUpdateJobService.class).create().get();
        // true means the work continues off the main thread. The loop below polls up to 200 times
        // at 50 ms, about 10 s in all, idling the main looper so callbacks posted there, including
        // the job's finish, can run.
        assertTrue(job.onStartJob(parameters));
        for (int wait = 0; wait < 200 && !shadowOf(job).getIsJobFinished(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void newerReleaseIsDownloadedVerifiedAndCommitted() throws Exception {
        // Release 143 signed by "release" is newer than the installed 1.0.142, so it is both
        // offered and trusted.
        servers.chat.publish(UpdateHost.apk(143, "release"), 143, "1.0.143", "Gyorsabb hivasok");
        switchUpdatesOn();
        runJob();
        // The staged session was committed for this release; Robolectric's installer then ends it.
        assertEquals(143, AppUpdatePackage.preferences(app).getLong("installer_session_release", 0));
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        // Only one notification is expected at this point, and its title names the version that is
        // ready.
        assertEquals(app.getString(R.string.update_notice_ready, "1.0.143"),
            shadowOf(notices).getAllNotifications().get(0).extras.getString("android.title"));

        // The installer reports success through the sender that the commit handed it.
        int session = AppUpdatePackage.preferences(app).getInt("installer_session_id", -1);
        // FLAG_NO_CREATE returns only the sender that the commit created under the saved session
        // id as request code. If no such sender exists, the result is null and send fails the
        // test.
        PendingIntent.getBroadcast(app, session, new Intent(app, AppUpdateResultReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
            .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        // A success report clears the update notification and forgets the session id.
        assertEquals(0, shadowOf(notices).size());
        assertFalse(AppUpdatePackage.preferences(app).contains("installer_session_id"));
    }

    @Test
    public void sameOlderAndBlockedReleasesAreNotOffered() throws Exception {
        // One file serves every publish, because the checks below depend only on the published
        // code and version name.
        File apk = UpdateHost.apk(145, "release");
        servers.chat.publish(apk, 142, "1.0.142", "");
        // Code 142 equals the installed release, so the check reports it as current.
        assertEquals(app.getString(R.string.update_current_version, "1.0.142"), AppUpdatePackage.check(app, null).message());
        servers.chat.publish(apk, 141, "1.0.141", "");
        // Code 141 is below the installed release, so nothing is offered.
        AppUpdatePackage.Check older = AppUpdatePackage.check(app, null);
        assertNull(older.offer());
        assertEquals(app.getString(R.string.update_server_older, "1.0.141"), older.message());

        // The installer reports release 145 as failing verification: it is not offered again.
        new AppUpdateResultReceiver().onReceive(app, new Intent().putExtra("adminchat_update_release", 145L)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERIFICATION_FAILURE"));
        // After the failure report, release 145 is blocked, and no other release is installable.
        servers.chat.publish(apk, 145, "1.0.145", "");
        assertEquals(app.getString(R.string.update_no_installable_release), AppUpdatePackage.check(app, null).message());
        // The block covers only code 145. The newer 146 is offered again.
        servers.chat.publish(apk, 146, "1.0.146", "");
        assertEquals(146, AppUpdatePackage.check(app, null).offer().code);
    }

    @Test
    public void onlyThisAppsSignerAndTheOfferedNewerCodeAreTrusted() throws Exception {
        // An apk is trusted only when its signer matches the installed app and its code equals the
        // offered code. 145 fails on the code mismatch, and 142 fails because it is not newer than
        // the installed release.
        assertTrue(AppUpdatePackage.trustedApk(app, UpdateHost.apk(144, "release"), 144));
        assertFalse(AppUpdatePackage.trustedApk(app, UpdateHost.apk(144, "other"), 144));
        assertFalse(AppUpdatePackage.trustedApk(app, UpdateHost.apk(144, "release"), 145));
        assertFalse(AppUpdatePackage.trustedApk(app, UpdateHost.apk(142, "release"), 142));
    }

    @Test
    public void untrustedDownloadIsDiscardedAndRetried() throws Exception {
        // The download is signed by "other", so trust fails after it is downloaded.
        servers.chat.publish(UpdateHost.apk(147, "other"), 147, "1.0.147", "");
        switchUpdatesOn();
        runJob();
        // No installer session is left staged, and no prepared apk is kept for 147, so the next
        // run downloads it again.
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertNull(AppUpdatePackage.preparedApk(app, 147));
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.update_notice_retry, "1.0.147"),
            shadowOf(notices).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void installedReleaseNotesAreShownFromThePage() {
        screens.open(MainActivity.class, null).new NativeBridge().showInstalledReleaseNotes();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(BuildConfig.VERSION_NAME, shadowOf(dialog).getTitle().toString());
        // The notes come from the installed build. Its version name is the title, and the message
        // names release 1.0.142.
        assertEquals("Version 1.0.142", shadowOf(dialog).getMessage().toString());
    }
}
