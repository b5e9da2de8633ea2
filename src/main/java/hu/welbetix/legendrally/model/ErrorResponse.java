/*
 * Error reply holding a message under error and the related event identifier under event_id, both
 * as strings.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ErrorResponse implements Serializable {

    @SerializedName("error")
    public String error;

    @SerializedName("event_id")
    public String eventId;

}
