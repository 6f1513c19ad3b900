/*
 * Feeds a RecyclerView one row per AccessPoint, copying the given array into its own list, which
 * addItem, removeAt and addItems later change while notifying the view. onCreateViewHolder picks
 * the vector or non-vector row layout by API level and sets the shared useVectors flag, which
 * onBindViewHolder then reads to pick matching signal icons. Binding fills the title, BSSID,
 * strength and band texts. It also wires each row's checkbox to MainActivity's preferred-list
 * calls, keyed by that row's BSSID, so toggling a row changes the saved preferred set rather than
 * the AccessPoint itself.
 */
package com.galvario.autowifiswitcher;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RouterListAdapter extends RecyclerView.Adapter<RouterListAdapter.ViewHolder> {

    private int lastPosition;
    /**
     * The list is the adapter's own, filled from arrays, so later changes to a caller's array
     * don't show here, though the AccessPoint objects themselves are shared.
     */
    private List<AccessPoint> mItems;
    private Activity mActivity;

    //Set to false below Android API 21, where the non-vector drawables are used
    public boolean useVectors = true;

    /**
     * Copies the elements in array order; an empty array gives zero rows, and a null array throws
     * in the loop.
     */
    public RouterListAdapter(AccessPoint[] scanResults, Activity activity) {
        mItems = new ArrayList<AccessPoint>();
        for (AccessPoint accessPoint : scanResults) {
            mItems.add(accessPoint);
        }
        mActivity = activity;
    }

    @Override
    public RouterListAdapter.ViewHolder  onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if(Build.VERSION.SDK_INT < 21)
        {
            // Once cleared, useVectors stays false for this adapter; setting it here means it is
            // decided before any row is bound.
            useVectors = false;
        }

        // Both layouts are inflated without attaching to parent, since RecyclerView attaches rows
        // itself.
        if(useVectors)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);

            return new ViewHolder(v);
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_nv, parent, false);

            return new ViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RouterListAdapter.ViewHolder holder, final int position) {
        // Names over 15 characters become their first 13 plus "...", e.g. a 20-character SSID
        // shows 13 characters and the ellipsis; "notruncate" turns this off. An empty SSID reads
        // as "NO_SSID", 7 characters, so it is never cut.
        if(mItems.get(position).getSSID().length() > 15 && !MainActivity.getPreferenceBoolean("notruncate"))
        {
            ((TextView) holder.mView.findViewById(R.id.item_title)).setText(mItems.get(position).getSSID().substring(0, 13) + "...");
        }
        else
        {
            ((TextView) holder.mView.findViewById(R.id.item_title)).setText(mItems.get(position).getSSID());
        }
        ((TextView) holder.mView.findViewById(R.id.item_bssid)).setText("BSSID: " + mItems.get(position).getBSSID());
        ((TextView) holder.mView.findViewById(R.id.item_strength)).setText("Signal Strength: " + mItems.get(position).getStrength() + "db");
        ((TextView) holder.mView.findViewById(R.id.item_band)).setText(mItems.get(position).getBand());

        // Ratings 0-4 pick the matching icon; any other value leaves the image untouched, so a
        // recycled row keeps whatever icon it last showed.
        if(useVectors) {
            switch (mItems.get(position).getStrengthRating()) {
                case 0:
                    ((ImageView) holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal0);
                    break;
                case 1:
                    ((ImageView) holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal1);
                    break;
                case 2:
                    ((ImageView) holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal2);
                    break;
                case 3:
                    ((ImageView) holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal3);
                    break;
                case 4:
                    ((ImageView) holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal4);
                    break;
            }
        }
        else
        {
            // Same 0-4 mapping as above, using the non-vector drawables for API levels below 21.
            switch(mItems.get(position).getStrengthRating())
            {
                case 0: ((ImageView)holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal0_nv);
                    break;
                case 1: ((ImageView)holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal1_nv);
                    break;
                case 2: ((ImageView)holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal2_nv);
                    break;
                case 3: ((ImageView)holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal3_nv);
                    break;
                case 4: ((ImageView)holder.mView.findViewById(R.id.signal_image)).setImageResource(R.drawable.signal4_nv);
                    break;
            }
        }

        //Saves the BSSID for use in checked changed listener
        final String bssid = mItems.get(position).getBSSID();
        ((CheckBox)holder.mView.findViewById(R.id.item_checkBox)).setOnCheckedChangeListener(null);
        ((CheckBox)holder.mView.findViewById(R.id.item_checkBox)).setChecked(mItems.get(position).isPreferred());
        ((CheckBox)holder.mView.findViewById(R.id.item_checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs only on later user toggles, because the listener was detached while
                // setChecked restored the saved state; ticking passes this row's BSSID to
                // addPreferred, unticking to removePreferred.
                if(isChecked)
                {
                    MainActivity.addPreferred(bssid);
                }
                else
                {
                    MainActivity.removePreferred(bssid);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Keeps only the row's root view; onBindViewHolder looks each child up with findViewById on
     * every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public ViewHolder(View v) {
            super(v);
            mView = v;
        }
    }

    /**
     * Appends at the end and announces the single new index, size minus one, e.g. a fourth item is
     * inserted at index 3.
     */
    public void addItem(AccessPoint a)
    {
        mItems.add(a);
        notifyItemInserted(mItems.size()-1);
    }

    /**
     * An index outside the list throws from List.remove before any notify; otherwise the rows from
     * position onward are marked changed so they rebind at their new indexes.
     */
    public void removeAt(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mItems.size());
    }

    /**
     * Replaces the whole list with a fresh copy rather than appending, then does a full refresh
     * because any row may differ.
     */
    public void addItems(AccessPoint[] scanResults)
    {
        mItems = new ArrayList<AccessPoint>();
        for (AccessPoint accessPoint : scanResults) {
            mItems.add(accessPoint);
        }
        notifyDataSetChanged();
    }
}
