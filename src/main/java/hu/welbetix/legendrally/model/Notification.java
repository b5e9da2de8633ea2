package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

/**
 * A message kept as JSON under the "Notification" preference until the main screen shows it.
 */
public class Notification {

    @SerializedName("title")
    public String title;

    @SerializedName("message")
    public String message;

    public Notification(String title, String message) {
        this.title = title;
        this.message = message;
    }

}
