/*
 * One station of the admin list: its name, id, whether it is a gateway, its pd_register row,
 * control id, link status and serial number.
 */
package com.quavarel.companion.admin;

import com.parse.ParseObject;

public class AdminStationName {
    private String name, objectId, cid, status, sn;
    private boolean isGateway;
    private ParseObject pd;

    public AdminStationName(String name, String objectId, boolean isGateway, ParseObject pd, String cid, String status, String sn) {
        this.name = name;
        this.objectId = objectId;
        this.isGateway = isGateway;
        this.pd = pd;
        this.cid = cid;
        this.status = status;
        this.sn = sn;
    }

    public String getName() { return name; }

    public String getObjectId() { return objectId; }

    public String getCid() { return cid; }

    public String getSn() { return sn; }

    public ParseObject getPd() { return pd; }
}
