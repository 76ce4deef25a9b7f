/*
 * Wraps one Parse tag row and reads its fields, returning false, 0, an empty string or null
 * instead of throwing when the wrapped object is null. Its query helpers hand results to caller
 * callbacks on background threads. BeaconData and MeshData filter their queries by this object,
 * and LocationData parses Major and Minor as integers to build a hex beacon id.
 */
package com.quavarel.companion.parse;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tag {

    public ParseObject parseObject;

    public Tag(ParseObject parseObject){
        this.parseObject = parseObject;
    }

    /**
     * getBoolean yields false for an absent field, so the catch only covers a null parseObject.
     */
    public boolean isBeacon(){
        boolean isBeacon = false;

        try {
            isBeacon = parseObject.getBoolean("isBeacon");
        } catch (NullPointerException e){ }

        return isBeacon;
    }

    public String controlId(){
        String controlId = "";

        try {
            controlId = parseObject.getString("control_id");
        } catch (NullPointerException e){}

        return controlId;
    }


    public String beaconType(){
        String beaconUuid = "";

        try {
            beaconUuid = parseObject.getParseObject("bUuid").getObjectId();
        } catch (NullPointerException e){}

        return beaconUuid;
    }


    public int probeVersion(){
        int probeVersion = 0;

        try {
            probeVersion = parseObject.getInt("tp_version");
        } catch (NullPointerException e){}

        return probeVersion;
    }

    /**
     * The format is the hour without a leading zero, minutes, AM/PM, short weekday, then
     * month/day/two-digit year. An unsaved object has no creation date, so format throws and the
     * empty string is returned.
     */
    public String createdAt(){
        String createdAt = "";

        try {
            Date date = parseObject.getCreatedAt();
            SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a EEE M/d/yy");
            createdAt = dateFormat.format(date);
        } catch (NullPointerException e){}

        return createdAt;
    }

    public String Major(){
        String major = null;

        try {
            major = parseObject.getString("major");
            return major;
        } catch (NullPointerException e){}

        return major;
    }

    public String Minor(){
        String minor = null;

        try {
            minor = parseObject.getString("minor");
        } catch (NullPointerException e){}

        return minor;
    }

    public void getNotes(GetCallback<ParseObject> getCallback){
        /**
         * Get the latest note of this tag, including its user
         */

        ParseQuery<ParseObject> noteQuery = ParseQuery.getQuery("Notes");
        noteQuery.whereEqualTo("tag", this.parseObject);
        noteQuery.include("user");
        noteQuery.orderByDescending("createdAt");
        noteQuery.getFirstInBackground(getCallback);
    }

    /**
     * A missing image field makes the call throw inside the try, so neither callback is invoked.
     */
    public void getProfileImage(GetDataCallback getDataCallback, ProgressCallback progressCallback){
        try {
            ParseFile parseFile = (ParseFile) parseObject.get("image");
            parseFile.getDataInBackground(getDataCallback, progressCallback);
        } catch (NullPointerException e){}
    }

}
