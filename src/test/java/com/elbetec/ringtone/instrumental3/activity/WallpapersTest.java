/*
 * Robolectric tests for the wallpaper grids in MainActivity and the PagerActivity that a tapped
 * cell opens. grid() builds MainActivity lazily, so a test can write favorite.json before the
 * first call and still share one activity across later grid and tap calls. tap() clicks a cell and
 * builds PagerActivity from the intent Robolectric captured. photoTap() fires the pager's
 * photo-tap listener on the adapter's current photo view. Tests check pager position and name, the
 * interstitial counter, bar toggling and the slideshow, and how favourites are saved and shown.
 */
package com.elbetec.ringtone.instrumental3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.TestHost;
import com.elbetec.ringtone.instrumental3.adapter.MyZoomablePagerAdapter;
import com.elbetec.ringtone.instrumental3.model.WallpapersManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {

    /**
     * Null at the start of each test because JUnit creates a new test instance each time. grid()
     * fills it on first use.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
    }

    private GridView grid(boolean favorites) throws Exception {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            // The isFavoriteFragment flag tells the favourites grid from the catalogue grid.
            if (fragment instanceof ThumbFragment && ((ThumbFragment) fragment).isFavoriteFragment == favorites) {
                GridView grid = fragment.getView().findViewById(R.id.gridView);
                // Waits until at least one cell is laid out, so a grid with no items would keep
                // this waiting.
                TestHost.runUntil(() -> grid.getChildCount() > 0);
                return grid;
            }
        }
        // Thrown when no ThumbFragment with the requested flag is attached.
        throw new AssertionError("no grid");
    }

    /** Taps a cell and opens the pager as the system would start it. */
    private PagerActivity tap(GridView grid, int position) {
        // The position doubles as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // Robolectric only records the start, so the pager is built here from that recorded
        // intent.
        return Robolectric.buildActivity(PagerActivity.class, started).setup().get();
    }

    private static MyZoomablePagerAdapter adapter(PagerActivity pager) {
        return (MyZoomablePagerAdapter) ((ViewPager) pager.findViewById(R.id.viewPager)).getAdapter();
    }

    private static void photoTap(PagerActivity pager) {
        MyZoomablePagerAdapter adapter = adapter(pager);
        // x and y of 0.5 are the centre of the photo, as fractions of its size.
        adapter.mCurrentPhotoView.getOnPhotoTapListener().onPhotoTap(adapter.mCurrentPhotoView, 0.5f, 0.5f);
    }

    @Test
    public void gridShowsTheCataloguesThumbnails() throws Exception {
        GridView grid = grid(false);
        View progressLayout = ((View) grid.getParent()).findViewById(R.id.progressLayout);

        // Five is the number of catalogue items the test host serves.
        assertEquals(5, grid.getAdapter().getCount());
        TestHost.runUntil(() -> progressLayout.getVisibility() == View.GONE
                && ((ImageView) grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        // The first cell must end up with the loaded bitmap, whose width is 64, after the progress
        // layout hides.
        assertEquals(64, ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tapOpensThePagerAtThatWallpaperAndCountsTowardTheInterstitial() throws Exception {
        GridView grid = grid(false);
        PagerActivity pager = tap(grid, 2);

        assertEquals(2, ((ViewPager) pager.findViewById(R.id.viewPager)).getCurrentItem());
        // The title shown must be that of catalogue entry 2, matching the page index.
        assertEquals(WallpapersManager.getSharedInstance().getWallpapers().get(2).name,
                ((TextView) pager.findViewById(R.id.nameTextView)).getText().toString());

        tap(grid, 0);
        tap(grid, 1);
        // Each of the three taps counts once. The pause and resume below reset the counter to 0.
        assertEquals(3, main.get().counterForInterstitial);
        main.pause().resume();
        assertEquals(0, main.get().counterForInterstitial);
    }

    @Test
    public void photoTapTogglesTheBarsAndStopsTheSlideshow() throws Exception {
        PagerActivity pager = tap(grid(false), 0);
        View topBar = pager.findViewById(R.id.topBar);
        View bottomBar = pager.findViewById(R.id.bottomBar);

        // The first tap hides both bars and the second shows them again.
        photoTap(pager);
        assertEquals(View.GONE, topBar.getVisibility());
        assertEquals(View.GONE, bottomBar.getVisibility());
        photoTap(pager);
        assertEquals(View.VISIBLE, topBar.getVisibility());

        // Starts the slideshow, which moves the pager on by itself. The wait is for page 1.
        pager.findViewById(R.id.playButton).performClick();
        ViewPager viewPager = pager.findViewById(R.id.viewPager);
        TestHost.runUntil(() -> viewPager.getCurrentItem() == 1);
        photoTap(pager);
        // A tap during the slideshow clears playTimer and leaves the bars visible.
        assertNull(pager.playTimer);
        assertEquals(View.VISIBLE, topBar.getVisibility());
    }

    @Test
    public void favouriteMadeInThePagerShowsInTheFavouritesGrid() throws Exception {
        PagerActivity pager = tap(grid(false), 1);
        long id = WallpapersManager.getSharedInstance().getWallpapers().get(1).id;

        pager.findViewById(R.id.favButton).performClick();
        assertEquals(R.drawable.ic_favorite_minus, TestHost.icon(pager.findViewById(R.id.favButton)));
        // Pausing and resuming the main activity lets the favourites grid pick up the new entry
        // before it is checked.
        main.pause().resume();

        assertEquals(1, grid(true).getChildCount());
        String saved = new String(Files.readAllBytes(MyApplication.getInstance().getFileStreamPath("favorite.json").toPath()));
        assertTrue(saved, saved.contains("\"id\":" + id));
        // The lookup after newProcess must still return this id as the first favourite wallpaper.
        TestHost.newProcess();
        assertEquals(id, WallpapersManager.getSharedInstance().getFavoriteWallpapers().get(0).id);
    }

    @Test
    public void removingTheLastFavouriteClosesTheFavouritesPager() throws Exception {
        // Two favourites, so removing the first leaves one for the pager to move to.
        TestHost.writePrivateFile("favorite.json", "[{\"id\":201,\"name\":\"Blue Lake\",\"ratio\":0.5625},"
                + "{\"id\":202,\"name\":\"Green Hills\",\"ratio\":0.5625}]");
        PagerActivity pager = tap(grid(true), 0);

        // Unfavouriting the shown entry replaces it with "Green Hills", which is still a favourite
        // and so keeps the minus icon.
        pager.findViewById(R.id.favButton).performClick();
        assertEquals("Green Hills", ((TextView) pager.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(R.drawable.ic_favorite_minus, TestHost.icon(pager.findViewById(R.id.favButton)));
        // The page that took its place answers taps.
        ViewGroup page = (ViewGroup) ((ViewPager) pager.findViewById(R.id.viewPager)).getChildAt(0);
        assertSame(page.findViewById(R.id.pagerImage), adapter(pager).mCurrentPhotoView);
        photoTap(pager);
        assertEquals(View.GONE, pager.findViewById(R.id.topBar).getVisibility());

        // Removing the remaining favourite leaves nothing to show, so the pager finishes and the
        // saved list becomes "[]".
        pager.findViewById(R.id.favButton).performClick();
        assertTrue(pager.isFinishing());
        assertEquals("[]", new String(Files.readAllBytes(MyApplication.getInstance().getFileStreamPath("favorite.json").toPath())));
    }

    @Test
    public void aThumbnailTheHostLacksShowsTheErrorArt() throws Exception {
        // Id 299 is one the test host has no thumbnail for.
        TestHost.writePrivateFile("favorite.json", "[{\"id\":299,\"name\":\"Gone\",\"ratio\":0.5625}]");
        ImageView cell = (ImageView) grid(true).getChildAt(0);

        TestHost.runUntil(() -> TestHost.icon(cell) == R.drawable.ic_errorimage);
    }
}
