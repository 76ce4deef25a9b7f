/*
 * Binds a list of AdminTrackerName entries to rows of the admin_tracker_list layout. The adapter
 * keeps the very list it was given and answers count, item and row lookups from it, so changes
 * made through clearList or by a caller show up once the view is told the data changed. getView
 * inflates a row only when no recycled view is supplied, keeps the row's text views in a
 * TagHolder, then writes the entry's fields and subscription labels into them.
 */
package com.quavarel.companion.admin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavarel.companion.ParseUtils;
import com.quavarel.companion.R;

import java.util.List;

public class AdminTrackerArrayAdapter extends ArrayAdapter<AdminTrackerName> {

    private Context context;
    private List<AdminTrackerName> adTrkList;

    public AdminTrackerArrayAdapter(List<AdminTrackerName> ptrkList, Context ctx) {
        super(ctx, R.layout.admin_tracker_list, ptrkList);
        this.adTrkList = ptrkList;
        this.context = ctx;
    }

    @Override
    public int getCount() {
        return adTrkList.size();
    }

    /**
     * Empties the shared list in place but sends no notification, so the caller has to call
     * notifyDataSetChanged before the rows disappear.
     */
    public void clearList(){
        adTrkList.clear();
    }

    @Override
    public AdminTrackerName getItem(int position) {
        return adTrkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the entry's hashCode, and AdminTrackerName does not override hashCode, so ids
        // follow object identity: two entries with equal fields still get different ids.
        return adTrkList.get(position).hashCode();
    }

    /**
     * This method will DYNAMICALLY CHANGE the view and return an updated view when it is called
     * @param position the current position of the listitem you are trying to view
     * @param convertView the view being converted into the next view
     * @param parent the Layout in which all the list items are being placed into
     * @return the populated row view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TagHolder holder = new TagHolder();

        // A null convertView means there is no row to reuse, so the layout is inflated and its
        // views are looked up once and stored on the view's tag; a reused row gets its holder back
        // from that tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.admin_tracker_list, null);

            TextView tvNameV = (TextView) v.findViewById(R.id.textViewName);
            TextView tvCidV = (TextView) v.findViewById(R.id.textViewCid);
            TextView tvTimeV = (TextView) v.findViewById(R.id.textViewTime);
            TextView tvSnV  = (TextView) v.findViewById(R.id.textViewSn);
            TextView tvStatusV = (TextView) v.findViewById(R.id.textViewStatus);
            TextView tvSubsV = (TextView) v.findViewById(R.id.textViewSubs);
            TextView tvShowingV = (TextView) v.findViewById(R.id.textViewShowing);

            holder.tvSubs = tvSubsV;
            holder.tvName = tvNameV;
            holder.tvCid = tvCidV;
            holder.tvSn = tvSnV;
            holder.tvTime = tvTimeV;
            holder.tvStatus = tvStatusV;
            holder.tvShowing = tvShowingV;

            v.setTag(holder);

        } else {
            holder = (TagHolder) v.getTag();
        }
        AdminTrackerName p = adTrkList.get(position);
        holder.tvName.setText(p.getName());
        holder.tvTime.setText(p.getLastUpdate());
        holder.tvSn.setText(p.getSn());
        holder.tvCid.setText(p.getCid());
        if (p.getShow()){
            holder.tvShowing.setText("Visible");
        }
        else{
            holder.tvShowing.setText(" NOT Visible");
        }

        int subsCode = p.getSubCode();

        // The text starts with the header line and gains one line per subscribed feature. For
        // example, if only the first and third checks are true, the result is "Active
        // Subscriptions:\nLocation\nMotion\n"; if none is true, only the header shows.
        StringBuilder builder = new StringBuilder();
        builder.append("Active Subscriptions:\n");

    // Each check passes the entry's sub code and a fixed identifier to ParseUtils.isSubscribed.
    // setText runs on both branches, so the label ends up showing the builder as it stands after
    // the last check.
    if (ParseUtils.isSubscribed(subsCode, "8L0MIOGXrE")) {
        builder.append("Location\n");
        holder.tvSubs.setText(builder.toString());
    }
    else{
        builder.append("");
        holder.tvSubs.setText(builder.toString());
    }
    if (ParseUtils.isSubscribed(subsCode, "TuepoxTiiN")) {
        builder.append("Temperature\n");
        holder.tvSubs.setText(builder.toString());
    }
        else{
            builder.append("");
            holder.tvSubs.setText(builder.toString());
        }
    if (ParseUtils.isSubscribed(subsCode, "I5Aj1rpuDu")) {
        builder.append("Motion\n");
        holder.tvSubs.setText(builder.toString());
    }
        else{
            builder.append("");
            holder.tvSubs.setText(builder.toString());
        }

        return v;
    }

    private static class TagHolder {
        public TextView tvCid;
        public TextView tvSubs;
        public TextView tvStatus;
        public TextView tvName;
        public TextView tvTime;
        public TextView tvSn;
        public TextView tvShowing;

    }

}
