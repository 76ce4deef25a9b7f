package com.quavarel.companion.resources.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson binding for one location record. The serialized names must match the JSON keys exactly,
 * including the underscores in the FK_ keys and the all-caps GUID and UID. A mismatch leaves the
 * field null without any error.
 */
public class LocationResult {

    /**
     * Integer fields are boxed so that an absent key reads as null rather than zero. Callers must
     * null-check before unboxing, or they risk a NullPointerException.
     */
    @SerializedName("Id")
    @Expose
    private Integer id;
    @SerializedName("StationId")
    @Expose
    private String stationId;
    @SerializedName("BeaconName")
    @Expose
    private String beaconName;
    /**
     * The coordinates are boxed Integers, so a JSON number with a fractional part fails Gson
     * parsing instead of being truncated.
     */
    @SerializedName("XCoord")
    @Expose
    private Integer xCoord;
    @SerializedName("YCoord")
    @Expose
    private Integer yCoord;
    @SerializedName("BeaconId")
    @Expose
    private String beaconId;
    @SerializedName("MapPointer")
    @Expose
    private String mapPointer;
    @SerializedName("AccountId")
    @Expose
    private Integer accountId;
    /**
     * The timestamp is kept as the raw string from the payload. No date parsing happens here, so
     * any format handling belongs to the caller.
     */
    @SerializedName("Timestamp")
    @Expose
    private String timestamp;
    /**
     * Fields typed as Object take whatever JSON shape arrives. Gson maps a number to Double, a
     * string to String, an object to a Map and an array to a List. Callers must check the type
     * before casting.
     */
    @SerializedName("BeaconMake")
    @Expose
    private Object beaconMake;
    @SerializedName("BeaconModel")
    @Expose
    private Object beaconModel;
    @SerializedName("Department")
    @Expose
    private Object department;
    @SerializedName("DeviceType")
    @Expose
    private Object deviceType;
    /**
     * Even when this holds a whole number, Gson yields a Double for it because the field is typed
     * as Object.
     */
    @SerializedName("FeetEstimation")
    @Expose
    private Object feetEstimation;
    @SerializedName("StationCommonName")
    @Expose
    private String stationCommonName;
    /**
     * The field names gUID, uID and fKBeaconDevice produce the accessors getGUID, getUID and
     * getFKBeaconDevice. Only the SerializedName strings control JSON mapping, so accessor names
     * can change freely.
     */
    @SerializedName("GUID")
    @Expose
    private Object gUID;
    @SerializedName("UID")
    @Expose
    private Object uID;
    @SerializedName("FK_BeaconDevice")
    @Expose
    private Object fKBeaconDevice;
    @SerializedName("FK_StationDevice")
    @Expose
    private Object fKStationDevice;
    /**
     * The map link is an Object, not a String, so it is not guaranteed to be text. Check that it
     * is a String before using it as a URL.
     */
    @SerializedName("MapUrl")
    @Expose
    private Object mapUrl;

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The Id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The stationId
     */
    public String getStationId() {
        return stationId;
    }

    /**
     * 
     * @param stationId
     *     The StationId
     */
    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * 
     * @return
     *     The beaconName
     */
    public String getBeaconName() {
        return beaconName;
    }

    /**
     * 
     * @param beaconName
     *     The BeaconName
     */
    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    /**
     * 
     * @return
     *     The xCoord
     */
    public Integer getXCoord() {
        return xCoord;
    }

    /**
     * 
     * @param xCoord
     *     The XCoord
     */
    public void setXCoord(Integer xCoord) {
        this.xCoord = xCoord;
    }

    /**
     * 
     * @return
     *     The yCoord
     */
    public Integer getYCoord() {
        return yCoord;
    }

    /**
     * 
     * @param yCoord
     *     The YCoord
     */
    public void setYCoord(Integer yCoord) {
        this.yCoord = yCoord;
    }

    /**
     * 
     * @return
     *     The beaconId
     */
    public String getBeaconId() {
        return beaconId;
    }

