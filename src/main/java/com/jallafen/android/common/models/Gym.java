/*
 * Parses a gym record from JSON into fields with non-null defaults, and formats a one-line summary
 * of its name and location. Timestamps arrive as seconds and are kept as Joda DateTime values.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Gym implements Serializable {

    protected Long gymId = 0L;
    protected String address = "";
    protected String address2 = "";
    protected String city = "";
    protected String state = "";
    protected String country = "";
    protected String name = "";
    protected String zip = "";
    protected String phone = "";
    /**
     * Both timestamps default to the epoch, DateTime(0L), when the JSON omits them.
     */
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);

    /*
     * Constructors
     */

    public Gym(JSONObject jsonData) {
        if (jsonData.getLong("id") != null)
            this.gymId = jsonData.getLong("id");

        if (jsonData.getString("address") != null)
            this.address = jsonData.getString("address");

        if (jsonData.getString("address2") != null)
            this.address2 = jsonData.getString("address2");

        if (jsonData.getString("city") != null)
            this.city = jsonData.getString("city");

        if (jsonData.getString("state") != null)
            this.state = jsonData.getString("state");

        if (jsonData.getString("country") != null)
            this.country = jsonData.getString("country");

        if (jsonData.getString("name") != null)
            this.name = jsonData.getString("name");

        if (jsonData.getString("zip") != null)
            this.zip = jsonData.getString("zip");

        if (jsonData.getString("phone") != null)
            this.phone = jsonData.getString("phone");

        // created_at is read as seconds since the epoch and multiplied by 1000 to get the
        // milliseconds DateTime expects. For example, 1500000000 becomes 1500000000000 ms.
        if (jsonData.getLong("created_at") != null) {
            Long created_at = jsonData.getLong("created_at");
            if (created_at != null) {
                this.createdAt = new DateTime(created_at * 1000L);
            }
        }

        if (jsonData.getLong("updated_at") != null) {
            Long updated_at = jsonData.getLong("updated_at");
            if (updated_at != null) {
                this.updatedAt = new DateTime(updated_at * 1000L);
            }
        }
    }

    /*
     * Getters
     */

    public Long getGymId() { return gymId; }
    public String getAddress() { return address; }
    public String getAddress2() { return address2; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getCountry() { return country; }
    public String getName() { return name; }
    public String getZip() { return zip; }
    public String getPhone() { return phone; }
    public DateTime getCreatedAt() { return createdAt; }
    public DateTime getUpdatedAt() { return updatedAt; }

    /**
     * Starts with the name and a space, then appends each non-empty part in turn. Address,
     * address2 and city are each followed by ", ", and state gets nothing after it. Name N,
     * address A, city C and state S give "N A, C, S", and with no state the result ends in ", ".
     * Zip, country and phone are not included.
     */
    public String gymSummary() {
        String gymInfo = this.name + " ";
        if(StringUtils.stringNotNullOrEmpty(this.address))
            gymInfo += this.address + ", ";
        if(StringUtils.stringNotNullOrEmpty(this.address2))
            gymInfo += this.address2 + ", ";
        if(StringUtils.stringNotNullOrEmpty(this.city))
            gymInfo += this.city + ", ";
        if(StringUtils.stringNotNullOrEmpty(this.state))
            gymInfo += this.state;
        return gymInfo;
    }
}
