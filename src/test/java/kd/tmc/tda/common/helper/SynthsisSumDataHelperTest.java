/*
 * Checks that SynthsisSumDataHelper.refreshSumData stores, for view 10 and group org 100, one
 * tda_synthesissumdata row for each of the fund, finance and invest balances. Each row carries
 * current and last-month totals, a domestic/foreign split, the change and the change rate. A later
 * refresh in the same month must update those rows in place. setUp reuses SettleDataHelperTest's
 * seed and adds fund balances, loans with a repayment, and subscriptions. records reads the stored
 * rows back through SettleDataHelperTest.rows, so they arrive formatted and sorted.
 */
package kd.tmc.tda.common.helper;

import static kd.tmc.tda.common.helper.SettleDataHelperTest.d;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.tda.common.TestData;

/** The synthesis summary records of an org, computed from saved fund, financing and investment rows. */
class SynthsisSumDataHelperTest {

    @BeforeEach
    void setUp() {
        // Reuses the view 10 (CNY), org and rate seed; the May 2024 rate of 7 converts every USD
        // amount below.
        new SettleDataHelperTest().setUp();
        // fund: 101 150 CNY (100 at the end of April), 102 10 USD = 70
        TestData.sql("INSERT INTO bd_accountbanks (id, bankaccountnumber, company, bank) VALUES (302, 'A302', 102, 202)",
                "INSERT INTO fbp_fundbalance (id, company, accountbank, currency, fundtype, bizdate, amount) VALUES"
                        + " (1, 101, 301, 1, 0, '2024-04-10', 100), (2, 101, 301, 1, 0, '2024-05-10', 150), (3, 102, 302, 2, 0, '2024-05-10', 10)",
                // financing: 101 1000 CNY less 200 repaid on 5 May, 102 10 USD drawn on 1 May
                "INSERT INTO cfm_loanbill (id, billstatus, org, currency, creditortype, creditor, drawamount, loanrate, startintdate,"
                        + " expiredate) VALUES (21, 'C', 101, 1, 'bank', 201, 1000, 4, '2024-01-01', '2025-12-31'),"
                        + " (22, 'C', 102, 2, 'bank', 202, 10, 4, '2024-05-01', '2025-12-31')",
                "INSERT INTO cfm_repaymentbill (id, billstatus, bizdate) VALUES (81, 'C', '2024-05-05')",
                "INSERT INTO cfm_repaymentbill_loans (id, parent, e_loanbill, e_repayamount) VALUES (91, 81, 21, 200)",
                // investment: 101 1000 CNY since January, 102 100 USD since 2 May
                "INSERT INTO cim_finsubscribe (id, org, bank, currency, billstatus, finservicestatus, tradechannel, isrenewal, valuedate,"
                        + " amount) VALUES (1, 101, 201, 1, 'C', 'holding', 'offline', '0', '2024-01-10', 1000),"
                        + " (2, 102, 201, 2, 'C', 'holding', 'offline', '0', '2024-05-02', 100)");
    }

    /**
     * The column order that the expected "|"-joined strings follow.
     */
    static final String[] COLS = {"orgview", "org", "currency", "modifier", "project", "bizdate", "bizterm", "currmonthtotal",
            "lastmonthtotal", "currmonthdomestic", "lastmonthdomestic", "currmonthforeign", "lastmonthforeign", "changeamt", "changerate",
            "budget", "sort"};

    static List<String> records(String... cols) {
        // Reads every stored row, with no filter, so the count of rows is checked as well as their
        // values.
        return rows(QueryServiceHelper.queryDataSet("s", "tda_synthesissumdata", String.join(",", cols), new QFilter[0], null), cols);
    }

    static void refresh(String day) {
        // Loads view 10 and group 100, then refreshes for the given day at midnight.
        new SynthsisSumDataHelper(BusinessDataServiceHelper.loadSingle(10L, "fbd_companysysviewsch"),
                BusinessDataServiceHelper.loadSingle(100L, "bos_org"), null, d(day + " 00:00:00")).refreshSumData();
    }

    @Test
    void refreshStoresOneRecordPerProjectAndALaterRefreshInTheMonthUpdatesThem() {
        refresh("2024-05-15");
        List<String> ids = records("id");
        // Finance: 1000 − 200 repaid = 800 CNY, plus 10 USD × 7 = 70, gives 870. April shows 1000
        // because loan 22 starts on 1 May. The change is 870 − 1000 = −130, and the rate is −130 /
        // 1000 = −0.13.
        String finance = "10|100|1|1|financebalance|2024-05-01|2024-04|870|1000|800|1000|70|0|-130|-0.13|null|2";
        // Invest: 1000 CNY plus 100 USD × 7 = 1700; April holds only the 1000, so the change is
        // 700 and the rate 0.7.
        String invest = "10|100|1|1|investbalance|2024-05-01|2024-04|1700|1000|1000|1000|700|0|700|0.7|null|3";
        // Fund: 101's latest May balance is 150, plus 70, giving 220 against April's 100, so the
        // change is 120 and the rate 1.2. The list is in string order, not in sort order.
        assertEquals(Arrays.asList(finance, "10|100|1|1|fundbalance|2024-05-01|2024-04|220|100|150|100|70|0|120|1.2|null|1", invest),
                records(COLS));

        // A later May balance for org 101, which replaces 150 as its latest value.
        TestData.sql("INSERT INTO fbp_fundbalance (id, company, accountbank, currency, fundtype, bizdate, amount) VALUES"
                + " (4, 101, 301, 1, 0, '2024-05-18', 250)");
        refresh("2024-05-20");
        // The same ids prove the second refresh updated the stored rows and added none.
        assertEquals(ids, records("id"));
        // 250 + 70 = 320 against 100, so the change is 220 and the rate 2.2; finance and invest
        // are unchanged.
        assertEquals(Arrays.asList(finance, "10|100|1|1|fundbalance|2024-05-01|2024-04|320|100|250|100|70|0|220|2.2|null|1", invest),
                records(COLS));
    }

    @Test
    void amountsAreWrittenWithGroupingAndTwoDecimals() {
        // null becomes "0.00"; other values are rounded to two decimals (…891 → .89) with comma
        // grouping.
        assertEquals("0.00", SynthsisSumDataHelper.BigDecimalToString(null));
        assertEquals("1,234,567.89", SynthsisSumDataHelper.BigDecimalToString(new BigDecimal("1234567.891")));
        assertEquals("-130.00", SynthsisSumDataHelper.BigDecimalToString(new BigDecimal("-130")));
        assertEquals("0.50", SynthsisSumDataHelper.BigDecimalToString(new BigDecimal("0.5")));
    }
}
