/*
 * Shows a list of AdminStationName items, filling each row with the station's name and serial
 * number. Rows are reused: a new row is inflated and its text views are cached in a StationHolder
 * tag, and a reused row reads them back from that tag.
 */
package com.quavarel.companion.admin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavarel.companion.R;

import java.util.List;

/*****************************************************
 *
 * class to show all stations
 *****************************************************/


public class AdminStationArrayAdapter extends ArrayAdapter<AdminStationName> {
    /**
     * The same list passed in by the caller; getCount, getItem and clearList all read or change it
     * directly.
     */
    private List<AdminStationName> adStationList;
    private Context context;


    // ****** Pass in the context and list of classes ******//
    public AdminStationArrayAdapter(List<AdminStationName> adStationList, Context ctx) {
        super(ctx, R.layout.admin_tracker_list, adStationList);
        this.adStationList = adStationList;
        this.context = ctx;
    }

    @Override
    public int getCount()
    {
        return this.adStationList.size();
    }

    // ****** clears the list of records *******//
    public void clearList()
    {
        adStationList.clear();
    }
    @Override
    public AdminStationName getItem(int position)
    {
        return adStationList.get(position);
    }
    @Override
    public long getItemId(int position)
    {
        // The id comes from the item's hashCode, so two items with the same hash get the same id.
        return adStationList.get(position).hashCode();
    }
    // ***** holder pattern ******//
    private static class StationHolder
    {
        public TextView tvName;
        public TextView tvStatus;
        public TextView tvSn;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // This holder is only kept for a newly inflated row; a reused row replaces it with the one
        // stored in its tag.
        AdminStationArrayAdapter.StationHolder holder = new AdminStationArrayAdapter.StationHolder();

        // The text views are looked up once per inflated row and stored in the tag, so reused rows
        // skip findViewById.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // ***** new view is created with custom textview *****//
            view = inflater.inflate(R.layout.admin_station_list, null);

            // ***** find the fields on the custom textview *******//
            TextView tvLocationV = (TextView)view.findViewById(R.id.textViewLocation);
            TextView tvStatV = (TextView)view.findViewById(R.id.textViewStat);
            TextView tvSnV = (TextView) view.findViewById(R.id.textViewSerNum);


            holder.tvName = tvLocationV;
            holder.tvSn = tvSnV;
            holder.tvStatus = tvStatV;
            view.setTag(holder);

        }
        else
        {
            holder = (AdminStationArrayAdapter.StationHolder)view.getTag();
        }

        // ****** from list of stations
        AdminStationName station = adStationList.get(position);

        // ***** set the name and serial number of the station
        holder.tvName.setText((adStationList.get(position).getName()));
        // The serial number from getSn is shown as the row's text.
        holder.tvSn.setText((adStationList.get(position).getSn()));

        return view;
    }

}
