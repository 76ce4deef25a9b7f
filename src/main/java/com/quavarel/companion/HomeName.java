/*
 * One row of the home feed: a broadcast, a private message, an alert or a note. name, cid and
 * subCode describe the row's tag (null and -1 for messages); type decides its icon and colour.
 */
package com.quavarel.companion;

public class HomeName {
    private String objectId, name, cid, title, desc, time, type;
    private int subCode;

    public HomeName(String objectId, String name, String cid, int subCode, String title, String desc, String time, String type) {
        this.objectId = objectId;
        this.name = name;
        this.cid = cid;
        this.subCode = subCode;
        this.title = title;
        this.desc = desc;
        this.time = time;
        this.type = type;
    }

    public String getObjectId() { return objectId; }

    public String getName() { return name; }

    public String getCid() { return cid; }

    public int getSubCode() { return subCode; }

    public String getTitle() { return title; }

    public String getDesc() { return desc; }

    public String getTime() { return time; }

    public String getType() { return type; }
}
