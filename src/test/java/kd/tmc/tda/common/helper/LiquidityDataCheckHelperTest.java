/*
 * Checks LiquidityDataCheckHelper. A query date steps back month by month until the period before
 * it has a liquidity bill with positive assets and debts. The tests also cover how a single period
 * is judged and when a row of indicators counts as empty. Bills are inserted per test for view 10.
 * A plugin for ILiquidityIndicatorDetailInterface may replace the indicator field list while the
 * static replacement is set, and tearDown clears it.
 */
package kd.tmc.tda.common.helper;

import static kd.tmc.tda.common.helper.LiquidityDataCheckHelper.INDICATOR_FIELDS;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.d;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.TestData;

/** Liquidity indicator checks. */
class LiquidityDataCheckHelperTest {
    /**
     * Static so that the plugin instance created through the service registry reads what the test
     * writes.
     */
    static volatile String[] replacement;

    /** Registered in META-INF/services; answers only while a test sets replacement. */
    public static class IndicatorFieldsTestPlugin implements ILiquidityIndicatorDetailInterface {
        @Override
        public String[] resetIndicatorFiles(String[] fields) {
            // Null keeps the helper's own fields, and the last assertion shows that an empty array
            // does too.
            return replacement;
        }
    }

    @BeforeEach
    void setUp() {
        new SettleDataHelperTest().setUp();
    }

    @AfterEach
    void tearDown() {
        replacement = null;
    }

    /**
     * Inserts a liquidity bill for view 10 with the given org, year, period and amounts.
     */
    static void bill(int id, long org, int year, int period, int assets, int debt) {
        TestData.sql("INSERT INTO tda_liquiditybill (id, orgview, org, accountyear, accountperiod, assetsamt, debtamt) VALUES ("
                + id + ", 10, " + org + ", " + year + ", " + period + ", " + assets + ", " + debt + ")");
    }

    /**
     * Builds params for org 101 and view 10 with a query date that may be text, a Date or null.
     */
    static Date real(Object queryDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("org", BusinessDataServiceHelper.loadSingle(101L, "bos_org"));
        params.put("orgview", BusinessDataServiceHelper.loadSingle(10L, "fbd_companysysviewsch"));
        params.put("querydate", queryDate);
        return real(params);
    }

    static Date real(Map<String, Object> params) {
        return LiquidityDataCheckHelper.getRealQueryDate(params);
    }

    @Test
    void theQueryDateStepsBackUpToTwoMonthEndsUntilThePriorPeriodHasAssetsAndDebts() {
        String may = "2024-05-15 10:30:00";
        // another org's April bill and an unusable March bill do not count; February's does: the end of March
        bill(1, 102, 2024, 4, 10, 5);
        // A debt of 0 makes this March bill unusable.
        bill(2, 101, 2024, 3, 10, 0);
        bill(3, 101, 2024, 2, 10, 5);
        // From May 15 the April period is tried first and then March; both fail for org 101, so
        // February's bill moves the date to the end of March.
        assertEquals(d("2024-03-31 00:00:00"), real(may));
        // Once March has debts, the end of April is returned.
        TestData.sql("UPDATE tda_liquiditybill SET debtamt = 5 WHERE id = 2");
        assertEquals(d("2024-04-30 00:00:00"), real(may));
        bill(4, 101, 2024, 4, 10, 5);
        // An April bill for org 101 keeps the query date itself, with the time dropped.
        assertEquals(d("2024-05-15 00:00:00"), real(may));
        // nothing for August, July or June: the date itself
        assertEquals(d("2024-09-20 00:00:00"), real(d("2024-09-20 18:00:00")));
        // a missing or future date becomes today
        Date today = DateUtils.truncateDate(new Date());
        // The cast selects the overload that builds params rather than the one taking a map.
        assertEquals(today, real((Object) null));
        // A date 40 days ahead lies in the future and also becomes today.
        assertEquals(today, real(DateUtils.getNextDay(today, 40)));
    }

    @Test
    void januaryLooksAtDecemberAndBothAmountsMustBePositive() {
        // December 2023 has amounts 1 and 1, and January 2024 has assets of −1 and debts of 5.
        bill(1, 101, 2023, 12, 1, 1);
        bill(2, 101, 2024, 1, -1, 5);
        // A January date looks at December of the previous year, where both amounts are positive.
        assertTrue(LiquidityDataCheckHelper.checkCurAssetsDebtRate(10L, 101L, d("2024-01-10 00:00:00")));
        // A February date looks at January, whose assets of −1 fail.
        assertFalse(LiquidityDataCheckHelper.checkCurAssetsDebtRate(10L, 101L, d("2024-02-10 00:00:00")));
        // Org 102 has no bills, so its period fails.
        assertFalse(LiquidityDataCheckHelper.checkCurAssetsDebtRate(10L, 102L, d("2024-01-10 00:00:00")));
    }

    @Test
    void aRowIsEmptyWhenEveryIndicatorIsNullOrZeroAndAPluginMayNameTheIndicators() {
        DataType[] types = new DataType[INDICATOR_FIELDS.length];
        Arrays.fill(types, DataType.BigDecimalType);
        Object[] zeros = new Object[INDICATOR_FIELDS.length];
        Arrays.fill(zeros, BigDecimal.ZERO);
        // The first indicator is null and the rest are zero, so the row is empty.
        zeros[0] = null;
        Object[] quick = zeros.clone();
        // The third indicator at 0.5 makes this row non-empty.
        quick[2] = new BigDecimal("0.5");
        List<Row> rows = new ArrayList<>();
        Algo.create("t").createDataSetBuilder(new RowMeta(INDICATOR_FIELDS, types)).append(zeros).append(quick).build().forEach(rows::add);

        // Without a plugin answer the very same array comes back.
        assertSame(INDICATOR_FIELDS, LiquidityDataCheckHelper.resetIndicatorFields(INDICATOR_FIELDS));
        assertTrue(LiquidityDataCheckHelper.isEmptyRow(rows.get(0)));
        assertFalse(LiquidityDataCheckHelper.isEmptyRow(rows.get(1)));

        // Once the plugin names two fields, the 0.5 in the third field is no longer looked at, so
        // the second row counts as empty too.
        replacement = new String[]{"assetsdebtrate", "intdebtrate"};
        assertArrayEquals(replacement, LiquidityDataCheckHelper.resetIndicatorFields(INDICATOR_FIELDS));
        assertTrue(LiquidityDataCheckHelper.isEmptyRow(rows.get(1)));
        // An empty array from the plugin is ignored and the original fields come back.
        replacement = new String[0];
        assertSame(INDICATOR_FIELDS, LiquidityDataCheckHelper.resetIndicatorFields(INDICATOR_FIELDS));
    }
}
