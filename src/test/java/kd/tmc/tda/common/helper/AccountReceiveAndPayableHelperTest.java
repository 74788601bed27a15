/*
 * Checks how AccountReceiveAndPayableHelper picks payment months and narrows a summary data set by
 * them. Each test starts from the org view and data of SettleDataHelperTest. It adds eight
 * tda_arap_sumbill rows that differ in month, bill type and org, and passes a four-row summary
 * keyed by side and month to getAfterFilterDataSet. The params map carries the query date in and
 * holds the chosen key under "params" afterwards, so each call gets a fresh map.
 */
package kd.tmc.tda.common.helper;

import static kd.tmc.tda.common.helper.SettleDataHelperTest.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.tmc.tda.common.TestData;

class AccountReceiveAndPayableHelperTest {
    /**
     * Each summary row joins a side and a month in its param text; the amounts 1 to 4 let an
     * assertion tell which row survived.
     */
    static final RowMeta META = new RowMeta(new String[]{"param", "amount"}, new DataType[]{DataType.StringType, DataType.BigDecimalType});

    static DataSet summary() {
        return Algo.create("t").createDataSetBuilder(META).append(new Object[]{"allside_2024-04", 1}).append(new Object[]{"allside_2024-02", 2})
                .append(new Object[]{"customer_2024-04", 3}).append(new Object[]{"customer_2024-02", 4}).build();
    }

    static Map<String, Object> params() {
        // Starts from the cash-fund params (org view 10 and base currency 1) and adds a query date
        // in May 2024.
        Map<String, Object> p = CashFundsDataHelperTest.params();
        p.put("querydate", "2024-05-15");
        return p;
    }

    @BeforeEach
    void setUp() {
        // Org 900 lies outside the org view, so bill 8 shows whether the view limits the month
        // lookup.
        new SettleDataHelperTest().setUp();
        TestData.sql("INSERT INTO bos_org (id, name) VALUES (900, 'outside')",
                "INSERT INTO tda_arap_sumbill (id, org, paymentday, billtype) VALUES (1, 101, '2024-02', 'ar_finarbill'),"
                        // newest month in the window, by each of the other three bill types
                        + " (2, 102, '2024-04', 'cas_paybill'), (3, 100, '2024-04', 'ap_finapbill'), (4, 101, '2024-04', 'cas_recbill'),"
                        // the query month, before the window, another bill type, an org outside the view
                        + " (5, 101, '2024-05', 'ar_finarbill'), (6, 101, '2024-01', 'ar_finarbill'), (7, 101, '2024-03', 'other'),"
                        + " (8, 900, '2024-03', 'ar_finarbill')");
    }

    @Test
    void theNewestMonthWithDataNarrowsTheSummary() {
        // With a window of 3 months before the query day, only April and February hold bills of
        // the counted types inside view 10, and they come newest first. January lies before the
        // window, May is the query month, and March has only bill 7 of another type and bill 8 of
        // org 900.
        assertEquals(Arrays.asList("2024-04", "2024-02"), AccountReceiveAndPayableHelper.getPaymentDays(SettleDataHelperTest.DAY, 3, 10L));
        Map<String, Object> p = params();
        // With no side and no month given and a window of 3, the newest month April and the side
        // "allside" select "allside_2024-04", so only amount 1 is left.
        assertEquals(Collections.singletonList("1"), rows(AccountReceiveAndPayableHelper.getAfterFilterDataSet(summary(), null, null, 3, p), "amount"));
        assertEquals("allside_2024-04", p.get("params"));
    }

    @Test
    void emptyInputsNoMonthsAndAGivenMonth() {
        // No row passes this filter because the amounts top out at 4; the result must still be
        // empty and keep the input's field names.
        DataSet empty = AccountReceiveAndPayableHelper.getAfterFilterDataSet(summary().filter("amount > 9"), null, null, 3, params());
        assertTrue(empty.isEmpty());
        assertArrayEquals(META.getFieldNames(), empty.getRowMeta().getFieldNames());
        // March holds only another bill type and an org outside the view: the set comes back unfiltered
        Map<String, Object> april = params();
        april.put("querydate", "2024-04-15");
        // A query date in April and a window of one month leave only March, which has no
        // qualifying bills, so all four rows come back.
        assertEquals(4, rows(AccountReceiveAndPayableHelper.getAfterFilterDataSet(summary(), "customer", "", 1, april), "amount").size());
        // A window of zero months yields no payment days at all.
        assertTrue(AccountReceiveAndPayableHelper.getPaymentDays(SettleDataHelperTest.DAY, 0, 10L).isEmpty());
        // An explicit month "2024-02" with side "customer" selects "customer_2024-02" directly, so
        // only amount 4 is left.
        assertEquals(Collections.singletonList("4"),
                rows(AccountReceiveAndPayableHelper.getAfterFilterDataSet(summary(), "customer", "2024-02", 0, params()), "amount"));
    }
}
