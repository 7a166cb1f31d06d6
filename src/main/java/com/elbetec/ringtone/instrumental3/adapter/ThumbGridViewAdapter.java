/*
 * Shows each wallpaper's thumbnail in a square cell of ThumbFragment.thumbsWidth pixels, loading
 * it with Picasso into a recycled or newly inflated ImageView. The wrapped list is the manager's
 * list as returned, so the grid follows changes to that list after notifyDataSetChanged. One
 * progress view is shared by all cells: every bind shows it and every load answer hides it.
 */
package com.elbetec.ringtone.instrumental3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.activity.ThumbFragment;
import com.elbetec.ringtone.instrumental3.model.Wallpaper;
import com.elbetec.ringtone.instrumental3.model.WallpapersManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Thumbnail cells over the manager's live list of wallpapers or favourite wallpapers.
 */
public class ThumbGridViewAdapter extends ArrayAdapter<Wallpaper> {

    private final int layoutResourceId;
    /**
     * Shared by every cell, so any one answer hides it even while other thumbnails are still
     * loading.
     */
    private final View progressLayout;

    public ThumbGridViewAdapter(Context context, int layoutResourceId, boolean isFavorite, View progressLayout) {
        super(context, layoutResourceId, isFavorite ? WallpapersManager.getSharedInstance().getFavoriteWallpapers()
                : WallpapersManager.getSharedInstance().getWallpapers());
        this.layoutResourceId = layoutResourceId;
        this.progressLayout = progressLayout;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = (ImageView) LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
            // Set only on newly inflated views; recycled ones keep their square size.
            imageView.setLayoutParams(new AbsListView.LayoutParams(ThumbFragment.thumbsWidth, ThumbFragment.thumbsWidth));
        }
        // Shown while the thumbnail loads, hidden when Picasso answers.
        progressLayout.setVisibility(View.VISIBLE);
        // A placeholder shows while loading and an error image replaces it if the load fails; both
        // end in the callback below.
        Picasso.with(getContext()).load(getItem(position).thumb_url)
                .placeholder(R.drawable.ic_loadingimage).error(R.drawable.ic_errorimage)
                .into(imageView, hideProgressLayout);
        return imageView;
    }

    /**
     * One callback serves all loads, since it only hides the shared view.
     */
    private final Callback hideProgressLayout = new Callback() {
        @Override
        public void onSuccess() {
            progressLayout.setVisibility(View.GONE);
        }

        @Override
        public void onError() {
            progressLayout.setVisibility(View.GONE);
        }
    };
}
