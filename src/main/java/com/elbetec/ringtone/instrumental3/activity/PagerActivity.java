/*
 * Shows the wallpapers, or the favourite wallpapers when the isfavorite extra is set, in a
 * zoomable pager opened at the position extra. A NotificationCenter observer for the pager
 * adapter's primary item change updates the name and favourite icon; it is added before the
 * adapter is attached and removed in onDestroy. The play button starts a Timer that moves the
 * pager one page on every tick on the UI thread, wrapping at the end. Each favourite toggle is
 * saved at once, and a removal in the favourites pager refreshes the pages or closes the screen
 * when none are left.
 */
package com.elbetec.ringtone.instrumental3.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.adapter.MyZoomablePagerAdapter;
import com.elbetec.ringtone.instrumental3.model.Wallpaper;
import com.elbetec.ringtone.instrumental3.model.WallpapersManager;
import com.elbetec.ringtone.instrumental3.utils.NotificationCenter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen, zoomable wallpapers opened from a grid, with bars that a photo tap hides and shows,
 * a slideshow and a favourite button.
 */
public class PagerActivity extends AppCompatActivity {

    /**
     * Used as both the first delay and the interval, so the first step also comes three seconds
     * after play is pressed.
     */
    private static final long SLIDESHOW_PERIOD_MS = 3000;
    private static final String PRIMARY_ITEM_CHANGED = "Notification_PagerAdapterPrimaryItemChanged";

    // Runs the slideshow; null when none runs.
    public Timer playTimer;
    private boolean isFavorite;
    private ViewPager viewPager;
    private MyZoomablePagerAdapter adapter;
    private View topBar, bottomBar;
    private TextView nameTextView;
    private ImageButton favButton;
    /**
     * One stored Runnable, so removeObserver in onDestroy passes the same object that was added; a
     * fresh method reference there would not match it.
     */
    private final Runnable primaryItemChanged = this::updateCurrentWallpaperViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        isFavorite = getIntent().getBooleanExtra("isfavorite", false);
        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);
        nameTextView = findViewById(R.id.nameTextView);
        favButton = findViewById(R.id.favButton);
        favButton.setOnClickListener(view -> favoriteButtonClicked());
        findViewById(R.id.playButton).setOnClickListener(view -> startPlayTimer());

        NotificationCenter.defaultCenter().addObserver(PRIMARY_ITEM_CHANGED, primaryItemChanged);
        adapter = new MyZoomablePagerAdapter(this, isFavorite);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // false jumps straight to the tapped wallpaper without a scroll animation.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.defaultCenter().removeObserver(PRIMARY_ITEM_CHANGED, primaryItemChanged);
        // Without this the Timer thread would keep posting page changes to a destroyed activity.
        cancelPlayTimer();
        super.onDestroy();
    }

    public void toggleBarsVisibility() {
        // Both bars follow the top bar's state, so they always show or hide together.
        int visibility = topBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        topBar.setVisibility(visibility);
        bottomBar.setVisibility(visibility);
    }

    private void startPlayTimer() {
        // A second press on play restarts the slideshow instead of running two timers side by
        // side.
        cancelPlayTimer();
        playTimer = new Timer();
        playTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, hence runOnUiThread. The modulo wraps:
                // with 5 wallpapers, item 4 moves to item 0.
                runOnUiThread(() -> viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount()));
            }
        }, SLIDESHOW_PERIOD_MS, SLIDESHOW_PERIOD_MS);
    }

    public void cancelPlayTimer() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
    }

    private void updateCurrentWallpaperViews() {
        Wallpaper wallpaper = adapter.getCurrentWallpaper();
        nameTextView.setText(wallpaper.name);
        favButton.setImageResource(WallpapersManager.getSharedInstance().isInFavorites(wallpaper)
                ? R.drawable.ic_favorite_minus : R.drawable.ic_favorite_plus);
    }

    private void favoriteButtonClicked() {
        WallpapersManager manager = WallpapersManager.getSharedInstance();
        Wallpaper wallpaper = adapter.getCurrentWallpaper();
        if (!manager.isInFavorites(wallpaper)) {
            manager.addToFavorites(wallpaper);
        } else {
            manager.removeFromFavorites(wallpaper);
            // In the favourites pager the removed wallpaper leaves the list the adapter shows, so
            // the pages must change.
            if (isFavorite) {
                // Example: removing the only favourite leaves a count of 0; the save happens here
                // because the return skips the save below, then the screen closes.
                if (adapter.getCount() == 0) {
                    manager.saveAllFavorites();
                    finish();
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        }
        // Saved after every toggle, so the stored favourites match what the screen shows.
        manager.saveAllFavorites();
        // After a removal the current page may now hold the next wallpaper, so name and icon are
        // read again.
        updateCurrentWallpaperViews();
    }
}
