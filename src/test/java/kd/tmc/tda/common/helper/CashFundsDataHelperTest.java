/*
 * Checks how CashFundsDataHelper gathers fund balances for orgs under view 10 and marks rows that
 * offset within the group. funds() adds institutions of each type, five accounts and seven
 * balances. A plugin registered for ICashCommonSourceReBuildInterface may replace the built set,
 * and the static replace flag decides whether it does; tearDown resets the flag. Results are
 * cached per view, day and flag, so later calls in a test can reuse the first query. The
 * settlement-centre parameter decides whether settlement-centre rows stay.
 */
package kd.tmc.tda.common.helper;

import static kd.tmc.tda.common.helper.SettleDataHelperTest.d;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.tmc.tda.extpoint.cash.ICashCommonSourceReBuildInterface;
import kd.tmc.tda.common.TestData;

class CashFundsDataHelperTest {
    static final Date DAY = d("2024-05-15 00:00:00");
    static final List<Long> ORGS = Arrays.asList(101L, 102L);
    /**
     * Output columns compared by the assertions, in this order.
     */
    static final String[] COLS = {"company", "accountbank", "finorgtype", "isoffset", "isdomestic", "isdomestic_fund", "amount"};
    /**
     * Static so that the plugin instance created through the service registry reads what the test
     * writes; tearDown clears it.
     */
    static volatile boolean replace;

    /** Registered in META-INF/services; answers only while a test sets replace: keeps the overseas rows. */
    public static class CashRebuildTestPlugin implements ICashCommonSourceReBuildInterface {
        @Override
        public DataSet rebuildDataSet(DataSet ds) {
            // A null return keeps the helper's own set, so tests that leave replace off see
            // unchanged data.
            return replace ? ds.filter("isdomestic = '0'") : null;
        }
    }

    static Map<String, Object> params() {
        Map<String, Object> p = new HashMap<>();
        // The helper takes the org view as a loaded entity under "orgview" and the base currency
        // id under "basecurrency".
        p.put("orgview", BusinessDataServiceHelper.loadSingle(10L, "fbd_companysysviewsch"));
        p.put("basecurrency", 1L);
        return p;
    }

    /** The three org view of SettleDataHelperTest plus banks of each institution type and one balance per account. */
    static void funds() {
        // Type "3" is treated as a finance company by the assertions: 207 belongs to org 101 and
        // 209 to org 100. Bank 208, of type 1, is treated as a settlement centre. Balance 7 is
        // dated in March and only the trend set uses it.
        TestData.sql("INSERT INTO bd_finorgtype (id, name, \"type\") VALUES (3, 'fincompany', '3')",
                "INSERT INTO bd_finorginfo (id, name, finorgtype, country, org) VALUES (207, 'fc101', 3, 1, 101), (208, 'sc102', 1, 1, 102),"
                        + " (209, 'fc100', 3, 1, 100)",
                "INSERT INTO bd_accountbanks (id, bankaccountnumber, company, bank) VALUES (302, 'A302', 101, 202), (303, 'A303', 102, 207),"
                        + " (304, 'A304', 101, 208), (305, 'A305', 102, 209), (306, 'A306', 100, 201)",
                "INSERT INTO fbp_fundbalance (id, company, accountbank, currency, fundtype, bizdate, amount) VALUES"
                        + " (1, 101, 301, 1, 0, '2024-05-10', 100), (2, 101, 302, 2, 0, '2024-05-10', 10), (3, 102, 303, 1, 0, '2024-05-10', 200),"
                        + " (4, 101, 304, 1, 0, '2024-05-10', 300), (5, 102, 305, 1, 0, '2024-05-10', 400), (6, 100, 306, 1, 0, '2024-05-10', 500),"
                        + " (7, 101, 301, 1, 0, '2024-03-20', 50)");
    }

    static void settlementCentre(boolean on) {
        // The row id is fixed at 1, so a test inserts this setting once and changes it later with
        // UPDATE.
        TestData.sql("INSERT INTO tda_param_basic (id, name, params_tag) VALUES (1, 'tda_acct_queryparamset', '{\"issettlementcenter\":" + on + "}')");
    }

    @BeforeEach
    void setUp() {
        new SettleDataHelperTest().setUp();
        funds();
    }

