/*
 * Fills a grid with share targets, each cell showing the target's label in the label typeface and
 * its icon. Cells are reused through a holder kept as the view tag. getCount treats a null list as
 * empty, and item ids are simply the positions.
 */
package com.meltario.freeway.android.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.ui.fragments.FriendInviteShareFragment;

import java.util.ArrayList;

/**
 * Adapter for the share options shown in a GridView.
 */
public class ShareOptionsAdapter extends BaseAdapter {
    
    private ArrayList<FriendInviteShareFragment.ShareTarget> shareOptions = new ArrayList<FriendInviteShareFragment.ShareTarget>();
    private Activity activity;

    public ShareOptionsAdapter (ArrayList<FriendInviteShareFragment.ShareTarget> shareOptions_, Activity activity_) {
        shareOptions = shareOptions_;
        activity = activity_;
    }

    @Override
    public int getCount () {
        return (shareOptions != null) ? shareOptions.size() : 0;
    }

    @Override
    public Object getItem (int position) {
        return shareOptions.get(position);
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // A new holder is made on every call, but a reused cell replaces it with the holder from
        // its tag.
        ShareViewHolder holder = new ShareViewHolder();
        FriendInviteShareFragment.ShareTarget shareTarget = shareOptions.get(position);
        
        if (convertView == null) {
            // Inflating with a null parent means the grid supplies the cell's layout params.
            convertView = activity.getLayoutInflater().inflate(R.layout.share_options_gridview_item_layout, null);
            holder.appNameView = (TextView)convertView.findViewById(R.id.inflated_app_name);
            holder.appIconView = (ImageView)convertView.findViewById(R.id.inflated_app_icon);
            // The typeface is set only on inflation because a reused cell keeps it.
            holder.appNameView.setTypeface(FontProvider.labelTypeface);
            convertView.setTag(holder);
        } else {
            holder = (ShareViewHolder)convertView.getTag();
        }
        
        holder.appNameView.setText(shareTarget.getLabel());
        // Clearing the icon when a target has none stops a reused cell from showing the previous
        // target's icon.
        if (shareTarget.getIcon() != null)
            holder.appIconView.setImageDrawable (shareTarget.getIcon());
        else
            holder.appIconView.setImageDrawable(null);
        
        return convertView;
    }
    
    public class ShareViewHolder {
        TextView appNameView;
        ImageView appIconView;
    }

}
