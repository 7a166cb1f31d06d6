/*
 * Supplies ViewPager pages for wallpapers taken live from the shared WallpapersManager, either the
 * favorites list or the full list. Each page is a zoomable PhotoView that loads the thumbnail and
 * then the full image with Picasso. setPrimaryItem records which page is current, posts a
 * notification about it, and attaches tap and double-tap handlers that call into the hosting
 * PagerActivity. The adapter therefore needs a PagerActivity as its context.
 */
package com.elbetec.ringtone.instrumental3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.activity.PagerActivity;
import com.elbetec.ringtone.instrumental3.model.Wallpaper;
import com.elbetec.ringtone.instrumental3.model.WallpapersManager;
import com.elbetec.ringtone.instrumental3.utils.NotificationCenter;

import java.util.ArrayList;

import uk.co.senab.photoview.DefaultOnDoubleTapListener;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MyZoomablePagerAdapter extends PagerAdapter {

    protected final Context mContext;
    private LayoutInflater mInflater;

    /**
     * Holds -1 until the ViewPager first reports a primary page; getCurrentWallpaper needs a real
     * position here.
     */
    protected int mCurrentPosition = -1;
    public PhotoView mCurrentPhotoView;
    private boolean isFavorite = false;

    /**
     * Leaves both the context and the inflater unset.
     */
    public MyZoomablePagerAdapter() {
        this.mContext = null;
    }

    public MyZoomablePagerAdapter(Context context, boolean isFavorite) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.isFavorite = isFavorite;
    }

    @Override
    public int getCount() {
        // Reads the live list on every call, so the count follows changes made to that list
        // elsewhere.
        return allWallpapers().size();
    }

    public ArrayList<Wallpaper> allWallpapers() {
        return this.isFavorite ? WallpapersManager.getSharedInstance().getFavoriteWallpapers() : WallpapersManager.getSharedInstance().getWallpapers();
    }

    public Wallpaper getWallpaper(final int position) {
        return this.allWallpapers().get(position);
    }

    public Wallpaper getCurrentWallpaper() {
        return this.allWallpapers().get(mCurrentPosition);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mInflater.inflate(R.layout.item_pager_image, container, false);

        final PhotoView imageView = itemView.findViewById(R.id.pagerImage);
        final ProgressBar spinner = itemView.findViewById(R.id.loading);

        final Wallpaper currentWallpaper = getWallpaper(position);

        spinner.setVisibility(View.VISIBLE);
        // The load runs in two stages. The thumbnail goes in first with placeholder and error
        // images, and only after it succeeds is the full image requested into the same view.
        Picasso.with(this.mContext).load(currentWallpaper.thumb_url)
                .placeholder(R.drawable.ic_loadingimage).error(R.drawable.ic_errorimage)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Picasso.with(MyZoomablePagerAdapter.this.mContext).load(currentWallpaper.url)
                                .noPlaceholder().into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The spinner is hidden on every final outcome: thumbnail failure,
                                // full-image success or full-image failure.
                                spinner.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError() {
                                spinner.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        spinner.setVisibility(View.INVISIBLE);
                    }
                });

        // The page view itself serves as the key object, which is what isViewFromObject compares
        // and destroyItem removes.
        container.addView(itemView, 0);
        return itemView;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (null == object)
            return;

        super.setPrimaryItem(container, position, object);
        // ViewPager calls this repeatedly for the same page. Listeners and the notification are
        // set only when the primary page actually changes: a new position, or a new page at the
        // same position after notifyDataSetChanged rebuilt the pages.
        if( this.mCurrentPosition == position && this.mCurrentPhotoView.getParent() == object )
            return;

        // Expects the page root to be a FrameLayout that contains the pagerImage PhotoView.
        this.mCurrentPhotoView = (PhotoView) ((FrameLayout)object).findViewById( R.id.pagerImage );

        this.mCurrentPosition = position;
        // The notification is posted after mCurrentPosition is updated, so listeners reading the
        // current wallpaper see the new page.
        NotificationCenter.defaultCenter().postNotification( "Notification_PagerAdapterPrimaryItemChanged" );

        this.mCurrentPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A single tap stops a running play timer if one exists; otherwise it shows or
                // hides the activity's bars.
                PagerActivity activity = (PagerActivity) mContext;

                if (activity.playTimer != null) {
                    activity.cancelPlayTimer();
                } else {
                    activity.toggleBarsVisibility();
                }
            }

            public void onOutsidePhotoTap() {

            }
        });
        this.mCurrentPhotoView.setOnDoubleTapListener(new DefaultOnDoubleTapListener( (PhotoViewAttacher) mCurrentPhotoView.getIPhotoViewImplementation()) {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                PhotoViewAttacher attacher = (PhotoViewAttacher) mCurrentPhotoView.getIPhotoViewImplementation();
                if (null == attacher)
                    return false;

                try {
                    float scale = attacher.getScale();
                    float x = e.getX();
                    float y = e.getY();

                    // Zooms to the maximum scale around the tapped point, or back to the minimum
                    // once already at the maximum. For example, at scale 1 with a maximum of 3 it
                    // jumps to 3, and the next double tap returns to the minimum.
                    if (scale < attacher.getMaximumScale()) {
                        attacher.setScale(attacher.getMaximumScale(), x, y, true);
                    } else {
                        attacher.setScale(attacher.getMinimumScale(), x, y, true);
                    }
                } catch (ArrayIndexOutOfBoundsException e2) {
                }

                // Returning true marks the event as consumed, even when setScale threw and the
                // exception was ignored.
                return true;
            }
        });
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int getCurrentPosition() {
        return this.mCurrentPosition;
    }

    @Override
    public int getItemPosition(Object object) {
        if (this.isFavorite) {
            // For favorites, every page is reported as gone, so notifyDataSetChanged destroys and
            // rebuilds all pages; otherwise the base result keeps existing pages in place.
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