    @AfterEach
    void tearDown() {
        replace = false;
    }

    @Test
    void getFundDataSetGivesTheOrgsBalancesWithoutSettlementCentreRowsAndMarksOffsets() {
        // Org 100's account 306 and settlement-centre account 304 are absent. Account 302 at bank
        // 202 is overseas, so isdomestic_fund is 0, and its 10 in currency 2 shows as 70 in base
        // currency. Account 303 at finance company 207 of org 101 is offset; 305 at 209 of org
        // 100, outside the orgs asked for, is not.
        List<String> expected = Arrays.asList("101|301|2|0|1|1|100", "101|302|2|0|0|0|70", "102|303|3|1|1|1|200", "102|305|3|0|1|1|400");
        assertEquals(expected, rows(CashFundsDataHelper.getFundDataSet("c", ORGS, DAY, params(), false, true), COLS));
        // second call is served from the view-wide cache, still narrowed to the orgs asked for
        assertEquals(expected.subList(0, 2), rows(CashFundsDataHelper.getFundDataSet("c", Arrays.asList(101L), DAY, params(), false, true), COLS));
        // With replace set, the plugin keeps only rows whose isdomestic is "0", which leaves the
        // 302 row.
        replace = true;
        assertEquals(expected.subList(1, 2), rows(CashFundsDataHelper.getFundDataSet("c", ORGS, DAY, params(), false, true), COLS));
        // The key keeps only the date part, so 18:00 and midnight on the same day share a cache
        // entry.
        assertEquals("CashFundsDataHelper-cachekey-10-2024-05-15-true", CashFundsDataHelper.getCacheKey(10L, d("2024-05-15 18:00:00"), true));
    }

    @Test
    void withTheSettlementCentreParameterItsRowsStayAndAreOffset() {
        settlementCentre(true);
        // With the parameter on, settlement-centre account 304 stays and is offset like the
        // finance-company row 303.
        assertEquals(Arrays.asList("101|301|2|0|1|1|100", "101|302|2|0|0|0|70", "101|304|1|1|1|1|300", "102|303|3|1|1|1|200",
                "102|305|3|0|1|1|400"), rows(CashFundsDataHelper.getFundDataSet("c", ORGS, DAY, params(), false, true, false), COLS));
        // without the position switch nothing is marked
        assertEquals(Arrays.asList("101|304|1|0", "102|303|3|0", "102|305|3|0"), rows(CashFundsDataHelper.getFundDataSet("c", ORGS, DAY,
                params(), false, false, false).filter("finorgtype != '2'"), COLS[0], COLS[1], COLS[2], COLS[3]));
    }

    @Test
    void trendAndConcentrateSetsMarkOffsetsTheirOwnWay() {
        // Account 301's balance of 50 from March 20 carries to the ends of March and April, and
        // the May balance of 100 follows on the query day; only org 101 is asked for.
        assertEquals(Arrays.asList("101|301|2024-03-31|50|0|1", "101|301|2024-04-30|50|0|1", "101|301|2024-05-15|100|0|1", "101|302|2024-05-15|70|0|0"),
                rows(CashFundsDataHelper.getTrendFundDataSet("c", Arrays.asList(101L), DAY, params(), false, true),
                        "company", "accountbank", "bizdate", "amount", "isoffset", "isdomestic_fund"));
        settlementCentre(true);
        // Built while the parameter is on and without the position switch, so row 304 is included
        // and nothing is yet offset.
        DataSet all = CashFundsDataHelper.getFundDataSet("c", ORGS, DAY, params(), false, false, false);
        // With the parameter off, getFundConcentrateDs judges against orgs 101 and 100. It offsets
        // 303 at 207 of org 101 and 305 at 209 of org 100, and leaves settlement-centre row 304
        // alone.
        TestData.sql("UPDATE tda_param_basic SET params_tag = '{\"issettlementcenter\":false}'");
        // the settlement-centre row stays but, with the parameter off, only finance company rows are offset
        assertEquals(Arrays.asList("101|304|1|0", "102|303|3|1", "102|305|3|1"), rows(CashFundsDataHelper.getFundConcentrateDs(all,
                Arrays.asList(101L, 100L)).filter("finorgtype != '2'"), COLS[0], COLS[1], COLS[2], COLS[3]));
    }
}
