/*
 * Hosts five pager pages: the ringtone list and the wallpaper grid, each as a plain and a
 * favourite instance, plus settings. onCreate flags the favourite instances, wires the pager and
 * tabs to the fixed fragments array, and starts loading one interstitial ad. When
 * counterForInterstitial has reached the threshold, onResume zeroes it and shows the ad if it has
 * loaded, then refreshes both wallpaper grids. A permission answer for the ringtone picker is
 * passed on only when every permission was granted, and only to a ringtone list on the current
 * tab.
 */
package com.elbetec.ringtone.instrumental3.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.adapter.RingtoneRecyclerViewAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;

/**
 * The start screen: tabs for the ringtones, favourite ringtones, wallpapers, favourite wallpapers
 * and settings. Started as a ringtone picker, a tap on a ringtone picks it.
 */
public class MainActivity extends AppCompatActivity {

    // Wallpaper taps counted before an interstitial is shown.
    private static final int INTERSTITIAL_THRESHOLD = 3;
    /**
     * Indexed by pager position, so the order must match the fragments array below; a longer
     * fragments array would throw in getPageTitle.
     */
    private static final String[] TAB_TITLES = {"Ringtones", "Favourite ringtones", "Wallpapers", "Favourite wallpapers", "Settings"};

    /**
     * Set in onCreate and kept static, so getInstance returns the most recently created activity,
     * or null before the first one.
     */
    private static MainActivity instance;

    /**
     * Public and not private; onResume compares it with INTERSTITIAL_THRESHOLD and zeroes it once
     * reached.
     */
    public int counterForInterstitial = 0;
    private InterstitialAd interstitialAd;
    private ViewPager viewPager;
    /**
     * The fragments are made once per activity, and the pager adapter hands out these same objects
     * instead of building new ones.
     */
    private final RingtoneListFragment ringtonesFragment = new RingtoneListFragment();
    private final RingtoneListFragment favRingtonesFragment = new RingtoneListFragment();
    private final ThumbFragment wallpapersFragment = new ThumbFragment();
    private final ThumbFragment favWallpapersFragment = new ThumbFragment();
    /**
     * Pager order is ringtones, favourite ringtones, wallpapers, favourite wallpapers, settings;
     * onRequestPermissionsResult looks fragments up by the pager's current index in this array.
     */
    private final Fragment[] fragments = {ringtonesFragment, favRingtonesFragment, wallpapersFragment, favWallpapersFragment, new SettingsFragment()};

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // Set before the pager attaches the fragments, so code that reads the flag while a
        // fragment builds its list already sees the right value.
        favRingtonesFragment.isFavoriteFragment = true;
        favWallpapersFragment.isFavoriteFragment = true;

        viewPager = findViewById(R.id.viewPager);
        // A limit of length - 1, 4 here, keeps all five pages created from any position, so no
        // page is torn down and rebuilt on a swipe.
        viewPager.setOffscreenPageLimit(fragments.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_TITLES[position];
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: after three counted taps the counter reads 3 and is zeroed here; if the ad has
        // not loaded yet, this chance passes and counting starts over.
        if (counterForInterstitial >= INTERSTITIAL_THRESHOLD) {
            counterForInterstitial = 0;
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        // A favourite made in the pager shows in the grids.
        for (ThumbFragment fragment : new ThumbFragment[]{wallpapersFragment, favWallpapersFragment}) {
            // Null until that fragment has built its grid.
            if (fragment.mGridAdapter != null) {
                fragment.mGridAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers for other request codes, and empty answers such as an interrupted request, are
        // ignored.
        if (requestCode != RingtoneRecyclerViewAdapter.PICKER_PERMISSIONS_CODE || grantResults.length == 0) {
            return;
        }
        // Every requested permission must be granted; a single denial drops the pending pick.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The pick was made on the tab in view.
        Fragment fragment = fragments[viewPager.getCurrentItem()];
        // Only ringtone tabs can finish a pick; an answer arriving while a wallpaper or settings
        // tab shows does nothing.
        if (fragment instanceof RingtoneListFragment) {
            ((RingtoneListFragment) fragment).returnSelectedRingtoneAfterPermissionsGranted();
        }
    }
}
