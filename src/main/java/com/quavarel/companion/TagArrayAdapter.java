/*
 * Shows a list of TagName rows and, for each row, fetches and renders a short text summary of that
 * tag's latest readings. getView binds a recycled row, sets its labels and icons from the tag's
 * type, and calls getGlance, which runs YourAsyncTask. Its onPostExecute starts up to five Parse
 * queries or REST calls, and each one marks one of five done flags and adds its results to a
 * shared list. Whichever callback finds all five flags set starts FetchTask, which turns that list
 * into text in the background and passes it back through the listeners to the row. The text is
 * stored on the TagName through setData and shown only while the row still displays that tag.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.quavarel.companion.resources.GetAccountInterface;
import com.quavarel.companion.resources.GetLocationInterface;
import com.quavarel.companion.resources.MCGetAccountInfo;
import com.quavarel.companion.resources.MCGetLocation;
import com.quavarel.companion.resources.pojo.Account;
import com.quavarel.companion.resources.pojo.LocationResult;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * List adapter whose rows each start their own background fetch when bound. The TagName list
 * passed in is used directly as the backing list, both here and by ArrayAdapter through super, so
 * changes to it show up in getCount and getItem.
 */
public class TagArrayAdapter extends ArrayAdapter<TagName> {

    /**
     * The same list reference the caller passed to the constructor and that ArrayAdapter holds, so
     * clearList and outside edits act on one shared list.
     */
    private List<TagName> tagList;
    private Context context;
    /**
     * accountId stays -1 until the first location lookup fetches an account for the stored domain
     * id. From then on every row's lookup reuses it and skips the account call.
     */
    private int pos, accountId = -1;
    /**
     * Passed to ParseUtils.toTempString when FetchTask formats temperature values.
     */
    private Activity activity;
    private TagHolder fHolder;

    /**
     * Keeps the list by reference rather than copying it. ctx inflates rows and starts
     * TagDetailsActivity, and par is used only for temperature formatting.
     */
    public TagArrayAdapter(List<TagName> roomList, Context ctx, Activity par) {
        super(ctx, R.layout.tag_items, roomList);
        tagList =  roomList;
        context = ctx;
        activity = par;
    }

    @Override
    public int getCount() {
        return tagList.size();
    }

    @Override
    public TagName getItem(int position) {
        return tagList.get(position);
    }

    @Override
    public long getItemId(int pos) {
        // Derives the row id from TagName.hashCode, so the id is only as stable as that method
        // makes it.
        return tagList.get(pos).hashCode();
    }

    /**
     * Empties the caller's own list, since tagList is that same object. It does not call
     * notifyDataSetChanged, so the caller must do that to refresh the view.
     */
    public void clearList() {
        tagList.clear();
    }

    /**
     * Caches a row's child views so a recycled row needs no repeated findViewById calls. One
     * holder is stored as the tag of each inflated row view.
     */
    private static class TagHolder {
        public RelativeLayout rlView;
        public TextView tagNameView;
        public TextView tagAddressView;
        public TextView tagCIDView;
        public TextView tagTypeView;
        public TextView lastUpdateView;
        public ImageButton bDataGlance;
        public ImageView ivSubPhoto;
        public ImageView ivSubAccel;
        public ImageView ivSubTemp;
        public ImageView ivSubRssi;
        public RelativeLayout listBorder;
        public LinearLayout tagInfo;
        public GridLayout alertsMessages;
        public ParseImageView imageViewIcon;
    }