    /**
     * 
     * @param beaconId
     *     The BeaconId
     */
    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    /**
     * 
     * @return
     *     The mapPointer
     */
    public String getMapPointer() {
        return mapPointer;
    }

    /**
     * 
     * @param mapPointer
     *     The MapPointer
     */
    public void setMapPointer(String mapPointer) {
        this.mapPointer = mapPointer;
    }

    /**
     * 
     * @return
     *     The accountId
     */
    public Integer getAccountId() {
        return accountId;
    }

    /**
     * 
     * @param accountId
     *     The AccountId
     */
    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    /**
     * 
     * @return
     *     The timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * 
     * @param timestamp
     *     The Timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 
     * @return
     *     The beaconMake
     */
    public Object getBeaconMake() {
        return beaconMake;
    }

    /**
     * 
     * @param beaconMake
     *     The BeaconMake
     */
    public void setBeaconMake(Object beaconMake) {
        this.beaconMake = beaconMake;
    }

    /**
     * 
     * @return
     *     The beaconModel
     */
    public Object getBeaconModel() {
        return beaconModel;
    }

    /**
     * 
     * @param beaconModel
     *     The BeaconModel
     */
    public void setBeaconModel(Object beaconModel) {
        this.beaconModel = beaconModel;
    }

    /**
     * 
     * @return
     *     The department
     */
    public Object getDepartment() {
        return department;
    }

    /**
     * 
     * @param department
     *     The Department
     */
    public void setDepartment(Object department) {
        this.department = department;
    }

    /**
     * 
     * @return
     *     The deviceType
     */
    public Object getDeviceType() {
        return deviceType;
    }

    /**
     * 
     * @param deviceType
     *     The DeviceType
     */
    public void setDeviceType(Object deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * 
     * @return
     *     The feetEstimation
     */
    public Object getFeetEstimation() {
        return feetEstimation;
    }

    /**
     * 
     * @param feetEstimation
     *     The FeetEstimation
     */
    public void setFeetEstimation(Object feetEstimation) {
        this.feetEstimation = feetEstimation;
    }

    /**
     * 
     * @return
     *     The stationCommonName
     */
    public String getStationCommonName() {
        return stationCommonName;
    }

    /**
     * 
     * @param stationCommonName
     *     The StationCommonName
     */
    public void setStationCommonName(String stationCommonName) {
        this.stationCommonName = stationCommonName;
    }

    /**
     * 
     * @return
     *     The gUID
     */
    public Object getGUID() {
        return gUID;
    }

    /**
     * 
     * @param gUID
     *     The GUID
     */
    public void setGUID(Object gUID) {
        this.gUID = gUID;
    }

    /**
     * 
     * @return
     *     The uID
     */
    public Object getUID() {
        return uID;
    }

    /**
     * 
     * @param uID
     *     The UID
     */
    public void setUID(Object uID) {
        this.uID = uID;
    }

    /**
     * 
     * @return
     *     The fKBeaconDevice
     */
    public Object getFKBeaconDevice() {
        return fKBeaconDevice;
    }

    /**
     * 
     * @param fKBeaconDevice
     *     The FK_BeaconDevice
     */
    public void setFKBeaconDevice(Object fKBeaconDevice) {
        this.fKBeaconDevice = fKBeaconDevice;
    }

    /**
     * 
     * @return
     *     The fKStationDevice
     */
    public Object getFKStationDevice() {
        return fKStationDevice;
    }

    /**
     * 
     * @param fKStationDevice
     *     The FK_StationDevice
     */
    public void setFKStationDevice(Object fKStationDevice) {
        this.fKStationDevice = fKStationDevice;
    }

    /**
     * 
     * @return
     *     The mapUrl
     */
    public Object getMapUrl() {
        return mapUrl;
    }

    /**
     * 
     * @param mapUrl
     *     The MapUrl
     */
    public void setMapUrl(Object mapUrl) {
        this.mapUrl = mapUrl;
    }

}
