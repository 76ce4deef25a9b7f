/*
 * Holds one account record for Gson: each field is read from and written to the JSON key named in
 * its SerializedName, whatever the Java field is called. Getters and setters only assign and
 * return, with no checks.
 */
package com.quavarel.companion.resources.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Account {

    /**
     * Boxed Integer, so a missing or null AccountId stays null rather than 0.
     */
    @SerializedName("AccountId")
    @Expose
    private Integer accountId;
    /**
     * Key matching is case-sensitive, so a key spelled other than MongoId leaves this null.
     */
    @SerializedName("MongoId")
    @Expose
    private String mongoId;
    @SerializedName("AccountName")
    @Expose
    private String accountName;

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
     *     The mongoId
     */
    public String getMongoId() {
        return mongoId;
    }

    /**
     * 
     * @param mongoId
     *     The MongoId
     */
    public void setMongoId(String mongoId) {
        this.mongoId = mongoId;
    }

    /**
     * 
     * @return
     *     The accountName
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * 
     * @param accountName
     *     The AccountName
     */
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

}
