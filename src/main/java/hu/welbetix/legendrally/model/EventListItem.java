/*
 * Display model for one list entry: the constructor parses start and end from year-month-day text,
 * decides once whether the current moment lies strictly between them, and the getters reformat
 * both dates with dot-and-space separators.
 */
package hu.welbetix.legendrally.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventListItem {

    private Integer id;
    private String name;
    private Date start;
    private Date end;
    private String cover;
    private boolean isActive;

    public EventListItem(Integer id, String name, String strStart, String strEnd, String cover) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        this.id = id;
        this.name = name;
        try {
            this.start = sdf.parse(strStart);
            this.end = sdf.parse(strEnd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.cover = cover;
        // isActive is fixed here and never refreshed; both dates parse to the start of their day
        // in the default time zone, so the end day itself counts as inactive from its first
        // instant.
        final Date now = new Date();
        if (now.after(this.start) && now.before(this.end)) {
            this.isActive = true;
        } else {
            this.isActive = false;
        }
    }

    public Integer getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getStart() {
        // A new formatter per call avoids sharing one SimpleDateFormat, which is not thread-safe.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy. MM. dd");
        return sdf.format(this.start);
    }

    public String getEnd() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy. MM. dd");
        return sdf.format(this.end);
    }

    public String getCover() {
        return this.cover;
    }

    public boolean isActive() {
        return this.isActive;
    }

}
