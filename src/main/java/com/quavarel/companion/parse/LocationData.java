package com.quavarel.companion.parse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quavarel.companion.SharedPrefUtil;
import com.quavarel.companion.resources.GetAccountInterface;
import com.quavarel.companion.resources.GetLocationInterface;
import com.quavarel.companion.resources.MCGetAccountInfo;
import com.quavarel.companion.resources.MCGetLocation;
import com.quavarel.companion.resources.pojo.Account;
import com.quavarel.companion.resources.pojo.LocationResult;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the last fetched map bitmap and its pointer so repeated updates on the same map skip the
 * download.
 */
public class LocationData {

    public Tag tag;
    int accountId;
    String mapPointer;
    Bitmap bitmap;

    public Activity parent;

    public LocationData(Tag tag, Activity parent){
        // -1 marks the account id as not yet resolved; it stays -1 if the lookup fails or returns
        // an empty list.
        this.accountId = -1;
        // An empty pointer makes the first updateMap call download the map, unless that call also
        // passes an empty pointer.
        this.mapPointer = "";
        this.tag = tag;
        this.parent = parent;
        getAccountId();
    }

    /**
     * Packs major and minor as two 4-digit lowercase hex fields, e.g. "10" and "255" give
     * "000a00ff". Non-numeric input throws NumberFormatException; values above 65535 produce more
     * than 8 characters.
     */
    private String toMajMin(String major, String minor){
        int majorInt = Integer.parseInt(major);
        String hexUuidr = String.format("%04x", majorInt);

        int minorInt = Integer.parseInt(minor);
        hexUuidr += String.format("%04x", minorInt);

        return hexUuidr;
    }

    /**
     * Runs asynchronously from the constructor, so accountId may still be -1 when other methods
     * read it.
     */
    private void getAccountId(){
        /**
         * Look up the account id that belongs to the stored domain id
         */
        String mongoId = SharedPrefUtil.getPref("domainId", parent);

        final GetAccountInterface client = MCGetAccountInfo.getClient().create(GetAccountInterface.class);
        Call<List<Account>> response =  client.getAccountId(mongoId);

        Log.d("test", response.request().toString());

        response.enqueue(new Callback<List<Account>>() {
            @Override
            public void onResponse(Call<List<Account>> call, Response<List<Account>> response) {
                List<Account> res = response.body();

                // Only the first account of the result is used; failures and empty results leave
                // accountId unchanged.
                if(res != null && !res.isEmpty()) {
                    accountId = res.get(0).getAccountId();
                    Log.d("mc", accountId+"");
                }
            }

            @Override
            public void onFailure(Call<List<Account>> call, Throwable t) {

            }
        });
    }

    /**
     * The limit argument is not used; the request always asks for one location. The callback is
     * never invoked if the account lookup fails or returns nothing.
     */
    public void getLocation(int limit, final Callback<List<LocationResult>> callback){
        /**
         * Look up the account id first, then fetch the latest location log
         * of this tag's beacon
         */
        String mongoId = SharedPrefUtil.getPref("domainId", parent);

        final GetAccountInterface client = MCGetAccountInfo.getClient().create(GetAccountInterface.class);
        Call<List<Account>> response =  client.getAccountId(mongoId);

        Log.d("test", response.request().toString());

        response.enqueue(new Callback<List<Account>>() {
            @Override
            public void onResponse(Call<List<Account>> call, Response<List<Account>> response) {
                List<Account> res = response.body();

                if(res != null && !res.isEmpty()) {
                    accountId = res.get(0).getAccountId();
                    // Throws if the tag has no major or minor, since toMajMin parses them as
                    // integers.
                    String beaconId = toMajMin(tag.Major(), tag.Minor());
                    Log.d("mc", beaconId+"");

                    final GetLocationInterface client = MCGetLocation.getClient().create(GetLocationInterface.class);
                    Call<List<LocationResult>> locationCall =  client.getLocation(accountId, beaconId, 1);
                    locationCall.enqueue(callback);
                }
            }

            @Override
            public void onFailure(Call<List<Account>> call, Throwable t) {

            }
        });
    }

