/*
 * Stand-in for the HR platform's HRDateTimeUtils.
 */
package kd.hr.hbp.common.util;

import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {
    /** The date with its time of day dropped (midnight), or null for null. */
    public static Date dateFormatDate(Date date) {
        if (date == null) {
            return null;
        }
        ZoneId zone = ZoneId.systemDefault();
        return Date.from(date.toInstant().atZone(zone).toLocalDate().atStartOfDay(zone).toInstant());
    }

    /** The date at midnight, as dateFormatDate. */
    public static Date truncateDate(Date date) {
        return dateFormatDate(date);
    }
}
