/*
 * Builds the date windows of the financing-cost and investment analyses: for a query date, one
 * {start, end} pair per range (year, half year, season, month to date), in ascending order of
 * start, so [0][0] opens the widest window and [size-1][1] closes it.
 */
package kd.tmc.tda.common.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.DateRangeEnum;

/**
 * 融资成本/金融投资 查询日期区间
 */
public class FinanceCostDateHelper {

    /**
     * 查询日期取当天零点（新的日期对象，不改动入参）
     */
    public static Date getNewDate(Date queryDate) {
        return DateUtils.truncateDate(queryDate);
    }

    /**
     * 本年、本半年、本季、本月 至查询日的区间，开始日期升序
     */
    public static List<Object[]> getAllQueryDateList(Date queryDate) {
        List<Object[]> dateList = new ArrayList<>(4);
        for (DateRangeEnum range : DateRangeEnum.values()) {
            dateList.add(getDatePair(queryDate, range));
        }
        return dateList;
    }

    /**
     * 指定区间（DateRangeEnum 的值）至查询日的区间；未知的值取全部区间
     */
    public static List<Object[]> getInvestQueryDateList(Date queryDate, String rangeValue) {
        for (DateRangeEnum range : DateRangeEnum.values()) {
            if (range.getValue().equals(rangeValue)) {
                return Collections.singletonList(getDatePair(queryDate, range));
            }
        }
        return getAllInvestQueryDateList(queryDate);
    }

    public static List<Object[]> getAllInvestQueryDateList(Date queryDate) {
        return getAllQueryDateList(queryDate);
    }

    private static Object[] getDatePair(Date queryDate, DateRangeEnum range) {
        Date end = getNewDate(queryDate);
        LocalDate day = end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        int month = day.getMonthValue();
        switch (range) {
            case YEAR:
                month = 1;
                break;
            case HALF_YEAR:
                month = month <= 6 ? 1 : 7;
                break;
            case SEASON:
                month = (month - 1) / 3 * 3 + 1;
                break;
            default:
                break;
        }
        LocalDate start = LocalDate.of(day.getYear(), month, 1);
        return new Object[]{Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant()), end};
    }
}