    /**
     * Binds one row: it reuses or inflates the view, fills in the text fields, sets the
     * subscription icons and the type label, attaches the click listeners, and starts a fresh
     * glance fetch for the tag at this position.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        pos = position;

        // This new holder is used only when a row is inflated. A recycled row replaces it with the
        // holder saved in its tag.
        TagHolder holder = new TagHolder();
        if ( convertView == null ) {
            LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Inflated with a null parent, so no layout params from the list are applied at
            // inflation time.
            v = inflater.inflate(R.layout.tag_items, null);

            final ImageView ivSubPhotoV = (ImageView) v.findViewById(R.id.imageViewSubPhoto);
            final ImageView ivSubAccelV = (ImageView) v.findViewById(R.id.imageViewSubAccel);
            final ImageView ivSubTempV = (ImageView) v.findViewById(R.id.imageViewSubTemp);
            final ImageView ivSubRssiV = (ImageView) v.findViewById(R.id.imageViewSubRssi);
            final TextView tagNameV = (TextView) v.findViewById(R.id.textViewTagName);
            final TextView tagAddressV = (TextView) v.findViewById(R.id.textViewGroup);
            final TextView tagCidV = (TextView) v.findViewById(R.id.textViewTagCID);
            final TextView tagTypeV = (TextView) v.findViewById(R.id.textViewTagType);
            final TextView lastUpdate = (TextView) v.findViewById(R.id.textViewLastUpdate);
            final ParseImageView ivIcon = (ParseImageView) v.findViewById(R.id.imageViewIcon);
            final ImageButton bDataGlanceV = (ImageButton) v.findViewById(R.id.buttonDataGlance);
            // The typeface is loaded from assets only when a new row is inflated. Recycled rows
            // keep the font already set on their name view.
            final Typeface robotoFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Thin.ttf");
            final RelativeLayout listBorderV = (RelativeLayout) v.findViewById(R.id.listBorder);
            final LinearLayout tagInfoV = (LinearLayout) v.findViewById(R.id.linearLayoutTagInfo);
            final GridLayout gridAM = (GridLayout) v.findViewById(R.id.gridLayoutAlertMessages);

            tagNameV.setTypeface(robotoFont);
            holder.bDataGlance = bDataGlanceV;
            holder.ivSubPhoto = ivSubPhotoV;
            holder.ivSubAccel = ivSubAccelV;
            holder.ivSubTemp = ivSubTempV;
            holder.ivSubRssi = ivSubRssiV;
            holder.tagNameView = tagNameV;
            holder.tagAddressView = tagAddressV;
            holder.lastUpdateView = lastUpdate;
            holder.tagCIDView = tagCidV;
            holder.tagTypeView = tagTypeV;
            holder.listBorder = listBorderV;
            holder.tagInfo = tagInfoV;
            holder.alertsMessages = gridAM;
            holder.imageViewIcon = ivIcon;

            // Saving the holder as the view's tag is what lets the else branch below get it back
            // when the list hands this view in again as convertView.
            v.setTag(holder);
        }
        else {
            holder = (TagHolder) v.getTag();
        }
        fHolder = holder;

        // The TagName for this position. Every listener created below captures it, so each one
        // keeps acting on this tag even after the row is recycled.
        final TagName p = tagList.get(position);

        TextView tagNameV = holder.tagNameView;
        TextView tagAddressV = holder.tagAddressView;
        TextView tagCidV = holder.tagCIDView;
        TextView tagTypeV = holder.tagTypeView;
        TextView lastUpdateV = holder.lastUpdateView;

        tagNameV.setText(p.getName());
        // Only a placeholder: getGlance, called further down, replaces it with "Loading..." before
        // the method returns.
        tagAddressV.setText("Press refresh to glance at latest data");
        tagCidV.setText(p.getCid());
        lastUpdateV.setText(p.getLastUpdate());

        int sub = p.getSubCode();
        // All four icons are hidden first so a recycled row does not keep icons from its previous
        // tag. ivSubPhoto is not made visible again anywhere in this method.
        holder.ivSubRssi.setVisibility(View.GONE);
        holder.ivSubTemp.setVisibility(View.GONE);
        holder.ivSubAccel.setVisibility(View.GONE);
        holder.ivSubPhoto.setVisibility(View.GONE);
        // Each remaining icon is shown only when ParseUtils.isSubscribed reports that the tag's
        // subscription code includes the matching id.
        if(ParseUtils.isSubscribed(sub, "8L0MIOGXrE")) holder.ivSubRssi.setVisibility(View.VISIBLE);
        else holder.ivSubRssi.setVisibility(View.GONE);
        if(ParseUtils.isSubscribed(sub, "TuepoxTiiN")) holder.ivSubTemp.setVisibility(View.VISIBLE);
        else holder.ivSubTemp.setVisibility(View.GONE);
        if(ParseUtils.isSubscribed(sub, "I5Aj1rpuDu")) holder.ivSubAccel.setVisibility(View.VISIBLE);
        else holder.ivSubAccel.setVisibility(View.GONE);

        Log.d("type", p.getType());
        // These checks are separate ifs, not else-ifs, so when a type string contains more than
        // one keyword the last match sets the label and placeholder. When none matches, both keep
        // whatever this view showed before.
        if (p.getType().contains("tracker")) {
            holder.imageViewIcon.setPlaceholder(parent.getResources().getDrawable(R.drawable.trkr));
            holder.tagTypeView.setText("Tracker (Small)");
        }
        if (p.getType().contains("tempprobe")) {
            holder.imageViewIcon.setPlaceholder(parent.getResources().getDrawable(R.drawable.badge));
            holder.tagTypeView.setText("Temp Probe");
        }
        if (p.getType().contains("dualboard")) {
            holder.imageViewIcon.setPlaceholder(parent.getResources().getDrawable(R.drawable.trkr));
            holder.tagTypeView.setText("Tracker (Large)");
        }
        if (p.getType().contains("beacon")) {
            // For beacons, the id of the bUuid pointer picks the icon and label. Any id not
            // listed, or a null id, falls back to the plain "Beacon" label.
            String oid = p.getObject().getParseObject("bUuid").getObjectId();
            if (oid != null) {
                if (oid.contains("6t4esio1i4")) {
                    holder.imageViewIcon.setPlaceholder(parent.getResources().getDrawable(R.mipmap.ic_bt));
                    holder.tagTypeView.setText("Beacon");
                } else if (oid.contains("TJHJ70JL5H")) {
                    holder.imageViewIcon.setPlaceholder(parent.getResources().getDrawable(R.drawable.badge));
                    holder.tagTypeView.setText("Temp Probe Beacon");
                } else if (oid.contains("GzfOw37SPp")) {
                    holder.imageViewIcon.setPlaceholder(parent.getResources().getDrawable(R.drawable.pressure_sens));
                    holder.tagTypeView.setText("Pressure Sensor Beacon");
                } else {
                    holder.imageViewIcon.setPlaceholder(parent.getResources().getDrawable(R.mipmap.ic_bt));
                    holder.tagTypeView.setText("Beacon");
                }

            } else {
                holder.imageViewIcon.setPlaceholder(parent.getResources().getDrawable(R.mipmap.ic_bt));
                holder.tagTypeView.setText("Beacon");
            }

        }

        final TagHolder finalHolder = holder;
        // The icon loads from the tag's ParseFile in the background, with the placeholder set
        // above shown until it arrives. The completion callback does nothing with the data.
        holder.imageViewIcon.setParseFile(p.getBitmap());
        holder.imageViewIcon.loadInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {

            }
        });

        // The glance view names the tag it shows, so a late result for another tag is not shown.
        finalHolder.tagAddressView.setTag(p);
        // Cached glance text from an earlier fetch is put in the view, but getGlance below
        // overwrites it with "Loading..." right away and shows a new result when it arrives.
        if (p.getData() != null) {
            TextView serviceTV = finalHolder.tagAddressView;
            serviceTV.setText(p.getData());

            // When the text view loses focus, its current text is written back into whichever
            // TagName the view's tag names at that moment, so edits are kept on the data object.
            serviceTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) {
                        YourAsyncTask yourTask = new YourAsyncTask(null, null);
                        yourTask.cancel(true);
                        finalHolder.tagAddressView.setFocusable(true);
                        TagName element = (TagName) finalHolder.tagAddressView.getTag();
                        TextView custTv = (TextView) v;
                        element.setData(custTv.getText().toString());
                    }
                }
            });
        }
        // A fetch starts on every bind, so scrolling a row back into view queries again rather
        // than relying only on the cached text.
        getGlance(finalHolder, p, position);

        // The refresh button reruns the same fetch for this row's tag.
        holder.bDataGlance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getGlance(finalHolder, p, position);
            }
        });
        // Tapping the row opens TagDetailsActivity for this tag, passing its id, name, address,
        // control id and subscription code as extras under the keys below.
        holder.listBorder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                YourAsyncTask yourTask = new YourAsyncTask(null, null);
                yourTask.cancel(true);
                final String gName = p.getName();
                final String gAddress = p.getAddress();
                final String gId = p.getObjectId();
                final String gCid = p.getCid();
                final int gSubs = p.getSubCode();
                Intent intent = new Intent(context, TagDetailsActivity.class);
                intent.putExtra("EXTRAS_DEVICE_ID", gId);
                intent.putExtra("EXTRAS_DEVICE_NAME", gName);
                intent.putExtra("EXTRAS_DEVICE_ADDRESS", gAddress);
                intent.putExtra("EXTRAS_DEVICE_CONTROL_ID", gCid);
                intent.putExtra("EXTRAS_SUBCODE", gSubs);
                context.startActivity(intent);
            }
        });
        return v;
    }

    /**
     * Starts one glance fetch for a row. The listener stores the result on the TagName whatever
     * happens, but puts it on screen only if the row still shows that tag. position is not read
     * here.
     */
    private void getGlance(final TagHolder finalHolder, final TagName p, int position) {
        finalHolder.tagAddressView.setText("Loading...");
        YourTaskParams params = new YourTaskParams(finalHolder, p);
        YourAsyncTask task = new YourAsyncTask(params, new TaskListener() {
            @Override
            public void onFinished(String result) {
                // The result is stored even when the row has moved on to another tag, so the tag
                // keeps its latest text.
                p.setData(result);
                // Reference equality with the view's tag stops a late result from landing on a row
                // that has since been rebound to another tag.
                if (finalHolder.tagAddressView.getTag() == p)
                    finalHolder.tagAddressView.setText(result);

                TextView serviceTV = finalHolder.tagAddressView;
                // Installs the same write-back-on-blur listener that getView sets, now that the
                // field holds fetched text.
                serviceTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            YourAsyncTask yourTask = new YourAsyncTask(null, null);
                            yourTask.cancel(true);
                            finalHolder.tagAddressView.setFocusable(true);
                            TagName element = (TagName) finalHolder.tagAddressView.getTag();
                            TextView custTv = (TextView) v;
                            element.setData(custTv.getText().toString());
                        }
                    }
                });

            }
        });
        // No arguments are passed: YourAsyncTask takes its input from the YourTaskParams given to
        // its constructor.
        task.execute();
    }

    /**
     * Collects the latest records for one tag. doInBackground only copies the constructor input
     * into fields, and the queries are started from onPostExecute on the main thread. Their
     * callbacks fill a shared list that FetchTask turns into text.
     */
    private class YourAsyncTask extends AsyncTask<YourTaskParams, Void, ArrayList<ParseObject>> {

        private YourTaskParams taskParams;
        private final TaskListener taskListener;
        private List data;
        TagHolder tagHold;

        TagName tagName;
        /**
         * One flag per slot, A through E. Each slot is set either by its query callback or, when
         * the tag's type skips that slot, right away. The code that sees all five set starts
         * FetchTask.
         */
        boolean doneListA=false, doneListB=false, doneListC=false, doneListD=false, doneListE=false;

        public YourAsyncTask(YourTaskParams params, TaskListener listener) {
            this.taskParams = params;
            taskListener = listener;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected ArrayList<ParseObject> doInBackground(final YourTaskParams... params) {
            this.tagHold = taskParams.tagHold;
            tagName = taskParams.tagName;
            return null;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final ArrayList<ParseObject> result) {

            // Only tasks built with a listener do work here. Slots by type: A queries when the
            // type lacks "tempprobe", B when it contains "tempprobe", C when it contains
            // "dualboard", D always queries (BeaconData for beacons, tag_log otherwise), and E
            // queries only for beacons.
            if (taskListener != null) {

                final TaskListener yTaskList = taskListener;
                // The flags start cleared for this run, so completion depends only on callbacks
                // and immediate marks made below.
                doneListA=false;
                doneListB=false;
                doneListC=false;
                doneListD=false;
                doneListE=false;

                // Shared by every slot's callback. FetchTask receives this same list object, not a
                // copy.
                final ArrayList<ParseObject> superList = new ArrayList<ParseObject>();
                superList.clear();

                // Object id of the tag. Each query below matches records whose tag pointer refers
                // to tag_register with this id.
                String tg = tagName.getObjectId();

                // Slot A: for any type other than tempprobe, asks tag_log for the newest record of
                // data type TuepoxTiiN for this tag.
                if (!tagName.getType().contains("tempprobe")) {
                    ParseQuery<ParseObject> queryA = ParseQuery.getQuery("tag_log");
                    queryA.whereEqualTo("tag", ParseObject.createWithoutData("tag_register", tg));
                    queryA.whereEqualTo("type", ParseObject.createWithoutData("DataType", "TuepoxTiiN"));
                    queryA.include("tag");
                    queryA.orderByDescending("updatedAt");
                    // Newest first with a limit of one means each slot contributes at most one
                    // record, the latest by updatedAt.
                    queryA.setLimit(1);

                    queryA.findInBackground().onSuccess(new Continuation<List<ParseObject>, ArrayList<ParseObject>>() {
                        @Override
                        public ArrayList<ParseObject> then(Task<List<ParseObject>> task) throws Exception {

                            List<ParseObject> resA = task.getResult();
                            // A null result adds nothing but still marks the slot done, so one
                            // missing record does not stop the summary from being built.
                            if (resA != null) {
                                superList.addAll(resA);

                                doneListA = true;
                                Log.d("getValues", "got A");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                // Only the callback that finds every flag set starts FetchTask.
                                // For a tracker type, for example, slots B, C and E are marked
                                // right away, so whichever of the A and D queries returns last
                                // starts it.
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done A");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    // FetchTask reads tagName at the start of doInBackground, so
                                    // this field has to be set before execute is called.
                                    newTask.tagName = tagName;
                                    // An empty varargs array: FetchTask ignores this argument and
                                    // works on the list passed to its constructor.
                                    newTask.execute(new ArrayList[0]);


                                }
                            } else {

                                doneListA = true;
                                Log.d("getValues", "none A");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done A");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    newTask.tagName = tagName;
                                    newTask.execute(new ArrayList[0]);


                                }

                            }
                            return null;
                        }

                    });
                } else {
                    // tempprobe types skip slot A, so it is marked done at once. This block starts
                    // FetchTask only if every other slot is already done.
                    doneListA = true;
                    Log.d("getValues", "none A");
                    String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                    Log.d("getValues", doneM + " : " + superList.size());
                    if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                        Log.d("getValues", "done A");
                        Log.d("yourtask", "query: end post -- " + superList.size());
                        FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                            @Override
                            public void onFinished(String result) {
                                yTaskList.onFinished(result);
                            }
                        });
                        newTask.tagName = tagName;
                        newTask.execute(new ArrayList[0]);


                    }
                }

                // Slot B: only tempprobe types query tag_log, for data type YBkwYsOM7z. All other
                // types mark the slot done immediately.
                if (tagName.getType().contains("tempprobe")) {
                    ParseQuery<ParseObject> queryB = ParseQuery.getQuery("tag_log");
                    queryB.whereEqualTo("tag", ParseObject.createWithoutData("tag_register", tg));
                    queryB.whereEqualTo("type", ParseObject.createWithoutData("DataType", "YBkwYsOM7z"));
                    queryB.include("tag");
                    queryB.orderByDescending("updatedAt");
                    queryB.setLimit(1);

                    queryB.findInBackground().onSuccess(new Continuation<List<ParseObject>, ArrayList<ParseObject>>() {
                        @Override
                        public ArrayList<ParseObject> then(Task<List<ParseObject>> task) throws Exception {

                            List<ParseObject> resB = task.getResult();
                            if (resB != null) {

                                superList.addAll(resB);

                                doneListB = true;
                                Log.d("getValues", "got B");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done B");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    newTask.tagName = tagName;
                                    newTask.execute(new ArrayList[0]);


                                }
                            } else {

                                doneListB = true;
                                Log.d("getValues", "none B");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done B");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    newTask.tagName = tagName;
                                    newTask.execute(new ArrayList[0]);


                                }

                            }
                            return null;
                        }

                    });
                } else {

                    // Non-tempprobe types skip slot B. Since this runs before any query callback
                    // can reach the check, it rarely finds all five flags set yet.
                    doneListB = true;
                    Log.d("getValues", "none B");
                    String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                    Log.d("getValues", doneM + " : " + superList.size());
                    if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                        Log.d("getValues", "done B");
                        Log.d("yourtask", "query: end post -- " + superList.size());
                        FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                            @Override
                            public void onFinished(String result) {
                                yTaskList.onFinished(result);
                            }
                        });
                        newTask.tagName = tagName;
                        newTask.execute(new ArrayList[0]);


                    }
                }

                // Slot C: only types containing "dualboard" query tag_log for data type
                // CviCzwt8oa, whose value FetchTask turns into an activity status line.
                if (tagName.getType().contains("dualboard")) {
                    ParseQuery<ParseObject> queryC = ParseQuery.getQuery("tag_log");
                    queryC.whereEqualTo("tag", ParseObject.createWithoutData("tag_register", tg));
                    queryC.whereEqualTo("type", ParseObject.createWithoutData("DataType", "CviCzwt8oa"));
                    queryC.include("tag");
                    queryC.orderByDescending("updatedAt");
                    queryC.setLimit(1);

                    queryC.findInBackground().onSuccess(new Continuation<List<ParseObject>, ArrayList<ParseObject>>() {
                        @Override
                        public ArrayList<ParseObject> then(Task<List<ParseObject>> task) throws Exception {

                            List<ParseObject> resC = task.getResult();
                            if (resC != null) {

                                superList.addAll(resC);

                                doneListC = true;
                                Log.d("getValues", "got C");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done C");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    newTask.tagName = tagName;
                                    newTask.execute(new ArrayList[0]);


                                }
                            } else {

                                doneListC = true;
                                Log.d("getValues", "none C");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done C");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    newTask.tagName = tagName;
                                    newTask.execute(new ArrayList[0]);


                                }

                            }
                            return null;
                        }

                    });
                } else {
                    // Types without "dualboard" skip slot C and mark it done immediately.
                    doneListC = true;
                    Log.d("getValues", "none C");
                    String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                    Log.d("getValues", doneM + " : " + superList.size());
                    if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                        Log.d("getValues", "done C");
                        Log.d("yourtask", "query: end post -- " + superList.size());
                        FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                            @Override
                            public void onFinished(String result) {
                                yTaskList.onFinished(result);
                            }
                        });
                        newTask.tagName = tagName;
                        newTask.execute(new ArrayList[0]);


                    }
                }


                // Slot D always queries. Non-beacon tags read the newest tag_log record of data
                // type sweHawQc13, and beacons use the BeaconData branch below instead.
                if (!tagName.getType().contains("beacon")) {

                    ParseQuery<ParseObject> queryD = ParseQuery.getQuery("tag_log");
                    queryD.whereEqualTo("tag", ParseObject.createWithoutData("tag_register", tg));
                    queryD.whereEqualTo("type", ParseObject.createWithoutData("DataType", "sweHawQc13"));
                    queryD.include("tag");
                    queryD.orderByDescending("updatedAt");
                    queryD.setLimit(1);

                    queryD.findInBackground().onSuccess(new Continuation<List<ParseObject>, ArrayList<ParseObject>>() {
                        @Override
                        public ArrayList<ParseObject> then(Task<List<ParseObject>> task) throws Exception {

                            List<ParseObject> resD = task.getResult();
                            if (resD != null) {

                                superList.addAll(resD);

                                doneListD = true;
                                Log.d("getValues", "got D");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done D");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    newTask.tagName = tagName;
                                    newTask.execute(new ArrayList[0]);


                                }
                            } else {

                                doneListD = true;
                                Log.d("getValues", "none D");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done D");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    newTask.tagName = tagName;
                                    newTask.execute(new ArrayList[0]);


                                }

                            }
                            return null;
                        }

                    });
                } else {


                    // Beacons read slot D from BeaconData, matching the type field against the
                    // string "3" instead of a DataType pointer.
                    ParseQuery<ParseObject> queryD = ParseQuery.getQuery("BeaconData");
                    queryD.whereEqualTo("tag", ParseObject.createWithoutData("tag_register", tg));
                    queryD.whereEqualTo("type", "3");
                    queryD.include("tag");
                    queryD.orderByDescending("updatedAt");
                    queryD.setLimit(1);

                    queryD.findInBackground().onSuccess(new Continuation<List<ParseObject>, ArrayList<ParseObject>>() {
                        @Override
                        public ArrayList<ParseObject> then(Task<List<ParseObject>> task) throws Exception {

                            List<ParseObject> resD = task.getResult();
                            if (resD != null) {

                                superList.addAll(resD);

                                doneListD = true;
                                Log.d("getValues", "got D");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done D");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    newTask.tagName = tagName;
                                    newTask.execute(new ArrayList[0]);


                                }
                            } else {

                                doneListD = true;
                                Log.d("getValues", "none D");
                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                Log.d("getValues", doneM + " : " + superList.size());
                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                    Log.d("getValues", "done D");
                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            yTaskList.onFinished(result);
                                        }
                                    });
                                    newTask.tagName = tagName;
                                    newTask.execute(new ArrayList[0]);


                                }

                            }
                            return null;
                        }

                    });

                }

                // Slot E applies only to beacons. The bUuid id chooses between a location lookup
                // over REST and a BeaconData query for that id's record type.
                if (tagName.getType().contains("beacon")) {

                    // major and minor are read as strings and turned into a hex id by toMajMin for
                    // the location call.
                    final String typeId = tagName.getObject().getParseObject("bUuid").getObjectId();
                    final String major = tagName.getObject().getString("major");
                    final String minor = tagName.getObject().getString("minor");

                    // For the id that getView labels plain "Beacon", the latest location comes
                    // from the REST location service instead of Parse.
                    if (typeId.contains("6t4esio1i4")) {
                        // Read before the branch because the account lookup below needs it
                        // whenever accountId is not cached yet.
                        final String domainId = SharedPrefUtil.getPref("domainId", context);

                        // A cached account id skips the account call and goes straight to the
                        // location request.
                        if (accountId >= 0) {
                            String bId = toMajMin(major, minor);
                            Log.d("test", bId);

                            GetLocationInterface getLocationInterface = MCGetLocation.getClient().create(GetLocationInterface.class);
                            // Asks for location results for this account and beacon id, passing 1
                            // as the third argument.
                            Call<List<LocationResult>> call1 = getLocationInterface.getLocation(accountId, bId, 1);
                            Log.d("test", call1.request().toString());
                            call1.enqueue(new Callback<List<LocationResult>>() {
                                @Override
                                public void onResponse(Call<List<LocationResult>> call, Response<List<LocationResult>> response) {



                                    List<LocationResult> res = response.body();
                                    // An error status has no body, which counts as no location.
                                    if (res == null)
                                        res = new ArrayList<LocationResult>();
                                    try {
                                        if (res != null) {
                                            // On an empty list, including a null body replaced
                                            // above, get(0) throws IndexOutOfBoundsException,
                                            // which the catch below treats as "no location" and
                                            // marks slot E done.
                                            LocationResult locationResult = res.get(0);
                                            // Starts from the station id and swaps in the common
                                            // name if that call succeeds. The NullPointerException
                                            // catch keeps the station id when it does not.
                                            String location = locationResult.getStationId();
                                            try {
                                                location = locationResult.getStationCommonName();
                                            } catch (NullPointerException e) {
                                            }
                                            // The timestamp is parsed as UTC using the ISO pattern
                                            // with milliseconds and a literal Z.
                                            String dtStart = locationResult.getTimestamp();
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            Date date;
                                            try {
                                                date = format.parse(dtStart);
                                                // The parsed time is shown in the device's default
                                                // time zone, hour first and then the weekday and
                                                // short date.
                                                String pattern = "h:mm:ss a, EEE M/d/yy";
                                                SimpleDateFormat timeFormat = new SimpleDateFormat(pattern);
                                                String time = timeFormat.format(date);
                                                // A local, unsaved object of class tempData carries
                                                // the finished location text. FetchTask returns that
                                                // text as the whole result as soon as it finds a
                                                // tempData entry.
                                                ParseObject tempPo = new ParseObject("tempData");
                                                tempPo.put("string", "Location: " + location + "\n" + "Updated at " + time + "\n");
                                                tempPo.put("time", date);

                                                List<ParseObject> tempList = new ArrayList<ParseObject>();
                                                tempList.add(tempPo);
                                                if (res != null) {

                                                    superList.addAll(tempList);

                                                    doneListE = true;
                                                    Log.d("getValues", "got E");
                                                    String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                                    Log.d("getValues", doneM + " : " + superList.size());
                                                    if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                                        Log.d("getValues", "done E");
                                                        Log.d("yourtask", "query: end post -- " + superList.size());
                                                        FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                                            @Override
                                                            public void onFinished(String result) {
                                                                yTaskList.onFinished(result);
                                                            }
                                                        });
                                                        newTask.tagName = tagName;
                                                        newTask.execute(new ArrayList[0]);
                                                    }
                                                }
                                            } catch (java.text.ParseException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }
                                    catch (IndexOutOfBoundsException e) {
                                            // Reached when the location list is empty: the slot is
                                            // marked done without adding an entry, so the summary
                                            // is built from the other slots only.
                                            doneListE = true;
                                            Log.d("getValues", "none E");
                                            String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                            Log.d("getValues", doneM + " : " + superList.size());
                                            if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                                Log.d("getValues", "done E");
                                                Log.d("yourtask", "query: end post -- " + superList.size());
                                                FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                                    @Override
                                                    public void onFinished(String result) {
                                                        yTaskList.onFinished(result);
                                                    }
                                                });
                                                newTask.tagName = tagName;
                                                newTask.execute(new ArrayList[0]);


                                            }
                                        }
                                }

                                @Override
                                public void onFailure(Call<List<LocationResult>> call, Throwable t) {
                                    // A network or conversion failure also marks slot E done, so
                                    // the other slots can still finish the summary.
                                    doneListE = true;
                                    Log.d("getValues", "none E");
                                    String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                    Log.d("getValues", doneM + " : " + superList.size());
                                    if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                        Log.d("getValues", "done E");
                                        Log.d("yourtask", "query: end post -- " + superList.size());
                                        FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                            @Override
                                            public void onFinished(String result) {
                                                yTaskList.onFinished(result);
                                            }
                                        });
                                        newTask.tagName = tagName;
                                        newTask.execute(new ArrayList[0]);


                                    }
                                }
                            });
                        } else {

                            // With no cached account yet, the account is looked up by domain id
                            // first, and the location request is made from inside its response.
                            GetAccountInterface getAccountInterface = MCGetAccountInfo.getClient().create(GetAccountInterface.class);
                            Call<List<Account>> call = getAccountInterface.getAccountId(domainId);
                            call.enqueue(new Callback<List<Account>>() {
                                @Override
                                public void onResponse(Call<List<Account>> call, Response<List<Account>> response) {

                                    // An empty or null body counts as a failure to get the account.
                                    List<Account> res = response.body();
                                    if (res == null || res.isEmpty()) {
                                        onFailure(call, null);
                                        return;
                                    }
                                    // Caches the first account's id on the adapter, so later rows
                                    // take the shorter path above.
                                    accountId = res.get(0).getAccountId();
                                    String bId = toMajMin(major, minor);
                                    Log.d("test", bId);

                                    GetLocationInterface getLocationInterface = MCGetLocation.getClient().create(GetLocationInterface.class);
                                    Call<List<LocationResult>> call1 = getLocationInterface.getLocation(accountId, bId, 1);
                                    Log.d("test", call1.request().toString());
                                    call1.enqueue(new Callback<List<LocationResult>>() {
                                        @Override
                                        public void onResponse(Call<List<LocationResult>> call, Response<List<LocationResult>> response) {

                                            List<LocationResult> res = response.body();
                                            // An error status has no body, which counts as no location.
                                            if (res == null)
                                                res = new ArrayList<LocationResult>();

                                            try {
                                                if (res != null) {
                                                    LocationResult locationResult = res.get(0);
                                                    String location = locationResult.getStationId();
                                                    try {
                                                        location = locationResult.getStationCommonName();
                                                    } catch (NullPointerException e) {
                                                    }
                                                    String dtStart = locationResult.getTimestamp();
                                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                    Date date;
                                                    try {
                                                        date = format.parse(dtStart);
                                                        String pattern = "h:mm:ss a, EEE M/d/yy";
                                                        SimpleDateFormat timeFormat = new SimpleDateFormat(pattern);
                                                        String time = timeFormat.format(date);
                                                        ParseObject tempPo = new ParseObject("tempData");
                                                        tempPo.put("string", "Location: " + location + "\n" + "Updated at " + time + "\n");
                                                        tempPo.put("time", date);

                                                        List<ParseObject> tempList = new ArrayList<ParseObject>();
                                                        tempList.add(tempPo);
                                                        if (res != null) {

                                                            superList.addAll(tempList);

                                                            doneListE = true;
                                                            Log.d("getValues", "got E");
                                                            String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                                            Log.d("getValues", doneM + " : " + superList.size());
                                                            if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                                                Log.d("getValues", "done E");
                                                                Log.d("yourtask", "query: end post -- " + superList.size());
                                                                FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                                                    @Override
                                                                    public void onFinished(String result) {
                                                                        yTaskList.onFinished(result);
                                                                    }
                                                                });
                                                                newTask.tagName = tagName;
                                                                newTask.execute(new ArrayList[0]);
                                                            }
                                                        }
                                                    } catch (java.text.ParseException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            }
                                            catch (IndexOutOfBoundsException e) {
                                                doneListE = true;
                                                Log.d("getValues", "none E");
                                                String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                                Log.d("getValues", doneM + " : " + superList.size());
                                                if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                                    Log.d("getValues", "done E");
                                                    Log.d("yourtask", "query: end post -- " + superList.size());
                                                    FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                                        @Override
                                                        public void onFinished(String result) {
                                                            yTaskList.onFinished(result);
                                                        }
                                                    });
                                                    newTask.tagName = tagName;
                                                    newTask.execute(new ArrayList[0]);


                                                }
                                            }

                                        }

                                        @Override
                                        public void onFailure(Call<List<LocationResult>> call, Throwable t) {
                                            // Failure of the nested location call marks slot E
                                            // done, the same as the direct path.
                                            doneListE = true;
                                            Log.d("getValues", "none E");
                                            String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                            Log.d("getValues", doneM + " : " + superList.size());
                                            if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                                Log.d("getValues", "done E");
                                                Log.d("yourtask", "query: end post -- " + superList.size());
                                                FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                                    @Override
                                                    public void onFinished(String result) {
                                                        yTaskList.onFinished(result);
                                                    }
                                                });
                                                newTask.tagName = tagName;
                                                newTask.execute(new ArrayList[0]);


                                            }
                                        }
                                    });

                                }

                                @Override
                                public void onFailure(Call<List<Account>> call, Throwable t) {
                                    // Also reached from onResponse when the account list is null
                                    // or empty, with a null Throwable. Either way slot E is done
                                    // with no entry.
                                    doneListE = true;
                                    Log.d("getValues", "none E");
                                    String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                    Log.d("getValues", doneM + " : " + superList.size());
                                    if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                        Log.d("getValues", "done E");
                                        Log.d("yourtask", "query: end post -- " + superList.size());
                                        FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                            @Override
                                            public void onFinished(String result) {
                                                yTaskList.onFinished(result);
                                            }
                                        });
                                        newTask.tagName = tagName;
                                        newTask.execute(new ArrayList[0]);


                                    }
                                }
                            });
                        }
                    } else {

                        // Other beacon ids read slot E from BeaconData. The record type depends on
                        // the bUuid id that getView uses for its label.
                        ParseQuery<ParseObject> queryE = ParseQuery.getQuery("BeaconData");
                        queryE.whereEqualTo("tag", ParseObject.createWithoutData("tag_register", tg));
                        // For the id labelled "Temp Probe Beacon", tp_version 1 selects type "1".
                        // Any other version, or a missing tp_version field, selects type "6".
                        if (typeId.contains("TJHJ70JL5H")) {

                            if (tagName.getObject().has("tp_version")) {
                                int tpVer = tagName.getObject().getInt("tp_version");

                                if (tpVer == 1) {
                                    Log.d("getValues", "tp1");
                                    queryE.whereEqualTo("type", "1");
                                } else {
                                    Log.d("getValues", "tp2");
                                    queryE.whereEqualTo("type", "6");
                                }
                            } else {
                                Log.d("getValues", "tp2");
                                queryE.whereEqualTo("type", "6");
                            }

                        } else if (typeId.contains("GzfOw37SPp")) {

                            // The id labelled "Pressure Sensor Beacon" reads type "5", which
                            // FetchTask shows as pressure in psi plus battery.
                            queryE.whereEqualTo("type", "5");

                        }
                        // For any other id no type constraint is added, so the newest BeaconData
                        // record of any type for this tag is returned.
                        queryE.include("tag");
                        queryE.orderByDescending("updatedAt");
                        queryE.setLimit(1);

                        queryE.findInBackground().onSuccess(new Continuation<List<ParseObject>, ArrayList<ParseObject>>() {
                            @Override
                            public ArrayList<ParseObject> then(Task<List<ParseObject>> task) throws Exception {

                                List<ParseObject> resE = task.getResult();
                                if (resE != null) {

                                    superList.addAll(resE);

                                    doneListE = true;
                                    Log.d("getValues", "got E");
                                    String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                    Log.d("getValues", doneM + " : " + superList.size());
                                    if (doneListA && doneListB && doneListC && doneListD && doneListE) {

                                        Log.d("getValues", "done E");
                                        Log.d("yourtask", "query: end post -- " + superList.size());
                                        FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                            @Override
                                            public void onFinished(String result) {
                                                yTaskList.onFinished(result);
                                            }
                                        });
                                        newTask.tagName = tagName;
                                        newTask.execute(new ArrayList[0]);

                                    }
                                } else {
                                    doneListE = true;
                                    Log.d("getValues", "none E");
                                    String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                                    Log.d("getValues", doneM + " : " + superList.size());
                                    if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                                        Log.d("getValues", "done E");
                                        Log.d("yourtask", "query: end post -- " + superList.size());
                                        FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                                            @Override
                                            public void onFinished(String result) {
                                                yTaskList.onFinished(result);
                                            }
                                        });
                                        newTask.tagName = tagName;
                                        newTask.execute(new ArrayList[0]);
                                    }

                                }
                                return null;
                            }

                        });
                    }
                } else {

                    // Non-beacon tags skip slot E and mark it done immediately.
                    doneListE = true;
                    Log.d("getValues", "none E");
                    String doneM = (doneListA ? "true" : "false") + (doneListB ? "true" : "false") + (doneListC ? "true" : "false") + (doneListD ? "true" : "false") + (doneListE ? "true" : "false");
                    Log.d("getValues", doneM + " : " + superList.size());
                    if (doneListA && doneListB && doneListC && doneListD && doneListE) {
                        Log.d("getValues", "done E");
                        Log.d("yourtask", "query: end post -- " + superList.size());
                        FetchTask newTask = new FetchTask(superList, new FetchTaskListener() {
                            @Override
                            public void onFinished(String result) {
                                yTaskList.onFinished(result);
                            }
                        });
                        newTask.tagName = tagName;
                        newTask.execute(new ArrayList[0]);


                    }
                }
            }
        }
    }


    /**
     * Turns the records collected by YourAsyncTask into the text shown in a row, working in the
     * background. It needs tagName set before execute and hands its result to the listener on the
     * main thread.
     */
    private class FetchTask extends AsyncTask<ArrayList<ParseObject>, Void, String> {

        private final FetchTaskListener taskListener;
        TagName tagName;
        /**
         * The empty list made here is replaced by the constructor argument, which is the list
         * YourAsyncTask's callbacks filled.
         */
        ArrayList<ParseObject> superList = new ArrayList<ParseObject>();

        public FetchTask(ArrayList<ParseObject> superList, FetchTaskListener listener) {
            this.superList = superList;
            taskListener = listener;
        }

        @Override
        protected void onPreExecute()
        {
        }

        /**
         * Works through the list in order. A tempData entry ends the work at once with its own
         * text. All other records are merged into hash, and the summary is built when the loop
         * reaches the last index. An empty list returns null.
         */
        @Override
        protected String doInBackground(final ArrayList<ParseObject>... superList) {

            // Uses the constructor list. The varargs parameter is the empty array that execute was
            // given.
            ArrayList<ParseObject> doList = this.superList;

            // tagName is the row the glance was fetched for, set by YourAsyncTask.
            final String tg = tagName.getObjectId();

            // Maps a data type id to its formatted value. A later record with the same key
            // overwrites an earlier one.
            HashMap<String, String> hash = new HashMap<String, String>();
            Log.d("test", ""+ doList.size());
            for (int i = 0; i < doList.size(); i++) {
                if (doList.get(i) != null) {

                // Only the last index builds a summary, so any tempData entry is reached first and
                // its location text becomes the entire result, dropping the other readings.
                if (doList.get(i).getClassName().contains("tempData")) {
                    return doList.get(i).getString("string");


                } else {
                    // time is recomputed for each record, so the "Updated at" line shows the
                    // updatedAt of the last record in the list.
                    Date date = doList.get(i).getUpdatedAt();
                    String pattern = "h:mm a EEE M/d/yy";
                    SimpleDateFormat timeFormat = new SimpleDateFormat(pattern);
                    String time = timeFormat.format(date);

                    Log.d("inventory", tagName.getType());

                    // BeaconData records hold a JSON array in "value", and their type is a string,
                    // unlike tag_log records, whose type is a DataType pointer.
                    if (doList.get(i).getClassName().contains("BeaconData")) {
                        if (doList.get(i).getString("type") != null) {

                            // These are substring checks tried in the order 1, 5, 6, so the first
                            // matching branch wins.
                            if (doList.get(i).getString("type").contains("1")) {
                                JSONArray arr = doList.get(i).getJSONArray("value");
                                try {
                                    // The first array element is read as hundredths and formatted
                                    // by ParseUtils.toTempString; for example "2150" becomes 21.5
                                    // before formatting.
                                    hash.put("YBkwYsOM7z", ParseUtils.toTempString(Double.parseDouble(arr.getString(0)) / 100.0, activity));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }


                            } else if (doList.get(i).getString("type").contains("5")) {
                                JSONArray arr = doList.get(i).getJSONArray("value");
                                try {
                                    // The first element is tenths of psi and the second a battery
                                    // percentage; for example ["1234","87"] gives "123.4 psi" and
                                    // "87 %".
                                    String val = "" + Double.parseDouble(arr.getString(0)) / 10.0;
                                    String value = val + " psi";
                                    hash.put("YBkwYsOM7z", value);
                                    String batt = arr.getString(1) + " %";
                                    hash.put("sweHawQc13", batt);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }


                            } else if (doList.get(i).getString("type").contains("6")) {
                                // Same hundredths temperature as type "1", plus a battery
                                // percentage from the second array element.
                                JSONArray arr = doList.get(i).getJSONArray("value");
                                try {
                                    hash.put("YBkwYsOM7z", ParseUtils.toTempString(Double.parseDouble(arr.getString(0)) / 100.0, activity));
                                    String batt = arr.getString(1) + " %";
                                    hash.put("sweHawQc13", batt);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }


                            }
                        }
                    } else {


                        // tag_log records are matched by the object id of their type pointer. Each
                        // of the four checks below is a separate if.
                        if (doList.get(i).getParseObject("type").getObjectId().contains("TuepoxTiiN")) {
                            String rawVal = doList.get(i).getString("value");
                            Log.d("inventory", rawVal);
                            Double tempStr=0.0;
                            String humiStr ="", presStr ="";

                            // Takes the text between the first "[" and the first "]" and splits it
                            // on commas; for example "[2150,456,1013]" gives the parts 2150, 456
                            // and 1013.
                            String removeBr = rawVal.substring(rawVal.indexOf("[") + 1, rawVal.indexOf("]"));
                            String[] strArr = removeBr.split(",");
                            // These logs index strArr[0..2], so they run only for three values.
                            if (strArr.length >= 3) {
                                Log.d("inventory", strArr[0]);
                                Log.d("inventory", strArr[1]);
                                Log.d("inventory", strArr[2]);
                            }
                            // Each part is optional: a missing index keeps its default of 0.0 or
                            // an empty string. With the example, these give 21.5, "45.6%" and
                            // "1013 mBar".
                            try {
                                tempStr = Double.parseDouble(strArr[0]) / 100.0;
                            } catch (IndexOutOfBoundsException e) {
                            }
                            try {
                                humiStr = (Double.parseDouble(strArr[1]) / 10.0) + "%";
                            } catch (IndexOutOfBoundsException e) {
                            }
                            try {
                                presStr = strArr[2] + " mBar";
                            } catch (IndexOutOfBoundsException e) {
                            }

                            // The three parts are joined with "~" so the summary step can split
                            // them again. Empty parts make trailing empty fields.
                            hash.put("TuepoxTiiN", ParseUtils.toTempString(tempStr, activity)+"~"+ humiStr+"~"+presStr);

                        }

                        // A plain number in hundredths, formatted by ParseUtils.toTempString like
                        // the beacon temperatures.
                        if (doList.get(i).getParseObject("type").getObjectId().contains("YBkwYsOM7z")) {
                            Double value = Double.parseDouble(doList.get(i).getString("value")) / 100.0;
                            hash.put("YBkwYsOM7z", ""+ ParseUtils.toTempString(value, activity));

                        }

                        // The value picks which pair of button fields to read from the tag's
                        // tag_register record.
                        if (doList.get(i).getParseObject("type").getObjectId().contains("CviCzwt8oa")) {
                            final String value = doList.get(i).getString("value");
                            // The button's label is fetched here, off the main thread, before the
                            // text is built.
                            try {
                                ParseObject parseObject = ParseObject.createWithoutData("tag_register", tg).fetch();
                                // The value is appended to the field names; for example "2" reads
                                // bInd2 and bDesc2. If the fetch throws, no activity line is
                                // added.
                                String bInd = parseObject.getString("bInd"+value);
                                String bDesc = parseObject.getString("bDesc"+value);
                                hash.put("CviCzwt8oa", bInd+"|"+bDesc);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }

                        // Battery from a tag_log record is the value with " %" appended.
                        if (doList.get(i).getParseObject("type").getObjectId().contains("sweHawQc13")) {
                            if (doList.get(i).getClassName().contains("BeaconData")) {
                                JSONArray arr = doList.get(i).getJSONArray("value");
                                try {
                                    String value = arr.getString(0) + " %";
                                    hash.put("sweHawQc13", value);
                                } catch (JSONException e1) {
                                }
                            } else {
                                String value = doList.get(i).getString("value") + " %";
                                hash.put("sweHawQc13", value);
                            }
                        }
                    }
                    // Only the last index builds the summary, from everything merged into hash so
                    // far.
                    if (i == doList.size()-1) {
                        StringBuilder builder = new StringBuilder();

                        // Splitting on "~" drops trailing empty strings, so "T~45.6%~" prints
                        // "Environmental: T, 45.6%" and "T~~" prints just "Environmental: T".
                        if (hash.get("TuepoxTiiN") != null) {
                            String temp = hash.get("TuepoxTiiN");
                            String[] strArr = temp.split("~");
                            builder.append("Environmental: ");
                            for (int v=0; v<strArr.length; v++) {
                                builder.append(strArr[v]);
                            if(v==strArr.length-1) builder.append("\n");
                                else
                                builder.append(", ");
                            }

                        }
                        if (hash.get("YBkwYsOM7z") != null) {
                            String temp = hash.get("YBkwYsOM7z");
                            builder.append("Environmental: " + temp + "\n");
                        }

                        if (hash.get("8L0MIOGXrE") != null) {
                            String s = hash.get("8L0MIOGXrE");

                        }

                        if (hash.get("CviCzwt8oa") != null) {
                            // The -1 limit keeps empty fields, so index 1 exists whenever the
                            // stored text contains the "|" added above; the description after it
                            // is what is shown.
                            String[] buttonSplit = hash.get("CviCzwt8oa").split("\\|", -1);
                            builder.append("Activity Status: " + buttonSplit[1] + "\n");
                        }

                        if (hash.get("sweHawQc13") != null) {
                            String batt = hash.get("sweHawQc13");
                            builder.append("Battery Level: " + batt + "\n");
                        }

                        // Uses time from the last record, formatted without seconds in the
                        // device's default time zone.
                        builder.append("Updated at " + time + "\n");
                        return builder.toString();


                    }
                }
                }
            }
            // Reached when the list is empty or the element at the last index is null. The
            // listener then gets null, which getGlance stores and displays.
            return null;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final String result) {
            // Runs on the main thread and passes the text along to YourAsyncTask's listener, which
            // hands it to the listener that getGlance created.
            if (taskListener != null) {
                Log.d("yourtask", "fetch: end post");
                taskListener.onFinished(result);
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * The row holder and the tag one glance fetch is for, passed through YourAsyncTask's
     * constructor.
     */
    private static class YourTaskParams{
        TagHolder tagHold;
        TagName tagName;
        YourTaskParams(TagHolder tagHold, TagName tagName){
            this.tagHold = tagHold;
            this.tagName = tagName;
        }
    }

    /**
     * Called once by YourAsyncTask with the finished glance text, which can be null.
     */
    public interface TaskListener{
        void onFinished(String result);
    }

    /**
     * Called from FetchTask.onPostExecute with the built summary text.
     */
    public interface FetchTaskListener{
        void onFinished(String result);
    }

    /**
     * Turns a numeric string into text with two decimals. When c is false it first converts using
     * 9 * t / 5 + 32; for example "25" gives "77.00". An empty string gives an empty result.
     */
    private String toTemp(String tempStr, boolean c) {
        String tempStr1;
        double temp = 0.00;
        double converted = 0.00;
        if (tempStr.length() > 0) {
            temp = Double.valueOf(tempStr);
            if (!c) {
                converted = (9 * temp) / 5 + 32;
                tempStr1 = String.format("%.2f", converted);
            } else {
                converted = temp;
                tempStr1 = String.format("%.2f", converted);

            }
        } else {
            tempStr1 = "";
        }
        return tempStr1;

    }

    /**
     * Formats major and minor as four-digit lowercase hex and joins them; for example major "1"
     * and minor "258" give "0001" and "0102", so "00010102". Values above 65535 give more than
     * four digits.
     */
    private String toMajMin(String major, String minor) {
        String bId = "";
        String majorStr = String.format("%04x", Integer.parseInt(major));
        String minorStr = String.format("%04x", Integer.parseInt(minor));
        bId = majorStr + minorStr;
        return bId;
    }
}
