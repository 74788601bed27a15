/*
 * Tests enum lookups. GuaranteeTermEnum matches a "NyNmNd" term string, as DateUtils.getDiff_ymd
 * builds it from two dates, to a term bucket. A term of exactly 1, 3 or 5 years falls into the
 * lower bucket, and null, empty, negative or malformed text falls to UNKNOWN. Index lookups return
 * UNKNOWN for an unknown or null index. CurrencyTypeEnum number lookups match case exactly and
 * fall back to OTHER, while type lookups return null on a miss. The last test checks option lists
 * and a value map.
 */
package kd.tmc.tda.common.enums;

import static kd.tmc.tda.common.enums.GuaranteeTermEnum.IN_ONEYEAR;
import static kd.tmc.tda.common.enums.GuaranteeTermEnum.MORE_THEN_FIVEYEAR;
import static kd.tmc.tda.common.enums.GuaranteeTermEnum.ONEYEAR_TO_THREEEYEAR;
import static kd.tmc.tda.common.enums.GuaranteeTermEnum.THREEEYEAR_TO_FIVEYEAR;
import static kd.tmc.tda.common.enums.GuaranteeTermEnum.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.fbp.common.util.DateUtils;

class EnumsTest {

    private static Date day(String iso) {
        // Local midnight, so the difference between two days is a whole number of days.
        return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static GuaranteeTermEnum term(String from, String to) {
        // Runs the term through the same string form used in production before bucketing it.
        return GuaranteeTermEnum.matchExp(DateUtils.getDiff_ymd(day(from), day(to)));
    }

    @Test
    void contractTermBetweenTwoDatesFallsInItsBucket() {
        assertSame(ONEYEAR_TO_THREEEYEAR, term("2024-01-01", "2025-07-16")); // 1y6m15d
        assertSame(IN_ONEYEAR, term("2024-01-01", "2024-03-11"));            // 2m10d
        assertSame(IN_ONEYEAR, term("2024-01-01", "2024-01-01"));            // 0d
        assertSame(THREEEYEAR_TO_FIVEYEAR, term("2021-05-01", "2025-05-02")); // 4y1d
        assertSame(MORE_THEN_FIVEYEAR, term("2014-02-01", "2025-03-01"));    // 11y1m
        assertTrue(GuaranteeTermEnum.isMatch("1y6m15d"));
    }

    @Test
    void termBoundariesGoToTheFirstDeclaredBucketAndTheRestFallBack() {
        // Exactly one year counts as within a year; one more day, as in "1y1d", moves to the next
        // bucket.
        assertSame(IN_ONEYEAR, GuaranteeTermEnum.matchExp("1y"));
        assertSame(IN_ONEYEAR, GuaranteeTermEnum.matchExp("11m30d"));
        assertSame(ONEYEAR_TO_THREEEYEAR, GuaranteeTermEnum.matchExp("1y1d"));
        assertSame(ONEYEAR_TO_THREEEYEAR, GuaranteeTermEnum.matchExp("3y"));
        assertSame(THREEEYEAR_TO_FIVEYEAR, GuaranteeTermEnum.matchExp("3y1d"));
        assertSame(THREEEYEAR_TO_FIVEYEAR, GuaranteeTermEnum.matchExp("5y"));
        assertSame(MORE_THEN_FIVEYEAR, GuaranteeTermEnum.matchExp("5y1m"));
        // Each of these fails both methods: "12m" is refused instead of being read as a year, and
        // a negative or non-numeric term is refused.
        for (String s : new String[]{null, "", "-3d", "12m", "abc"}) {
            assertSame(UNKNOWN, GuaranteeTermEnum.matchExp(s), s);
            assertFalse(GuaranteeTermEnum.isMatch(s), s);
        }
        assertSame(GuaranteeTermEnum.OVERDUE, GuaranteeTermEnum.getEnumByIndex(0));
        assertSame(MORE_THEN_FIVEYEAR, GuaranteeTermEnum.getEnumByIndex(4));
        // Index 9 matches no constant and gives UNKNOWN, not null.
        assertSame(UNKNOWN, GuaranteeTermEnum.getEnumByIndex(9));
        assertSame(UNKNOWN, GuaranteeTermEnum.getEnumByIndex(null));
    }

    @Test
    void currencyLookupsAndTheOtherFallback() {
        assertSame(CurrencyTypeEnum.HKD, CurrencyTypeEnum.getByNumber("HKD"));
        assertSame(CurrencyTypeEnum.OTHER, CurrencyTypeEnum.getByNumber("OTH"));
        assertSame(CurrencyTypeEnum.OTHER, CurrencyTypeEnum.getByNumber("EUR"));
        // Lower-case "usd" does not match USD and falls back to OTHER.
        assertSame(CurrencyTypeEnum.OTHER, CurrencyTypeEnum.getByNumber("usd"));
        assertSame(CurrencyTypeEnum.OTHER, CurrencyTypeEnum.getByNumber(null));
        assertSame(CurrencyTypeEnum.USD, CurrencyTypeEnum.getByType("1"));
        // A miss on the type gives null, unlike the OTHER fallback on the number.
        assertNull(CurrencyTypeEnum.getByType("5"));
        // Lists the constants in declaration order with OTHER left out.
        assertEquals(List.of(CurrencyTypeEnum.CNY, CurrencyTypeEnum.USD, CurrencyTypeEnum.HKD, CurrencyTypeEnum.ALL),
                CurrencyTypeEnum.nonOtherValues());
    }

    @Test
    void optionLists() {
        assertEquals(List.of("2145830640455643136", "2145834383905517568", "2187788428299786240", "2187788792373762048"),
                BigAmountBizDateEnum.getValues());
        // The map holds one entry per constant, keyed by its value, and each key maps back to its
        // own constant.
        assertEquals(6, DataServiceTypeEnum.VALUE_MAP.size());
        for (DataServiceTypeEnum t : DataServiceTypeEnum.values()) {
            assertSame(t, DataServiceTypeEnum.VALUE_MAP.get(t.getValue()));
        }
        assertSame(DataServiceTypeEnum.QINGTABLE, DataServiceTypeEnum.VALUE_MAP.get("qingtable"));
        assertNull(DataServiceTypeEnum.VALUE_MAP.get("unknown"));
        // Sorted by index, the numbers read day, month, year.
        assertEquals(List.of("day", "month", "year"), Arrays.stream(SettleDateRangeEnum.values())
                .sorted(Comparator.comparing(SettleDateRangeEnum::getIndex)).map(SettleDateRangeEnum::getNumber).toList());
    }
}
