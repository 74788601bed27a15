/*
 * Checks how FinanceDataHelper.getAllViewData produces bond rows. Each audited bond splits into a
 * row for each investor entry that is not self-subscribed, plus a remainder row on the bond
 * itself. Self-subscribed amounts are subtracted from the bond. Repayments up to the query date
 * are attributed to investors through buyback entries. Terms come from the start, expiry and query
 * dates and are blank for perpetual bonds, and a zero-rate bond appears only when the finance
 * parameter lists "zerorate".
 */
package kd.tmc.tda.common.helper;

import static kd.tmc.tda.common.helper.SettleDataHelperTest.DAY;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.ORGS;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.tda.common.TestData;

/** Bonds converted by FinanceFieldBondConvert as FinanceDataHelper.getAllViewData runs it. */
class FinanceFieldBondConvertTest {
    /**
     * Output columns compared by the bond assertions, in this order.
     */
    static final String[] COLS = {"id", "sourcetype", "creditor", "textcreditor", "creditortype", "creditorinnerorg", "drawamount",
            "repayedamount", "totale_buybackamt", "repayamount", "bankcatename", "isoutgroup", "financemode"};

    /** View 10 (100 over 101, 102), finance companies 207 (org 101) and 209 (org 100), bank 201 of category 'state'. */
    static void institutions() {
        // Bank 201 gets category "state", which then shows as bankcatename on its investor row.
        new SettleDataHelperTest().setUp();
        CashFundsDataHelperTest.funds();
        TestData.sql("INSERT INTO bd_bankcate (id, name) VALUES (1, 'state')", "UPDATE bd_finorginfo SET bank_cate = 1 WHERE id = 201");
    }

    static void zeroRate() {
        // The fixed id 2 keeps this row apart from the settlement-centre setting of
        // CashFundsDataHelperTest, which uses id 1.
        TestData.sql("INSERT INTO tda_param_basic (id, name, params_tag) VALUES (2, 'tda_finance_param', '{\"financebiz\":\"zerorate\"}')");
    }

    @BeforeEach
    void setUp() {
        institutions();
        // Bond 3 is perpetual and bond 4 has a rate of 0, so bond 4 stays out until zeroRate()
        // runs. Investor entries 13 and 21 are self-subscribed.
        TestData.sql("INSERT INTO cfm_loanbill_bond (id, billstatus, org, currency, drawamount, loanrate, startintdate, expiredate,"
                        + " perpetualbond) VALUES (1, 'C', 101, 1, 1000, 3.5, '2024-01-01', '2026-07-16', FALSE),"
                        + " (2, 'C', 102, 1, 500, 3, '2024-02-01', '2027-02-01', FALSE), (3, 'C', 101, 1, 600, 4, '2023-06-01', '2033-06-01', TRUE),"
                        + " (4, 'C', 102, 1, 100, 0, '2024-01-01', '2025-01-01', FALSE)",
                "INSERT INTO cfm_loanbill_bond_investor_entry (id, parent, e_investortype, e_investorid, e_investorname, e_investamount,"
                        + " e_isselfsubscribe) VALUES (11, 1, 'finorg', 207, 'fc101', 300, FALSE), (12, 1, 'finorg', 201, 'cnbank', 400, FALSE),"
                        + " (13, 1, 'finorg', 209, 'fc100', 100, TRUE), (21, 2, 'finorg', 209, 'fc100', 200, TRUE),"
                        + " (22, 2, 'finorg', 202, 'usbank', 300, FALSE)",
                // 41 direct, 42 a buyback of 150 of which 120 from investor entry 12, 43 on the perpetual bond;
                // 44 not audited, 45 after the query date
                "INSERT INTO cfm_repaymentbill (id, billstatus, bizdate, isbuyback) VALUES (41, 'C', '2024-03-01', FALSE),"
                        + " (42, 'C', '2024-04-01', TRUE), (43, 'C', '2024-02-01', FALSE), (44, 'A', '2024-03-01', FALSE),"
                        + " (45, 'C', '2024-05-16', FALSE)",
                "INSERT INTO cfm_repaymentbill_loans (id, parent, e_loanbill, e_repayamount) VALUES (51, 41, 1, 50), (52, 42, 1, 150),"
                        + " (53, 43, 3, 100), (54, 44, 1, 999), (55, 45, 1, 999)",
                "INSERT INTO cfm_repaymentbill_buyback_entry (id, parent, e_bondbillno, e_investentryid, e_buybackamt) VALUES (61, 42, 1, 12, 120)");
    }

    /**
     * On bond 1's remainder row, repaid 50 + 30 = 80 leaves 200 − 80 = 120. Investor 201 repaid
     * 120 and has 280 left. Investor 207 shows creditor type fincom and inner org 101 because its
     * finance company belongs to org 101. Bond 3 repaid 100 of 600 and has 500 left. Bill 44
     * (status A) and bill 45 (after the query date) add nothing.
     */
    @Test
    void bondsAreSplitPerInvestorLessSelfSubscriptionWithRepaymentsAttributed() {
        // bond 1: 1000 less 100 self-subscribed = 900; investors 300 + 400, remainder 200 on the bond itself.
        // The buyback's 120 goes to investor entry 12; the direct 50 and the buyback's unmatched 30 to the remainder.
        // Bond 2: 500 less 200 self = 300, all held by investor 202: no remainder row.
        assertEquals(Arrays.asList("1|1|0| ||0|200|80|30|120||1|1", "1|1|201|cnbank||0|400|120|120|280|state|1|1",
                        "1|1|207|fc101|fincom|101|300|0|0|300||1|1", "2|1|202|usbank||0|300|0|0|300||1|1",
                        "3|1|0| ||0|600|100|0|500||1|1"),
                rows(FinanceDataHelper.getAllViewData("f", DAY, 1L, 10L, ORGS), COLS));
    }

    @Test
    void termsFollowTheDatesExceptForPerpetualBondsAndZeroRateBondsNeedTheFlag() {
        String[] cols = {"id", "expiredate", "term", "residueterm"};
        // Bond 2 runs from 2024-02-01 to 2027-02-01, three years. From 2024-05-15, adding 2 years,
        // then 8 months, then 17 days reaches 2027-02-01. Bond 3 is perpetual, so its expiry shows
        // as null and both terms are empty.
        assertEquals(Arrays.asList("2|2027-02-01|3y|2y8m17d", "3|null||"),
                rows(FinanceDataHelper.getAllViewData("f", DAY, 1L, 10L, ORGS).filter("id > 1"), cols));
        // Before this call bond 4 is absent, as the first list shows with only bonds 2 and 3 above
        // id 1.
        zeroRate();
        // Bond 4 runs one year. From 2024-05-15, 7 months reach 2024-12-15 and 17 more days reach
        // 2025-01-01. Without investors it has one row with creditor 0 and all 100 still to repay.
        assertEquals(Arrays.asList("4|2025-01-01|1y|7m17d|100|0"),
                rows(FinanceDataHelper.getAllViewData("f", DAY, 1L, 10L, ORGS).filter("id = 4"),
                        "id", "expiredate", "term", "residueterm", "repayamount", "creditor"));
    }
}
