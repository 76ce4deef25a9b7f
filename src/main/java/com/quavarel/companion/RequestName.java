/*
 * One row of the access-request or member list: the user's name, e-mail and date, the request's
 * id (the user's id for members), the user's id and whether the user is an admin.
 */
package com.quavarel.companion;

public class RequestName {
    private String name, email, time, reqId, userId;
    private boolean admin;

    public RequestName(String name, String email, String time, String reqId, String userId, boolean admin) {
        this.name = name;
        this.email = email;
        this.time = time;
        this.reqId = reqId;
        this.userId = userId;
        this.admin = admin;
    }

    public String getName() { return name; }

    public String getEmail() { return email; }

    public String getTime() { return time; }

    public String getReqId() { return reqId; }

    public String getUserId() { return userId; }

    public boolean getAdmin() { return admin; }
}
