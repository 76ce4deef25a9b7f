/*
 * Holds one pending Bluetooth LE operation as a type, service and characteristic UUID strings, a
 * descriptor, a value, a long time and a write type. It only stores and returns what it is given.
 * No field is checked, parsed or converted, so UUIDs stay as text until a caller turns them into
 * UUID objects.
 */
package com.quavarel.companion;

public class BLEQueue {
    
    private String type, uuidService, uuidChar, desc, writeType;
    private String value;
    private long time;
    /**
     * Package-private, so only classes in this package can create entries. value comes between
     * desc and time here, unlike the field order, so positional callers must follow this parameter
     * list.
     */
    BLEQueue(String type, String uuidService, String uuidChar, String desc, String value, long time,
             String writeType) {

        this.type = type;
        this.uuidService = uuidService;
        this.uuidChar = uuidChar;
        this.desc = desc;
        this.value = value;
        this.time = time;
        this.writeType = writeType;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getUuidService() {
        return uuidService;
    }
    public void setUuidService(String uuidService) {
        this.uuidService = uuidService;
    }
    public String getUuidChar() {
        return uuidChar;
    }
    public void setUuidChar(String uuidChar) {
        this.uuidChar = uuidChar;
    }
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public String getWriteType() {
        return writeType;
    }
    public void setWriteType(String writeType) {
        this.writeType = writeType;
    }
}
