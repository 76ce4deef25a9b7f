/*
 * Carries one alert's display fields together with the ParseObject it came from. The fields are
 * plain strings stored as given. The list adapter treats a null note or name as absent and shows
 * the name as whoever acknowledged the alert. pObj keeps the source record so callers can act on
 * it directly.
 */
package com.quavarel.companion;

import com.parse.ParseObject;

public class AlertName {
    private String time, name, alertValue;
    private String pObjId, alertNote;
    // store the parse object
    private ParseObject pObj;

    /**
     * The argument order (id, name, time, value, note, object) differs from the order the fields
     * are declared in, so positional calls must follow this list.
     */
    public AlertName(String pObjId, String name, String time, String alertValue, String alertNote, ParseObject pObj) {
        // copy over the values
        this.pObjId = pObjId;
        this.name = name;
        this.time = time;
        this.alertValue = alertValue;
        this.alertNote = alertNote;
        this.pObj = pObj;
    }

    public String getObjectId() { return pObjId; }
    public void setObjectId(String pObjId) { this.pObjId = pObjId; }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getAlertNote() { return alertNote; }
    public void setAlertNote(String alertNote) { this.alertNote = alertNote; }
    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }
    public String getAlertValue() {
        return alertValue;
    }
    public void setAlertValue(String alertValue) {
        this.alertValue = alertValue;
    }
    public ParseObject getObj() {
        return pObj;
    }
    public void setObj(ParseObject pObj) {
        this.pObj = pObj;
    }
}
