package kd.mmc.mrp.model.date;

import java.util.Calendar;

public class OrgBasedCalendarModel {

    /**
     * Moves the calendar to the start of its day.
     */
    public static void nomalize(Calendar calendar) {
        // HOUR_OF_DAY, not HOUR, so afternoon times also fall back to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
