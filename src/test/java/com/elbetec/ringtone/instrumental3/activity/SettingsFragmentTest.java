/*
 * Robolectric tests for the settings screen hosted inside MainActivity. They cover the version
 * line, clearing the image cache, the feedback mail, the privacy dialog, and resetting the system
 * defaults, which depends on the write-settings op. setUp starts a fresh host, builds
 * MainActivity, and keeps the root view of the SettingsFragment found among its fragments. Each
 * test then clicks views in that root and checks toasts, dialogs, started intents or system
 * settings.
 */
package com.elbetec.ringtone.instrumental3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MyApplication app;
    private MainActivity activity;
    private View settings;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        app = MyApplication.getInstance();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If several SettingsFragment instances are present the last one wins. If none is present,
        // settings stays null and every test fails with a null pointer.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                settings = fragment.getView();
            }
        }
    }

    @Test
    public void versionLineShowsTheManifestsVersionName() {
        // "1.0" is the version name of the manifest the tests build against.
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.versionNameTextView)).getText().toString());
    }

    @Test
    public void clearCacheDeletesPicassosCacheOnlyWhenThere() throws Exception {
        // The cache directory is created with one entry in it, so deleting it means removing a
        // non-empty directory.
        File cache = new File(app.getCacheDir(), "picasso-cache");
        cache.mkdirs();
        assertTrue(new File(cache, "entry").createNewFile());

        settings.findViewById(R.id.clearCacheTextView).performClick();
        assertFalse(cache.exists());
        assertEquals("Cache Deleted", ShadowToast.getTextOfLatestToast());

        // The second click finds no directory.
        settings.findViewById(R.id.clearCacheTextView).performClick();
        // The count covers every toast shown in this test, so 1 means the second click showed
        // none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void feedbackOpensAMailChooser() {
        settings.findViewById(R.id.feedbackLayout).performClick();

        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The subject is "FEED_BACK_" followed by the app_name string.
        assertEquals("FEED_BACK_" + app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void privacyPolicyShowsTheBundledPage() {
        settings.findViewById(R.id.privacyTextView).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // R.id.custom is the AlertDialog's container for a custom view, and the WebView is its
        // first child.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        // The android_res URL points the WebView at the raw resource privacy.html bundled with the
        // app.
        assertEquals("file:///android_res/raw/privacy.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void resetPutsTheSystemDefaultsBackOnlyWithThePermission() {
        Uri custom = Uri.parse("content://media/external/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, custom);
        // MODE_ERRORED for WRITE_SETTINGS on this uid and package is the denied state the reset
        // checks.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        settings.findViewById(R.id.resetRingtone).performClick();
        // While denied, the alarm default keeps the custom URI, and the system's write-settings
        // screen is started instead.
        assertEquals(custom, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        settings.findViewById(R.id.resetRingtone).performClick();
        // Lets the work posted by the reset, including the snackbar, run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // After the reset, the alarm setting equals RingtoneManager.getDefaultUri for alarms, the
        // system default.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("All ringtones reverted to defaults",
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }
}
