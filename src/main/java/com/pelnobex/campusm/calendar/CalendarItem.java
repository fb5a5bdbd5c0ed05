/*
 * Immutable holder for one calendar row as DataHelper.getCalendarItemFromEventRef reads it; start
 * and end are null when the stored times are null.
 */
package com.pelnobex.campusm.calendar;

import java.util.Date;

/** One row of the calendar table. */
public class CalendarItem {

    /**
     * Primary key of the calendar table.
     */
    private final String eventRef;
    private final String locCode;
    private final Date start;
    private final Date end;
    /**
     * Class name that DataHelper.getATMString puts in place of "{className}".
     */
    private final String desc1;

    public CalendarItem(String eventRef, String locCode, Date start, Date end, String desc1) {
        this.eventRef = eventRef;
        this.locCode = locCode;
        this.start = start;
        this.end = end;
        this.desc1 = desc1;
    }

    public String getEventRef() {
        return eventRef;
    }

    public String getLocCode() {
        return locCode;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getDesc1() {
        return desc1;
    }
}
