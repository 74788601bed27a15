/*
 * Checks InvestDataHelper's balance, range and detail sets for deposits from cim_deposit and
 * subscriptions from cim_finsubscribe of orgs 101 and 102. The setup data exercises bill status,
 * holding status, channel, dates, org and investment variety, and amounts are converted to the
 * base currency. Rows placed with a finance company inside the view are marked isoffset, and so
 * are rows with a settlement centre while that parameter is on. A plugin for
 * IInvestCommonSourceReBuildInterface may replace both built filters while the static replace flag
 * is set.
 */
package kd.tmc.tda.common.helper;

import static kd.tmc.tda.common.helper.CashFundsDataHelperTest.settlementCentre;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.DAY;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.ORGS;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tda.extpoint.invest.IInvestCommonSourceReBuildInterface;
import kd.tmc.tda.common.TestData;
import kd.tmc.tda.common.enums.DateRangeEnum;

class InvestDataHelperTest {
    /**
     * Output columns compared by the investment assertions, in this order.
     */
    static final String[] COLS = {"sourcetype", "id", "company", "finorgtype", "isoffset", "amount"};
    /**
     * Static so that the plugin instance created through the service registry reads what the test
     * writes; tearDown clears it.
     */
    static volatile boolean replace;

    /** Registered in META-INF/services; answers only while a test sets replace: picks record 5 of each source. */
    public static class InvestFilterTestPlugin implements IInvestCommonSourceReBuildInterface {
        @Override
        public QFilter getDepositFilterExt(QFilter filter) {
            // A filter on id 5 replaces the built one entirely, which brings back records the
            // built filter would skip.
            return replace ? new QFilter("id", "=", 5L) : null;
        }

        @Override
        public QFilter getFinsubScribeFilterExt(QFilter filter) {
            return replace ? new QFilter("id", "=", 5L) : null;
        }

        @Override
        public DataSet rebuildBalanceDataSet(DataSet ds) {
            // Null keeps the helper's own data set.
            return null;
        }

        @Override
        public DataSet rebuildDataSet(DataSet ds) {
            return null;
        }
    }

    @BeforeEach
    void setUp() {
        new SettleDataHelperTest().setUp();
        CashFundsDataHelperTest.funds();
        // Among subscriptions, record 3 (online, bank status "XX") is left out while record 4 with
        // the same status but marked as renewal is kept. Records 5 to 9 vary one condition each:
        // status B, still subscribing, cleared on the query day, valued after it, and org 100.
        TestData.sql("INSERT INTO cim_investvarieties (id, name, investtype) VALUES (1, 'fixed', 'fixed'), (2, 'fund', 'fund')",
                "INSERT INTO cim_finsubscribe (id, org, bank, currency, billstatus, finservicestatus, tradechannel, bebankstatus, isrenewal,"
                        + " valuedate, cleardate, amount) VALUES"
                        + " (1, 101, 201, 1, 'C', 'holding', 'offline', NULL, '0', '2024-01-10', NULL, 1000),"
                        + " (2, 101, 207, 2, 'C', 'holding', 'online', 'TS', '0', '2024-05-02', NULL, 100),"
                        + " (3, 102, 201, 1, 'C', 'holding', 'online', 'XX', '0', '2024-01-10', NULL, 9),"
                        + " (4, 102, 201, 1, 'C', 'holding', 'online', 'XX', '1', '2024-01-10', '2024-05-20', 400),"
                        + " (5, 101, 201, 1, 'B', 'holding', 'offline', NULL, '0', '2024-01-10', NULL, 9),"
                        + " (6, 101, 201, 1, 'C', 'subscribe_ing', 'offline', NULL, '0', '2024-01-10', NULL, 9),"
                        + " (7, 101, 201, 1, 'C', 'holding', 'offline', NULL, '0', '2024-01-10', '2024-05-15', 70),"
                        + " (8, 101, 201, 1, 'C', 'holding', 'offline', NULL, '0', '2024-05-16', NULL, 9),"
                        + " (9, 100, 201, 1, 'C', 'holding', 'offline', NULL, '0', '2024-01-10', NULL, 9)",
                "INSERT INTO cim_deposit (id, org, bank, currency, investvarieties, billstatus, bizstatus, tradechannel, bebankstatus,"
                        + " isredepositgenerate, intdate, cleardate, amount) VALUES"
                        + " (1, 102, 208, 1, 1, 'C', 'holding', 'offline', NULL, '0', '2024-04-01', NULL, 300),"
                        + " (2, 102, 201, 1, 2, 'C', 'holding', 'offline', NULL, '0', '2024-04-01', NULL, 9),"
                        + " (3, 101, 201, 1, 1, 'C', 'holding', 'online', 'XX', '1', '2024-02-01', NULL, 50),"
                        + " (5, 101, 201, 1, 2, 'B', 'holding', 'online', 'XX', '0', '2024-02-01', NULL, 60)");
    }

