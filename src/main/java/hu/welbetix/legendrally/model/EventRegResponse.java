/*
 * Registration reply carrying only the event identifier, read from event_id as a string.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"unused", "NullableProblems"})
public class EventRegResponse implements Serializable {

    @SerializedName("event_id")
    public String eventId;

}
