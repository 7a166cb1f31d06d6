/*
 * Robolectric tests for the ringtone rows in MainActivity's list tabs. They cover the favourites
 * listing, opening the detail screen, preview download and playback, one shared player across
 * rows, and the ringtone picker mode started with ACTION_RINGTONE_PICKER. list() finds the
 * RingtoneListFragment with the wanted favourites flag and waits for its rows. ringtoneAt() reads
 * the shared manager's main list by position. icon() returns the play button's drawable resource
 * id, so each state is checked against R.drawable constants.
 */
package com.elbetec.ringtone.instrumental3.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.TestHost;
import com.elbetec.ringtone.instrumental3.activity.MainActivity;
import com.elbetec.ringtone.instrumental3.activity.RingtoneDetailActivity;
import com.elbetec.ringtone.instrumental3.activity.RingtoneListFragment;
import com.elbetec.ringtone.instrumental3.model.Ringtone;
import com.elbetec.ringtone.instrumental3.model.RingtonesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RingtoneRecyclerViewAdapterTest {

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
    }

    private static RecyclerView list(MainActivity activity, boolean favorites) throws Exception {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RingtoneListFragment && ((RingtoneListFragment) fragment).isFavoriteFragment == favorites) {
                // The fragment's root view is the RecyclerView itself.
                RecyclerView list = (RecyclerView) fragment.getView();
                TestHost.runUntil(() -> list.getChildCount() > 0);
                return list;
            }
        }
        throw new AssertionError("no list");
    }

    private static Ringtone ringtoneAt(int position) {
        return RingtonesManager.getSharedInstance().getRingtones().get(position);
    }

    private static int icon(View row) {
        return TestHost.icon(row.findViewById(R.id.playButton));
    }

    @Test
    public void favouritesTabListsSavedFavourites() throws Exception {
        TestHost.writePrivateFile("favRingtones.json", "[{\"id\":103,\"name\":\"Violin Echo\",\"duration\":18}]");
        RecyclerView list = list(Robolectric.buildActivity(MainActivity.class).setup().get(), true);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Violin Echo", ((TextView) list.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        // A duration of 18 seconds is shown as minutes and seconds, "0:18".
        assertEquals("0:18", ((TextView) list.getChildAt(0).findViewById(R.id.durationTextView)).getText().toString());
    }

    @Test
    public void rowTapOpensTheDetailScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(activity, false);
        list.getChildAt(1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ringtoneAt(1).getId(), started.getLongExtra(RingtoneDetailActivity.ARG_ITEM_ID, 0));
        // The default is true, so this fails if the extra is missing as well as when it is true.
        assertFalse(started.getBooleanExtra(RingtoneDetailActivity.ARG_IS_FAVORITE, true));
    }

    @Test
    public void previewDownloadsThenPlaysAndPauses() throws Exception {
        RecyclerView list = list(Robolectric.buildActivity(MainActivity.class).setup().get(), false);
        Ringtone ringtone = ringtoneAt(0);
        // The dim icon marks a ringtone whose file is not downloaded yet.
        assertEquals(R.drawable.play_dim, icon(list.getChildAt(0)));

        list.getChildAt(0).findViewById(R.id.playButton).performClick();
        // The model's progressBarVisibility turns VISIBLE as soon as the download starts.
        assertEquals(View.VISIBLE, ringtone.progressBarVisibility);
        TestHost.runUntil(() -> icon(list.getChildAt(0)) == R.drawable.play);
        assertTrue(ringtone.isFileDownloaded());
        // The row's bar hides again once the download ends, before any playback.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.progressBar).getVisibility());

        list.getChildAt(0).findViewById(R.id.playButton).performClick();
        TestHost.runUntil(() -> icon(list.getChildAt(0)) == R.drawable.pause);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.progressBar).getVisibility());

        list.getChildAt(0).findViewById(R.id.playButton).performClick();
        TestHost.runUntil(() -> icon(list.getChildAt(0)) == R.drawable.play);
    }

    @Test
    public void playbackEndReturnsTheRowToIdleAndAnotherRowTakesThePlayer() throws Exception {
        RecyclerView list = list(Robolectric.buildActivity(MainActivity.class).setup().get(), false);
        TestHost.putOnDisk(ringtoneAt(0));
        TestHost.putOnDisk(ringtoneAt(1));
        // Rebinds the rows so they reflect the files just placed on disk.
        list.getAdapter().notifyDataSetChanged();

        list.getChildAt(0).findViewById(R.id.playButton).performClick();
        TestHost.runUntil(() -> icon(list.getChildAt(0)) == R.drawable.pause);
        list.getChildAt(1).findViewById(R.id.playButton).performClick();
        // Starting row 1 must return row 0 to play, so only one row plays at a time.
        TestHost.runUntil(() -> icon(list.getChildAt(1)) == R.drawable.pause && icon(list.getChildAt(0)) == R.drawable.play);

        // Advances the main looper clock by 61 seconds. The test relies on this to pass the end of
        // playback, after which row 1 returns to play and its bar hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestHost.runUntil(() -> icon(list.getChildAt(1)) == R.drawable.play);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void pickerReturnsTheTappedRingtonesUri() throws Exception {
        // Started with the picker action, MainActivity answers a row tap with a result instead of
        // opening the detail screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)).setup().get();
        RecyclerView list = list(activity, false);
        // Row 2's file is put on disk after the list is shown, so the tap finds it downloaded.
        TestHost.putOnDisk(ringtoneAt(2));

        list.getChildAt(2).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked URI arrives under EXTRA_RINGTONE_PICKED_URI and points into the media store.
        Uri picked = shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        assertNotNull(picked);
        assertEquals("media", picked.getAuthority());
        // No detail screen was started in picker mode.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pickerDownloadsFirstAndCarriesOnAfterAGrant() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)).setup().get();
        RecyclerView list = list(activity, false);
        Ringtone ringtone = ringtoneAt(0);

        list.getChildAt(0).performClick();
        // A row without its file shows the download toast and keeps the picker open while the file
        // downloads.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download in Progress"));
        assertFalse(activity.isFinishing());
        TestHost.runUntil(ringtone::isFileDownloaded);

        // A denied request leaves the picker open; a grant of the picker's code returns the pick.
        int code = RingtoneRecyclerViewAdapter.PICKER_PERMISSIONS_CODE;
        activity.onRequestPermissionsResult(code, new String[]{"p"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(code, new String[]{"p"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only the grant for PICKER_PERMISSIONS_CODE finishes the picker with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