    @AfterEach
    void tearDown() {
        replace = false;
    }

    @Test
    void balancesAreTheOrgsLiveAuditedInvestmentsWithOffsetsMarked() {
        // Deposit 1 at settlement centre 208 is dropped while the parameter is off, and deposit 2
        // is of the fund variety. Subscription 2 at finance company 207 of org 101 is offset, and
        // its 100 in currency 2 shows as 700. Subscription 7, cleared on the query day, no longer
        // counts.
        assertEquals(Arrays.asList("deposit|3|101|2|0|50", "finsubscribe|1|101|2|0|1000", "finsubscribe|2|101|3|1|700",
                "finsubscribe|4|102|2|0|400"), rows(InvestDataHelper.getInvestBalanceDataSet("i", ORGS, DAY, 1L, 10L), COLS));
    }

    @Test
    void aDateRangeDropsOffsetRowsWhileTheDetailKeepsThem() {
        // The month range drops the offset subscription 2 and adds subscription 7, cleared within
        // the query month.
        assertEquals(Arrays.asList("deposit|3|101|2|0|50", "finsubscribe|1|101|2|0|1000", "finsubscribe|4|102|2|0|400",
                "finsubscribe|7|101|2|0|70"), rows(InvestDataHelper.getInvestDataSet("i", ORGS, DAY, 1L, 10L, DateRangeEnum.MONTH), COLS));
        // With the settlement-centre parameter on, deposit 1 at bank 208 appears and is offset.
        settlementCentre(true);
        // Detail rows keep the offset records, and rangestart is the first day of the query month.
        assertEquals(Arrays.asList("deposit|1|102|1|1|300|2024-05-01", "finsubscribe|2|101|3|1|700|2024-05-01"),
                rows(InvestDataHelper.getInvestDetailDataSet("i", ORGS, DAY, 1L, 10L, DateRangeEnum.MONTH).filter("isoffset = '1'"),
                        "sourcetype", "id", "company", "finorgtype", "isoffset", "amount", "rangestart"));
    }

    @Test
    void extensionFiltersReplaceTheBuiltOnes() {
        QFilter own = new QFilter("id", "=", 1L);
        // Without replace the plugin returns null, so the same filter object comes back.
        assertSame(own, InvestDataHelper.getFinsubScribeFilterExt(own));
        assertSame(own, InvestDataHelper.getDepositFilterExt(own));
        replace = true;
        // The plugin's filter is returned instead, and its value is 5.
        assertEquals(5L, InvestDataHelper.getDepositFilterExt(own).getValue());
        // Each source now yields only its record 5, though both have status B and deposit 5 is of
        // the fund variety.
        assertEquals(Arrays.asList("deposit|5|101|2|0|60", "finsubscribe|5|101|2|0|9"),
                rows(InvestDataHelper.getInvestBalanceDataSet("i", ORGS, DAY, 1L, 10L), COLS));
    }
}
