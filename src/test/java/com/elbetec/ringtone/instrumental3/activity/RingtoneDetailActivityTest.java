/*
 * Robolectric tests that drive RingtoneDetailActivity through its buttons and check what the user
 * would see. The covered behaviour is preview playback after a download, pausing on an incoming
 * call, fetching again a file the player rejects, saving favourites, setting default and contact
 * ringtones, sharing, waiting for a download, handling denied permissions, and an unknown id. Each
 * test opens the screen with open(), which builds the intent a list row would send. Results are
 * read from drawable resource ids through TestHost.icon, and from toasts, dialogs, snackbars and
 * the intents Robolectric records as started. The main looper is idled by hand wherever a click
 * posts work that an assertion needs.
 */
package com.elbetec.ringtone.instrumental3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.TestHost;
import com.elbetec.ringtone.instrumental3.model.Ringtone;
import com.elbetec.ringtone.instrumental3.model.RingtonesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneDetailActivityTest {

    /**
     * Taken in setUp and used by the tests for file paths, system services and the content
     * resolver.
     */
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        // Read only after TestHost.newProcess, so it holds whatever instance that call leaves
        // current.
        app = MyApplication.getInstance();
    }

    /** The screen as a list row opens it. */
    private static ActivityController<RingtoneDetailActivity> open(long id, boolean fromFavorites) {
        Intent intent = new Intent(MyApplication.getInstance(), RingtoneDetailActivity.class)
                .putExtra(RingtoneDetailActivity.ARG_ITEM_ID, id)
                .putExtra(RingtoneDetailActivity.ARG_IS_FAVORITE, fromFavorites);
        // setup() runs create, start, postCreate, resume and visible. The controller comes back
        // already resumed, so a test that needs later lifecycle steps calls pause, stop or destroy
        // on it.
        return Robolectric.buildActivity(RingtoneDetailActivity.class, intent).setup();
    }

    private static Ringtone downloaded(long id) throws Exception {
        Ringtone ringtone = RingtonesManager.getSharedInstance().findItemForID(id, false);
        TestHost.putOnDisk(ringtone);
        return ringtone;
    }

    private static int playIcon(RingtoneDetailActivity activity) {
        // Returns a drawable resource id, so the tests compare it directly with R.drawable
        // constants.
        return TestHost.icon(activity.findViewById(R.id.playButton));
    }

    /**
     * Clicks the positive button of the most recent dialog and then idles the main looper, so work
     * posted by the click is done before the caller asserts.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String snackbarText(RingtoneDetailActivity activity) {
        // Idles first so anything posted to the main looper runs before snackbar_text is looked
        // up, because the view may not be attached until then.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void downloadsThenPlaysPausesAndRestartsFromTheStart() throws Exception {
        // The favourites file holds id 104 only, and the screen is opened from favourites, so the
        // displayed name "Flute Dawn" comes from this JSON.
        TestHost.writePrivateFile("favRingtones.json", "[{\"id\":104,\"name\":\"Flute Dawn\",\"duration\":27}]");
        RingtoneDetailActivity activity = open(104, true).get();
        View progressBar = activity.findViewById(R.id.playProgressBar);
        assertEquals("Flute Dawn", ((TextView) activity.findViewById(R.id.ringtone_name_textview)).getText().toString());

        // The play icon shows only once the download is done, so waiting on it gates the
        // file-exists check below.
        TestHost.runUntil(() -> playIcon(activity) == R.drawable.play);
        assertTrue(new File(app.getFinalRingtonePath("104.mp3")).exists());

        // The three clicks go pause, then play, then pause. The progress bar is visible only while
        // playing.
        activity.findViewById(R.id.playButton).performClick();
        assertEquals(R.drawable.pause, playIcon(activity));
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        activity.findViewById(R.id.playButton).performClick();
        assertEquals(R.drawable.play, playIcon(activity));
        assertEquals(View.GONE, progressBar.getVisibility());
        activity.findViewById(R.id.playButton).performClick();
        assertEquals(R.drawable.pause, playIcon(activity));
        // Read from the favourites list (true) because the screen was opened from it. Progress 0
        // after the third click means playback restarted from the start rather than resuming.
        assertEquals(0, RingtonesManager.getSharedInstance().findItemForID(104, true).progress);
    }

    @Test
    public void incomingCallPausesThePreview() throws Exception {
        // Granted before the screen opens, so the activity is allowed to follow the phone's call
        // state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        downloaded(101);
        ActivityController<RingtoneDetailActivity> controller = open(101, false);
        RingtoneDetailActivity activity = controller.get();
        activity.findViewById(R.id.playButton).performClick();
        assertEquals(R.drawable.pause, playIcon(activity));

        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // Changing the call state through the shadow notifies registered listeners. The idle lets
        // the resulting UI update run before the icon check.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.play, playIcon(activity));

        // A closed screen no longer follows calls.
        controller.pause().stop().destroy();
        // Reads the shadow's private registration list by reflection. An empty list after destroy
        // is the check.
        assertTrue(((List<?>) ReflectionHelpers.getField(telephony, "telephonyCallbackRegistrations")).isEmpty());
    }

    @Test
    public void aFileThePlayerCannotOpenIsFetchedAgain() throws Exception {
        // The provider returns null for every data source, so the shadow player has media info for
        // no file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        // The path is taken before downloaded() so the same file can be overwritten afterwards.
        File file = new File(app.getFinalRingtonePath("102.mp3"));
        downloaded(102);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        RingtoneDetailActivity activity = open(102, false).get();

        activity.findViewById(R.id.playButton).performClick();

        // The dim icon means the screen went back to downloading instead of playing.
        assertEquals(R.drawable.play_dim, playIcon(activity));
        TestHost.runUntil(() -> file.length() > 3);
        assertEquals(R.drawable.play, playIcon(activity));
    }

    @Test
    public void favouriteToggleIsSavedAndListedInTheFavouritesTab() throws Exception {
        ActivityController<RingtoneDetailActivity> controller = open(103, false);
        ImageButton favButton = controller.get().findViewById(R.id.favButton);
        assertEquals(R.drawable.ic_favorite_plus, TestHost.icon(favButton));

        favButton.performClick();
        // Advances the main looper clock by 100 ms so posted and short-delayed work up to that
        // point runs before the icon is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(R.drawable.ic_favorite_minus, TestHost.icon(favButton));
        // The controller is paused before favRingtones.json is read from disk.
        controller.pause();

        String saved = new String(Files.readAllBytes(app.getFileStreamPath("favRingtones.json").toPath()));
        assertTrue(saved, saved.contains("\"id\":103"));
        // Done after the file check, so the favourites lookup below runs in the state newProcess
        // leaves and still expects id 103 first.
        TestHost.newProcess();
        assertEquals(103, RingtonesManager.getSharedInstance().getFavRingtones().get(0).getId());

        // The same activity is resumed, so favButton still belongs to the screen on display.
        controller.resume();
        favButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(R.drawable.ic_favorite_plus, TestHost.icon(favButton));
        // The lookup goes through the shared manager that was current after newProcess, so the
        // removal has to reach that instance.
        assertTrue(RingtonesManager.getSharedInstance().getFavRingtones().isEmpty());
    }

    @Test
    public void yesSetsTheDefaultRingtoneToTheMediaUri() throws Exception {
        Ringtone ringtone = downloaded(105);
        RingtoneDetailActivity activity = open(105, false).get();

        activity.findViewById(R.id.standardButton).performClick();
        // Confirms the dialog that the standard button opens.
        answerYes();

        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Authority "media" shows the file was entered into the media store rather than passed as
        // a file URI.
        assertEquals("media", ringtoneUri.getAuthority());
        assertEquals("Standard Ringtone Set - OK", ShadowToast.getTextOfLatestToast());
        assertEquals(ringtone.getName(), cursorTitle(ringtoneUri));

        // A second assignment reuses the same media entry.
        activity.findViewById(R.id.notificationButton).performClick();
        answerYes();
        // The notification default must equal the ringtone URI from the first assignment.
        assertEquals(ringtoneUri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Queries with no projection and reads the first row's "title". getColumnIndexOrThrow throws
     * if the column is absent. Try-with-resources closes the cursor.
     */
    private String cursorTitle(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow("title"));
        }
    }

    @Test
    public void pickedContactGetsTheRingtone() throws Exception {
        // Registers FakeContacts under the contacts authority, so the screen's contact lookups and
        // updates reach it.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        // Both permissions are granted up front, so the contact button goes straight to the pick
        // intent without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        downloaded(101);
        RingtoneDetailActivity activity = open(101, false).get();

        activity.findViewById(R.id.contactButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned data is a contact URI ending in "7". FakeContacts answers any query on it
        // with the name "Ann", which the toast below shows.
        shadowOf(activity).receiveResult(pick, RingtoneDetailActivity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        assertEquals("Ringtone assigned to: Ann", ShadowToast.getTextOfLatestToast());
        // The values the screen passed to update must set CUSTOM_RINGTONE to a media-store content
        // URI.
        assertTrue(FakeContacts.updated.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE).startsWith("content://media/"));
    }

    @Test
    public void shareOffersTheRingtonesUri() throws Exception {
        downloaded(102);
        RingtoneDetailActivity activity = open(102, false).get();

        activity.findViewById(R.id.shareButton).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("media", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void actionsWaitForTheDownload() throws Exception {
        RingtoneDetailActivity activity = open(103, false).get();
        File file = new File(app.getFinalRingtonePath("103.mp3"));
        // Waits for the screen's own download of 103 to finish. The file is then deleted, so at
        // click time the screen finds no file.
        TestHost.runUntil(file::exists);
        file.delete();

        activity.findViewById(R.id.alarmButton).performClick();
        // With no file, the alarm action shows the download toast and opens no dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download in Progress"));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedPermissionsLeadToTheSettings() throws Exception {
        downloaded(101);
        RingtoneDetailActivity activity = open(101, false).get();

        // Contacts are requested with the contact code; a denial shows the way to the app's settings.
        activity.findViewById(R.id.contactButton).performClick();
        // 52 is the request code the contact button uses.
        assertEquals(52, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric does not deliver a result for the request, so the test calls the callback
        // itself with a denial.
        activity.onRequestPermissionsResult(52, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(snackbarText(activity).contains(Manifest.permission.READ_CONTACTS));
        activity.findViewById(R.id.snackbar_action).performClick();
        // The snackbar's action opens this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Without the right to write settings, the system's screen for it opens instead of the dialog.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With the write-settings op errored, the notification button starts the system's
        // write-settings screen and no dialog appears.
        activity.findViewById(R.id.notificationButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anIdInNoListHidesTheContent() throws Exception {
        // Only 104 is listed, so 999 is in neither the favourites nor the main list.
        TestHost.writePrivateFile("favRingtones.json", "[{\"id\":104,\"name\":\"Flute Dawn\",\"duration\":27}]");
        RingtoneDetailActivity activity = open(999, false).get();

        assertEquals(View.GONE, activity.findViewById(R.id.contentLayout).getVisibility());
        // The screen hides its content but stays open.
        assertFalse(activity.isFinishing());
    }

    /** The contacts provider, as the device would give it. */
    public static class FakeContacts extends ContentProvider {
        /**
         * Static so the test can read it without holding the provider instance. It holds the
         * values from the most recent update call.
         */
        static ContentValues updated;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores projection and selection. It always returns a single row whose _ID is the
            // URI's last path segment, with name "Ann" and a phone number flag of 1.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "Ann", 1});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Keeps the values for the test and reports one row changed.
            updated = values;
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
