/*
 * Starts whatever activity the package's launcher intent names and expects it to be MainActivity
 * with five tabs running from Ringtones to Settings. It then runs the main looper until the
 * ringtone list has drawn rows, and checks that the catalogue holds five ringtones and the first
 * row bears one of five known names. setUp resets the shared singletons first, so no earlier test
 * leaves a loaded list behind.
 */
package com.elbetec.ringtone.instrumental3.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.TestHost;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
    }

    @Test
    public void launcherShowsFiveTabsAndTheCatalogue() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // Going through the launcher intent also checks which activity the manifest marks as the
        // launch entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Ringtones", tabs.getTabAt(0).getText());
        assertEquals("Settings", tabs.getTabAt(4).getText());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Rows appear only after the catalogue has loaded, so the looper and clock are run until
        // the list has children.
        TestHost.runUntil(() -> list.getChildCount() > 0);
        assertEquals(5, list.getAdapter().getItemCount());
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString();
        // Any of the five names passes, since the test does not fix the order of the rows.
        assertEquals(true, name.matches("Piano Morning|Guitar Breeze|Violin Echo|Flute Dawn|Harp Steps"));
    }
}
