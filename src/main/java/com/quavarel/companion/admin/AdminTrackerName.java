/*
 * Holds one tracker's display and state data together with the ParseObject it was built from;
 * AdminTrackerArrayAdapter reads it to fill a row. It is a plain mutable holder: the constructor
 * stores each argument as given, and each getter or setter reads or writes one field with no
 * checks, defaults or copying.
 */
package com.quavarel.companion.admin;

import android.graphics.Bitmap;

import com.parse.ParseObject;

public class AdminTrackerName {
    private String name;
    private String cid;
    private String address;
    /**
     * An integer that the adapter passes to ParseUtils.isSubscribed to decide which subscription
     * labels a row lists.
     */
    private int subCode;
    private String objectId;
    /**
     * Kept as text and shown in the row exactly as stored.
     */
    private String lastUpdate;
    private Bitmap bitmap;
    private boolean show;
    private boolean linked;
    private String sn;
    private String major;
    private String minor;
    /**
     * The backing Parse object; no other field here is read from it or written back to it.
     */
    private ParseObject tagPo;
    private String uuid;
    private boolean isBeacon;

    /**
     * The arguments come in a different order from the fields: address comes before subCode and
     * cid, and tagPo sits between show and linked. Callers passing by position must follow this
     * signature, not the field list.
     */
    public AdminTrackerName(String name, String address, int subCode, String cid,
                            Bitmap bitmap, String lastUpdate, String ObjId, boolean show, ParseObject tagPo, boolean linked,
                            String sn, String major, String minor, String uuid, boolean isBeacon){
        this.name = name;
        this.address = address;
        this.subCode = subCode;
        this.cid = cid;
        this.bitmap = bitmap;
        this.lastUpdate = lastUpdate;
        this.objectId = ObjId;
        this.show = show;
        this.linked = linked;
        this.sn = sn;
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
        this.isBeacon = isBeacon;
        this.tagPo = tagPo;
    }
    public String getUuid(){return uuid;}
    public void setUuid(String uuid){this.uuid = uuid;}

    public ParseObject getParseObject() {
        return this.tagPo;
    }
    public void setParseObject(ParseObject po) {
        this.tagPo = po;
    }
    public Bitmap getBitmap(){
        return bitmap;
    }
    public void setBitmap(Bitmap bit){
        this.bitmap = bit;
    }
    public String getLastUpdate(){
        return lastUpdate;
    }
    public void setLastUpdate(String lastUpdate){
        this.lastUpdate = lastUpdate;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getCid() {
        return cid;
    }
    public void setCid(String cid){this.cid = cid;}

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * The adapter shows "Visible" for true and " NOT Visible" for false.
     */
    public boolean getShow() {
        return show;
    }
    public void setShow(boolean show){
        this.show = show;
    }
    public boolean getLinked() {
        return linked;
    }
    public void setLinked(boolean linked){
        this.linked = linked;
    }

    public String getSn(){return sn;}
    public void setSn(String sn){this.sn = sn;}
    public String getMajor(){return major;}
    public void setMajor(String major){this.major = major;}
    public String getMinor(){return minor;}
    public void setMinor(String minor){this.minor = minor;}
    /**
     * getBeacon and setBeacon read and write the isBeacon field.
     */
    public boolean getBeacon(){ return isBeacon;}
    public void setBeacon(boolean beacon){isBeacon = beacon;}
}
