/*
 * Builds Parse queries for the newest BeaconData record of a beacon tag and hands each result to
 * the caller's callback through a background fetch. The constructor stores the tag and the object
 * id of its bUuid pointer. The query methods then choose a type value from that id and from the
 * tag's probe version. They therefore need an instance whose tag and uuid were both set.
 */
package com.quavarel.companion.parse;

import com.quavarel.companion.ParseUtils;
import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class BeaconData {

    public Tag tag;
    public String uuid;

    /**
     * If tag or its parseObject is null, nothing is set; if bUuid is missing, tag is set but uuid
     * stays null.
     */
    public BeaconData(Tag tag){
        try {
            tag.parseObject.getBoolean("isBeacon");
            this.tag = tag;
            this.uuid = tag.parseObject.getParseObject("bUuid").getObjectId();
        } catch (NullPointerException e){
            // Not a beacon tag
        }
    }

    public void getLastTempData(GetCallback<ParseObject> getCallback){
        ParseQuery<ParseObject> tempQuery = new ParseQuery<>("BeaconData");
        tempQuery.orderByDescending("createdAt");
        tempQuery.whereEqualTo("tag", this.tag.parseObject);

        // Temperature probes at version 1 filter on type 1 and any other version uses 6, including
        // 0 when tp_version is absent; other beacons get no type filter.
        if(uuid.contains(ParseUtils.BeaconType.TEMP_PROBE)){
            try {
                if(tag.probeVersion() == 1){
                    tempQuery.whereEqualTo("type", "1");
                } else {
                    tempQuery.whereEqualTo("type", "6");
                }
            } catch (NullPointerException e){
                tempQuery.whereEqualTo("type", "6");
            }
        }

        tempQuery.getFirstInBackground(getCallback);
    }

    public void getLastBattData(GetCallback<ParseObject> getCallback){
        ParseQuery<ParseObject> battQuery = new ParseQuery<>("BeaconData");
        battQuery.whereEqualTo("tag", this.tag.parseObject);
        battQuery.orderByDescending("createdAt");
        // Version 1 probes use type 3, other probe versions 6, pressure sensors 2; any other
        // beacon returns its newest record of any type.
        if(uuid.contains(ParseUtils.BeaconType.TEMP_PROBE)){
            try {
                if(tag.probeVersion() == 1){
                    battQuery.whereEqualTo("type", "3");
                } else {
                    battQuery.whereEqualTo("type", "6");
                }
            } catch (NullPointerException e){
                battQuery.whereEqualTo("type", "6");
            }
        } else if (uuid.contains(ParseUtils.BeaconType.PRESSURE_SENSOR)){
            battQuery.whereEqualTo("type", "2");
        }

        battQuery.getFirstInBackground(getCallback);
    }

    public void getLastPressureData(GetCallback<ParseObject> getCallback){
        ParseQuery<ParseObject> pressureQuery = new ParseQuery<>("BeaconData");
        pressureQuery.whereEqualTo("tag", this.tag.parseObject);
        pressureQuery.orderByDescending("createdAt");
        pressureQuery.whereEqualTo("type", "5");
        pressureQuery.getFirstInBackground(getCallback);
    }
}
