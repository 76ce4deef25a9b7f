package com.quavarel.companion.admin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavarel.companion.R;

import java.util.List;

/**
 * Adapter over a caller-owned list of gateways; the same list object is held here and by the base
 * class, so changes to it show after notifyDataSetChanged.
 */
public class AdminGatewayArrayAdapter extends ArrayAdapter<AdminGatewayName> {
    private List<AdminGatewayName> adGwList;
    private Context context;

    // ****** Pass in the context and list of classes ******//
    public AdminGatewayArrayAdapter(List<AdminGatewayName> adGwList, Context ctx) {
        super(ctx, R.layout.admin_gateway_list, adGwList);
        this.adGwList = adGwList;
        this.context = ctx;
    }

    @Override
    public int getCount()
    {
        return this.adGwList.size();
    }

    // ****** clears the list of records *******//
    public void clearList()
    {
        adGwList.clear();
    }
    @Override
    public AdminGatewayName getItem(int position)
    {
        return adGwList.get(position);
    }
    @Override
    public long getItemId(int position)
    {
        // Item ids come from hashCode, so two equal gateways give the same id.
        return adGwList.get(position).hashCode();
    }
    // ***** holder pattern ******//
    private static class GatewayHolder
    {
        public TextView tvName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // A fresh holder is made each call but is replaced by the stored one when a view is
        // recycled.
        GatewayHolder holder = new GatewayHolder();

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // ***** new view is created with custom textview *****//
            view = inflater.inflate(R.layout.admin_gateway_list, null);

            // ***** find the fields on the custom textview *******//
            TextView tvNameV = (TextView)view.findViewById(R.id.textViewGwName);
            holder.tvName = tvNameV;
            // The holder is stored on the view so a recycled view skips findViewById.
            view.setTag(holder);

        }
        else
        {
            holder = (GatewayHolder)view.getTag();
        }

        // ****** from list of gateways
        AdminGatewayName gateway = adGwList.get(position);

        // ***** whether the gateway is active and whether it is on
        String status = ((gateway.getActive()) ? "Active " : "Inactive ") + ((gateway.getOn()) ? "On " : "Off ");
        // ***** set the name and status of the gateway
        holder.tvName.setText((adGwList.get(position).getName() + ", " + status));

        // Row text is name, a comma, then status, e.g. "North, Active On " with a trailing space.
        return view;
    }
}
