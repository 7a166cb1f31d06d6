/*
 * Shows wallpaper thumbnails in a GridView and opens PagerActivity at the tapped position. The
 * column count and thumb width are computed from the screen before the grid adapter is created.
 * The root view is cached and reused, and is rebuilt only when absent or when the adapter reports
 * no items. The computed sizes live in static fields, so they are shared by every instance.
 */
package com.elbetec.ringtone.instrumental3.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.adapter.ThumbGridViewAdapter;
import com.elbetec.ringtone.instrumental3.utils.MyTools;

public class ThumbFragment extends Fragment {

    private GridView mGridView;
    /**
     * Pixel width of one thumb after padding is subtracted, rewritten on each rebuild of the grid.
     */
    public static int thumbsWidth;
    public static int numberOfColumns;
    private RelativeLayout progressLayout;
    private View rootView = null;

    public ThumbFragment() {

    }
    public boolean isFavoriteFragment = false;

    public ThumbGridViewAdapter mGridAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null || (mGridAdapter != null && mGridAdapter.getCount() <= 0)) {
            rootView = inflater.inflate(R.layout.fragment_thumb, container, false);
        } else {
            return rootView;
        }

        progressLayout = rootView.findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);
        mGridView = rootView.findViewById(R.id.gridView);
        // Must run before setNumColumns and before the adapter is built, because both read the
        // static values it sets.
        calculateNumberOfColumnsAndThumbsWidth();
        mGridView.setNumColumns(numberOfColumns);
        mGridAdapter = new ThumbGridViewAdapter(getActivity(), R.layout.thumb_grid_item, isFavoriteFragment, progressLayout);
        mGridView.setAdapter(mGridAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Increments the activity's counter before launching the pager. The extras carry
                // the clicked index and the favorites flag.
                MainActivity.getInstance().counterForInterstitial++;
                Intent i = new Intent(getActivity(), PagerActivity.class);
                i.putExtra("position", position);
                i.putExtra("isfavorite", isFavoriteFragment);

                startActivity(i);
                getActivity().overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    private void calculateNumberOfColumnsAndThumbsWidth() {

        DisplayMetrics displayMetrics = MyApplication.getInstance().getResources().getDisplayMetrics();

        float screenWidth = displayMetrics.widthPixels;

        float itemWidthRequirement = MyTools.isTablet(MyApplication.getInstance()) ? 250 : 130;
        float minimumThumbWidth = itemWidthRequirement * displayMetrics.density;

        int multiplier = 10;
        int noOfColumns = 0;
        float currentThumbWidth = 0f;
        // Tries 10 columns first and drops one per pass until a column is at least the minimum
        // width. Example: a phone 1080 px wide at density 3 has a 390 px minimum; 10 down to 3
        // columns give 108 to 360 px each, so the loop stops at 2 columns of 540 px.
        while (currentThumbWidth < minimumThumbWidth) {
            noOfColumns = multiplier--;
            currentThumbWidth = screenWidth / noOfColumns;
        }

        numberOfColumns = noOfColumns;

        int dps = 5; // dps for padding
        int paddedWidth = (int)(dps * displayMetrics.density);
        // Continuing that example, 5 dp of padding is 15 px, so thumbsWidth = 540 - 15 = 525 px.
        thumbsWidth = (int)(screenWidth / numberOfColumns) - paddedWidth;
    }

}