    public void updateMap(final String mapPointer, final int x, final int y, final ImageView view){
        /**
         * This method updates the map image given a location. It first checks if the map pointer has
         * changed.
         *
         * If the map pointer has changed, then it fetches the background image from the parse server
         * Otherwise, it will reuse the existing bitmap to draw Location pointer
         *
         * */

        if(bitmap != null && this.mapPointer.contains(mapPointer)){
            // Reached when a map has loaded and the stored pointer contains the requested one, so
            // an empty request matches the stored map. Uses the cached bitmap.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Draw on a mutable copy so the cached bitmap stays free of old markers.
            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutableBitmap);
            paint.setColor(Color.argb(150, 0, 0, 255));
            canvas.drawCircle(x, y, 5, paint);


            // The crop window is 200x100 centred on the point, or the whole map when it is smaller,
            // clamped at each edge; x=30, y=200 gives a window starting at (0,150).
            int w = Math.min(200, mutableBitmap.getWidth());
            int h = Math.min(100, mutableBitmap.getHeight());
            int xMin = x - 100 < 0 ? 0 : Math.min(x-100, mutableBitmap.getWidth()-w);
            int yMin = y - 50 < 0 ? 0 : Math.min(y-50, mutableBitmap.getHeight()-h);

            // createBitmap still throws for a bad window; the view is then left unchanged.
            try {
                Bitmap resizedBmp = Bitmap.createBitmap(mutableBitmap, xMin, yMin, w, h);
                view.setScaleType(ImageView.ScaleType.MATRIX);
                view.setAdjustViewBounds(true);
                view.setImageBitmap(resizedBmp);
                view.setVisibility(View.VISIBLE);

            } catch (IllegalArgumentException e){
                // Location's x and y are outside of the boundaries of the map
            }
        } else {
            try {
                ParseObject map = ParseObject.createWithoutData("LocationMap", mapPointer);
                map.fetchInBackground(new GetCallback<ParseObject>() {
                    public void done(ParseObject map, ParseException e) {
                        // On any fetch error the view and cache are left untouched.
                        if (e != null || map == null) {
                            return;
                        }
                        ParseFile imageFile = (ParseFile) map.get("map_image");
                        imageFile.getDataInBackground(new GetDataCallback() {
                            public void done(byte[] data, ParseException e) {
                                if (e != null || data == null) {
                                    return;
                                }
                                BitmapFactory.Options myOptions = new BitmapFactory.Options();
                                myOptions.inDither = true;
                                myOptions.inScaled = false;
                                myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                myOptions.inPurgeable = true;

                                // myOptions is built but not passed, so decoding uses default
                                // options. Undecodable data leaves the view and cache untouched.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                if (bitmap == null) {
                                    return;
                                }
                                LocationData.this.bitmap = bitmap;
                                // Cache and pointer are set together so the next call with this
                                // pointer takes the cached branch.
                                LocationData.this.mapPointer = mapPointer;

                                Paint paint = new Paint();
                                paint.setAntiAlias(true);
                                Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                Canvas canvas = new Canvas(mutableBitmap);
                                paint.setColor(Color.argb(150, 0, 0, 255));
                                canvas.drawCircle(x, y, 5, paint);

                                // Crop the map image around the location

                                int w = Math.min(200, mutableBitmap.getWidth());
                                int h = Math.min(100, mutableBitmap.getHeight());
                                int xMin = x - 100 < 0 ? 0 : Math.min(x-100, mutableBitmap.getWidth()-w);
                                int yMin = y - 50 < 0 ? 0 : Math.min(y-50, mutableBitmap.getHeight()-h);

                                try {
                                    Bitmap resizedBmp = Bitmap.createBitmap(mutableBitmap, xMin, yMin, w, h);
                                    view.setScaleType(ImageView.ScaleType.MATRIX);
                                    view.setAdjustViewBounds(true);
                                    view.setImageBitmap(resizedBmp);
                                    view.setVisibility(View.VISIBLE);

                                } catch (IllegalArgumentException e1){
                                    // Location's x and y are outside of the boundaries of the map
                                }
                            }
                        });
                    }
                });
            } catch (NullPointerException e){

            }
        }


    }

}
