/*
 * Adapts a list of AlertName records to rows of the alert_list layout. Each row shows the time, a
 * description, an optional note and an optional acknowledgement. Count, items and ids are read
 * straight from the list passed in, so changes to that list appear once the adapter is notified.
 * Rows are recycled: an AlertHolder stored in each view's tag keeps its four text views.
 */
package com.quavarel.companion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AlertArrayAdapter extends ArrayAdapter<AlertName> {

    private Context context;
    /**
     * The same list object given to the superclass, kept here for direct indexing.
     */
    private List<AlertName> alertList;

    // constructor
    public AlertArrayAdapter(List<AlertName> alertList, Context context){

        super(context, R.layout.alert_list,alertList);

        // copy over the values
        this.alertList = alertList;
        this.context = context;
    }

    // get the number of alerts in the collection
    @Override
    public int getCount(){
        return alertList.size();
    }

    // get the alert by position
    @Override
    public AlertName getItem(int position){
        return alertList.get(position);
    }
    // get the item id by position
    @Override
    public long getItemId(int position){
        // Ids come from AlertName.hashCode, which AlertName does not override, so they follow
        // object identity and can differ between records that hold the same values.
        return alertList.get(position).hashCode();
    }

    // holds the text views of a row
    private static class AlertHolder {
        public TextView alertDateTimeView;
        public TextView alertTextView;
        public TextView alertNote;
        public TextView alertAck;
    }

    // here is the row
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // This new holder is replaced by the tagged one when the row is recycled.
        AlertHolder holder = new AlertHolder();

        // check to see if the view isn't already there
        if (convertView == null) {

            // load up the proper layout and assign the text views to our holder
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.alert_list, null);
            TextView alertDateTimeV = (TextView) v.findViewById(R.id.textViewAlertTime);
            TextView alertTextV = (TextView) v.findViewById(R.id.textViewAlertText);
            TextView alertNoteV = (TextView) v.findViewById(R.id.textViewNote);
            TextView alertAckV = (TextView) v.findViewById(R.id.textViewAck);

            holder.alertDateTimeView = alertDateTimeV;
            holder.alertTextView = alertTextV;
            holder.alertNote = alertNoteV;
            holder.alertAck = alertAckV;

            // add the tag
            v.setTag(holder);
        }
        else
            holder = (AlertHolder)v.getTag();

        // set up the view using our alert details
        AlertName p = alertList.get(position);


        holder.alertDateTimeView.setText(p.getTime());
        holder.alertTextView.setText("Description: " + p.getAlertValue());

        // Visibility is set on every call because a recycled row may still show the previous
        // alert's note or acknowledgement.
        holder.alertNote.setVisibility(View.GONE);
        if(p.getAlertNote() != null) {
            holder.alertNote.setVisibility(View.VISIBLE);
            holder.alertNote.setText("Note: " + p.getAlertNote());
        } else
            holder.alertNote.setVisibility(View.GONE);

        holder.alertAck.setVisibility(View.GONE);
        // A null name means nobody acknowledged the alert, so the line is hidden.
        if(p.getName() != null) {
            holder.alertAck.setVisibility(View.VISIBLE);
            holder.alertAck.setText("Acknowledged by " + p.getName());
        } else
            holder.alertAck.setVisibility(View.GONE);

        return v;
    }

}
