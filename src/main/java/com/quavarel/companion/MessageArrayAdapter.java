/*
 * Shows a list of MessageName entries as rows of the messages_list layout. When getView gets no
 * convertView, it inflates a row, finds its three text views and its thumbnail once, and keeps
 * them in a MessageHolder stored as the row's tag. It then fills them from the entry at the
 * requested position, for new and recycled rows alike. Count, item and id are all read from the
 * same list that was passed to ArrayAdapter.
 */
package com.quavarel.companion;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("ResourceType")
public class MessageArrayAdapter extends ArrayAdapter<MessageName> {
	private List<MessageName> messageList;
	private Context context;
	
	public MessageArrayAdapter(List<MessageName> objects,Context context){
	    super(context, R.layout.messages_list, objects);
	    this.messageList=objects;
	    this.context=context;
	}
	 
	public int getCount() {
	    return messageList.size();
	}
	 
	public MessageName getItem(int position) {
	    return messageList.get(position);
	}
	 
	public long getItemId(int position) {
	    // MessageName does not override hashCode, so the id is based on object identity: two
	    // entries with equal text still get different ids, and the id stays stable for as long as
	    // the list holds the same object.
	    return messageList.get(position).hashCode();
	}	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    View v = convertView;
	    // This empty holder is used only for a newly inflated row; for a recycled row it is
	    // replaced by the holder stored in the row's tag.
	    MessageHolder holder = new MessageHolder();
	 
	    if(convertView == null){
	        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 
	        v = vi.inflate(R.layout.messages_list, null);
	 
	        TextView messagesSenderV  = (TextView) v.findViewById(R.id.textViewSender);
	        TextView messagesDateTimeV = (TextView) v.findViewById(R.id.textViewDateTime);
	        TextView messagesPreviewV= (TextView) v.findViewById(R.id.textViewMessagePreview);
	        ImageView messagesThumbV = (ImageView) v.findViewById(R.id.imageViewSenderThumb);
	        // The font is loaded from assets only when a new row is inflated, and it is applied
	        // only to the sender view; recycled rows keep the typeface they already have.
	        final Typeface robotoFont = Typeface.createFromAsset(getContext().getAssets(),"fonts/Roboto-Thin.ttf");
	        messagesSenderV.setTypeface(robotoFont);
	 
	        holder.messagesSenderView = messagesSenderV;
	        holder.messagesDateTimeView = messagesDateTimeV;
	        holder.messagesPreviewView = messagesPreviewV;
	        holder.messagesThumbView = messagesThumbV;
	 
	        v.setTag(holder);
	    }else{
	        holder = (MessageHolder)v.getTag();
	    }
	 
	    // Every view is set again on each call, so a recycled row never shows text left over from
	    // the position it showed before.
	    MessageName p = messageList.get(position);
	    holder.messagesSenderView.setText(p.getName());
	    

	
	    holder.messagesDateTimeView.setText(p.getTime());
	    holder.messagesPreviewView.setText(p.getMessagePrev());
	    // With no image the row shows the layout's grey circle, not a recycled row's bitmap.
	    if(p.getImage() != null) {
	    	holder.messagesThumbView.setImageBitmap(p.getImage());
	    } else {
	    	holder.messagesThumbView.setImageResource(R.drawable.circlegray);
	    }
	    
	    
		return v;
	 
	}
	 
	 /**
	  * The holder has no logic; it only saves repeated findViewById lookups for a row.
	  */
	 private static class MessageHolder {
	    public TextView messagesSenderView;
	    public TextView messagesDateTimeView;
	    public TextView messagesPreviewView;
	    public ImageView messagesThumbView;
	 }	
	
}
