// Stand-in for the treasury base module's DateUtils: date arithmetic in the default time zone; a null date gives null.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.UnaryOperator;

public class DateUtils {

    private static LocalDateTime toLocal(Date date) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static Date shift(Date date, UnaryOperator<LocalDateTime> change) {
        return date == null ? null : Date.from(change.apply(toLocal(date)).atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in the form " + pattern + ": " + text, e);
        }
    }

    /** 00:00 of the day. */
    public static Date truncateDate(Date date) {
        return shift(date, t -> t.toLocalDate().atStartOfDay());
    }

    /** The start (00:00) or the end (23:59:59.999) of the day. */
    public static Date getDataFormat(Date date, boolean start) {
        return shift(date, t -> start ? t.toLocalDate().atStartOfDay() : t.toLocalDate().atTime(LocalTime.MAX));
    }

    public static Date getNextDay(Date date, int days) {
        return shift(date, t -> t.plusDays(days));
    }

    /** The same time the given number of days earlier. */
    public static Date getLastDay(Date date, int days) {
        return shift(date, t -> t.minusDays(days));
    }

    /** The same day and time the given number of months earlier (the month's last day when it is shorter). */
    public static Date getLastMonth(Date date, int months) {
        return shift(date, t -> t.minusMonths(months));
    }

    /** 00:00 on the first day of the month months away (negative: earlier). */
    public static Date getFirstDateOfAnyMonth(Date date, int months) {
        return shift(date, t -> YearMonth.from(t).plusMonths(months).atDay(1).atStartOfDay());
    }

    /** 00:00 on the last day of the month months away (negative: earlier). */
    public static Date getLastDateOfAnyMonth(Date date, int months) {
        return shift(date, t -> YearMonth.from(t).plusMonths(months).atEndOfMonth().atStartOfDay());
    }

    public static Date getFirstDayOfMonth(Date date) {
        return getFirstDateOfAnyMonth(date, 0);
    }

    /**
     * The calendar term from start to end as years, months and days, e.g. "1y6m15d"; zero parts are
     * left out and equal days give "0d". An end before the start gives the term back, prefixed "-".
     * A missing date gives "".
     */
    public static String getDiff_ymd(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        LocalDate from = toLocal(start).toLocalDate();
        LocalDate to = toLocal(end).toLocalDate();
        if (to.isBefore(from)) {
            return "-" + getDiff_ymd(end, start);
        }
        Period p = Period.between(from, to);
        String term = (p.getYears() > 0 ? p.getYears() + "y" : "") + (p.getMonths() > 0 ? p.getMonths() + "m" : "")
                + (p.getDays() > 0 ? p.getDays() + "d" : "");
        return term.isEmpty() ? "0d" : term;
    }
}
