/*
 * Holds one EPG listing for a channel, parsed from a JSON object by fromJSON. The title arrives
 * Base64-encoded and is decoded as UTF-8, while the start and end times are kept as the raw
 * strings. For each listing marked as archived, the date part of its start time is reformatted and
 * added once to the static epgListingDates vector. Calls from separate channels or requests
 * therefore accumulate dates in that vector. The timestamp fields are not set by fromJSON; only
 * their setters write them.
 */
package com.brivebex.stalkeremu;

import android.util.Base64;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

public class ChannelEpgListings implements Serializable {

    private static final String TAG = "ChannelEpgListings";
    private static final long serialVersionUID = -2385882616451670852L;
    private String title;
    private String startTime;
    private String endTime;
    private String hasArchive;
    private long startTimeStamp;
    private long endTimeStamp;

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setStartTimeStamp(long startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    public long getEndTimeStamp() {
        return endTimeStamp;
    }

    public void setEndTimeStamp(long endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }

    /**
     * Shared across all instances and calls. It is never cleared here, so dates pile up until some
     * caller resets it.
     */
    public static Vector<String> epgListingDates = new Vector<>();
    /**
     * Returns null if any required key is missing or any decode or parse step throws, so callers
     * must check the result. The dates vector is updated only after every field has been read.
     */
    public static ChannelEpgListings fromJSON(JSONObject obj)  {
        ChannelEpgListings catchupListing = new ChannelEpgListings();
        try{
            String encodedTitile = obj.getString("title");
            byte[] data = Base64.decode(encodedTitile, Base64.DEFAULT);
            catchupListing.title = new String(data, "UTF-8");
            catchupListing.hasArchive = obj.getString("has_archive");
            catchupListing.startTime = obj.getString("start");
            catchupListing.endTime = obj.getString("end");
            // Only archived listings contribute dates. For a start value whose part before the
            // first space is in yyyy-MM-dd form, that part becomes dd MMM yyyy, with the month
            // abbreviation taken from the default locale.
            if(catchupListing.hasArchive.equals("1")) {
                String[] parts = catchupListing.startTime.split(" ");
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(parts[0]);
                parts[0] = new SimpleDateFormat("dd MMM yyyy").format(date) ;
                // Keeps each formatted date only once. The list preserves the order in which dates
                // first appear.
                if(!epgListingDates.contains(parts[0])){
                    epgListingDates.add(parts[0]);

                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return catchupListing;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getHasArchive() {
        return hasArchive;
    }

    public void setHasArchive(String hasArchive) {
        this.hasArchive = hasArchive;
    }

}
