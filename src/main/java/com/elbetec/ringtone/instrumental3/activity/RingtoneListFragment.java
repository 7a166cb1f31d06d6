/*
 * Shows the ringtone list in a RecyclerView filled by RingtoneRecyclerViewAdapter and keeps one
 * inflated root view across view re-creations. onDestroyView detaches that root so onCreateView
 * can hand it back. onResume refreshes the rows, and onPause saves favorites through the shared
 * RingtonesManager.
 */
package com.elbetec.ringtone.instrumental3.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.adapter.RingtoneRecyclerViewAdapter;
import com.elbetec.ringtone.instrumental3.model.RingtonesManager;

public class RingtoneListFragment extends Fragment {
    private View rootView = null;
    private RingtoneRecyclerViewAdapter mAdapter;
    public boolean isFavoriteFragment = false;
    private RecyclerView mRecyclerView;

    public RingtoneListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cached root is returned as is. It is rebuilt, with a new recycler setup and adapter,
        // only when it was never built or the adapter holds no items.
        if (rootView == null || (mAdapter != null && mAdapter.getItemCount() <= 0)) {
            rootView = inflater.inflate(R.layout.fragment_ringtone_list, container, false);
        } else {
            return rootView;
        }

        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RingtoneRecyclerViewAdapter(RingtoneListFragment.this);
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        RingtonesManager.getSharedInstance().saveAllFavorites();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                // A View can have only one parent, so the cached root must be detached here before
                // the next onCreateView returns it.
                parentViewGroup.removeAllViews();
            }
        }
    }

    /**
     * Runs only if an adapter already exists; any exception the adapter throws is printed and
     * swallowed.
     */
    public void returnSelectedRingtoneAfterPermissionsGranted() {
        try {
            if (mAdapter != null)
                mAdapter.returnSelectedRingtoneAndFinish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
