/*
 * One row of the tracker inventory: the tag's name, MAC address, subscription code, control id,
 * picture, last update, id, kind (tracker, tempprobe, dualboard or beacon) and its ParseObject.
 * data keeps the row's glance text once it has been fetched (null until then).
 */
package com.quavarel.companion;

import com.parse.ParseFile;
import com.parse.ParseObject;

public class TagName {
    private String name, address, cid, lastUpdate, objectId, type, data;
    private int subCode;
    private ParseFile image;
    private ParseObject obj;

    public TagName(String name, String address, int subCode, String cid, ParseFile image, String lastUpdate, String objectId, String type, ParseObject obj) {
        this.name = name;
        this.address = address;
        this.subCode = subCode;
        this.cid = cid;
        this.image = image;
        this.lastUpdate = lastUpdate;
        this.objectId = objectId;
        this.type = type;
        this.obj = obj;
    }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public int getSubCode() { return subCode; }

    public String getCid() { return cid; }

    public ParseFile getBitmap() { return image; }

    public String getLastUpdate() { return lastUpdate; }

    public String getObjectId() { return objectId; }

    public String getType() { return type; }

    public ParseObject getObject() { return obj; }

    public String getData() { return data; }

    public void setData(String data) { this.data = data; }
}
