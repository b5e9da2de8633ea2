/*
 * Wraps a list of events; lacking @SerializedName, Gson maps the field by its own name, events.
 */
package hu.welbetix.legendrally.model;

import java.util.ArrayList;

@SuppressWarnings("unused")

public class EventsResponse {

    public ArrayList<EventResponse> events;

}
