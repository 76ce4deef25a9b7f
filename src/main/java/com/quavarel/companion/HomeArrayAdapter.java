/*
 * Binds a list of HomeName entries to rows inflated from list_home, caching each row's views in a
 * HomeHolder kept as the view tag so recycled rows skip findViewById. getView fills the title,
 * description and time text, then picks the row background and icon from substrings of the entry's
 * type string. The adapter keeps the same list object it was given, and getCount, getItem and
 * clearList work on that list directly, so changes made to it elsewhere appear once
 * notifyDataSetChanged is called.
 */
package com.quavarel.companion;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class HomeArrayAdapter extends ArrayAdapter<HomeName> {

    private static class HomeHolder {
        public ImageView ivIconView;
        public TextView listTitleView;
        public TextView listDescView;
        public TextView listTimeView;
        public RelativeLayout rrHomeView;
    }
    private List<HomeName> homeList;
    private Context context;

    public HomeArrayAdapter(List<HomeName> homeList, Context ctx) throws NullPointerException  {
        super(ctx, R.layout.list_home, homeList);
        this.homeList = homeList;
        context = ctx;
    }

    public int getCount() {
        return homeList.size();
    }

    public HomeName getItem(int position) {
        return homeList.get(position);
    }

    public long getItemId(int position) {
    	// The id comes from the item's hashCode, not its position, widened from int to long.
    	return homeList.get(position).hashCode();
    }

    /**
     * Empties the shared list in place; notifyDataSetChanged must follow for the ListView to
     * redraw.
     */
    public void clearList() {
        homeList.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
        // A fresh holder is built on every call but is replaced by the tagged one when a recycled
        // view is supplied.
        HomeHolder holder = new HomeHolder();
    	
    	//re-use views from ListView if possible
    	if (convertView == null)
    	{
    		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// Inflated with a null parent, so the root layout parameters from the XML are not
    		// resolved against the ListView.
    		v = vi.inflate(R.layout.list_home, null);

    		TextView listTitleV = (TextView) v.findViewById(R.id.textViewListTitle);
            TextView listDescV = (TextView) v.findViewById(R.id.textViewListDesc);
            TextView listTimeV = (TextView) v.findViewById(R.id.textViewListTime);
            RelativeLayout rrHomeV = (RelativeLayout) v.findViewById(R.id.relativeLayoutHomeBg);
            ImageView ivIconV = (ImageView) v.findViewById(R.id.imageViewHomeIcon);

            holder.listTitleView = listTitleV;
            holder.listDescView = listDescV;
            holder.listTimeView = listTimeV;
            holder.ivIconView = ivIconV;
            holder.rrHomeView = rrHomeV;

    		// The tag lets the else branch recover these same views when this row is recycled.
    		v.setTag(holder);
    	}
        else
            holder = (HomeHolder) v.getTag();
    	
    	HomeName p = homeList.get(position);
        holder.listTitleView.setText(p.getTitle());
        holder.listDescView.setText(p.getDesc());
        holder.listTimeView.setText(p.getTime());

        // The checks below are independent ifs, not else-ifs, so a type matching several keywords
        // ends with the style of the last match.
        String type = p.getType();

        // A leading b followed by anything but r sends the remainder to ParseUtils.getInd as
        // colorStr, e.g. "bgreen" gives "green"; types starting with br, such as broadcast, skip
        // this branch and fall through to the broadcast check.
        if (type.startsWith("b") && !type.startsWith("br")) {
            String colorStr = type.substring(1);
            holder.rrHomeView.setBackgroundColor(Color.parseColor("#ff333333"));
            holder.ivIconView.setImageResource(ParseUtils.getInd(colorStr));
        }
        // Resolved anywhere in the type selects #ff4caf50, otherwise #ffffeb3b, e.g.
        // "temperatureResolved" gives #ff4caf50 with the tempwarn icon; the humidity, battery and
        // drop checks repeat this pattern with their own icons.
        if (type.contains("temperature")) {
            if(type.contains("Resolved")) {
                holder.rrHomeView.setBackgroundColor(Color.parseColor("#ff4caf50"));
            } else {
                holder.rrHomeView.setBackgroundColor(Color.parseColor("#ffffeb3b"));
            }
            holder.ivIconView.setImageResource(R.drawable.tempwarn);
        }
        if (type.contains("humidity")) {
            if(type.contains("Resolved")) {
                holder.rrHomeView.setBackgroundColor(Color.parseColor("#ff4caf50"));
            } else {
                holder.rrHomeView.setBackgroundColor(Color.parseColor("#ffffeb3b"));
            }
            holder.ivIconView.setImageResource(R.drawable.humiwarn);
        }
        if (type.contains("battery")) {
            if(type.contains("Resolved")) {
                holder.rrHomeView.setBackgroundColor(Color.parseColor("#ff4caf50"));
            } else {
                holder.rrHomeView.setBackgroundColor(Color.parseColor("#ffffeb3b"));
            }
            holder.ivIconView.setImageResource(R.drawable.battwarn);
        }
        if (type.contains("drop")) {
            if(type.contains("Resolved")) {
                holder.rrHomeView.setBackgroundColor(Color.parseColor("#ff4caf50"));
            } else {
                holder.rrHomeView.setBackgroundColor(Color.parseColor("#ffffeb3b"));
            }
            holder.ivIconView.setImageResource(R.drawable.motwarn);
        }
        // note, message and broadcast are checked last, so each overrides any earlier alert style
        // when a type holds more than one keyword, e.g. a type containing both battery and note
        // shows #ff2196F3 with noteicon.
        if (type.contains("note")) {
            holder.rrHomeView.setBackgroundColor(Color.parseColor("#ff2196F3"));
            holder.ivIconView.setImageResource(R.drawable.noteicon);
        }
        if (type.contains("message")) {
            holder.rrHomeView.setBackgroundColor(Color.parseColor("#ff009c86"));
            holder.ivIconView.setImageResource(R.drawable.msg);
        }
        if (type.contains("broadcast")) {
            holder.rrHomeView.setBackgroundColor(Color.parseColor("#ffff9800"));
            holder.ivIconView.setImageResource(R.drawable.bcast);
        }

    	return v;
    }

}
