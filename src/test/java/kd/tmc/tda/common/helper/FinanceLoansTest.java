/*
 * Checks interest-bearing liabilities from FinanceInterestBearLiaDisDatahelper and inter-company
 * loan terms from InterCompanyLoansTermHelper for view 10, where org 100 sits over orgs 101 and
 * 102. A loan with a repayment plan spreads its open balance over the plan dates after the query
 * day. Financing whose lender lies inside the chosen org and its subordinates is in-group and its
 * amount is offset to zero. The "outgroup" and "ingroup" ranges decide which kind of row keeps its
 * amount.
 */
package kd.tmc.tda.common.helper;

import static kd.tmc.tda.common.helper.SettleDataHelperTest.DAY;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.ORGS;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.TestData;

/** Interest-bearing liabilities and inter-company loan terms, with the merge-offset rule. */
class FinanceLoansTest {
    /**
     * The only org asked for in the inter-company term queries.
     */
    static final List<Long> EAST = Arrays.asList(101L);
    /**
     * Output columns for the term assertions, in this order.
     */
    static final String[] COLS = {"id", "org", "creditor", "creditorinnerorg", "isoutgroup", "expiredate", "repayamount", "repayamountsum"};

    @BeforeEach
    void setUp() {
        // Reuses the bond test's view 10, its finance companies 207 and 209, and bank 201.
        FinanceFieldBondConvertTest.institutions();
    }

    /** Loan 21 from bank 201 (800 left, planned 300 and 500 after the query date), loan 22 from finance company 207 (org 101), lease 31. */
    static void loans() {
        // Loan 23 belongs to org 100, outside ORGS, and never appears. Plan 71 of 200 falls before
        // the query day and is matched by repayment 91.
        TestData.sql("INSERT INTO cfm_loanbill (id, billstatus, org, currency, creditortype, creditor, drawamount, loanrate, startintdate,"
                        + " expiredate) VALUES (21, 'C', 101, 1, 'bank', 201, 1000, 4, '2024-01-01', '2025-12-31'),"
                        + " (22, 'C', 102, 1, 'bank', 207, 400, 3, '2024-01-01', '2025-06-30'), (23, 'C', 100, 1, 'bank', 201, 90, 3, '2024-01-01', '2025-06-30')",
                "INSERT INTO cfm_loanbill_repayplan_entry (id, parent, e_plandate, e_planamount) VALUES (71, 21, '2024-04-30', 200),"
                        + " (72, 21, '2024-11-30', 300), (73, 21, '2025-12-31', 500)",
                "INSERT INTO cfm_repaymentbill (id, billstatus, bizdate) VALUES (81, 'C', '2024-04-30')",
                "INSERT INTO cfm_repaymentbill_loans (id, parent, e_loanbill, e_repayamount) VALUES (91, 81, 21, 200)",
                "INSERT INTO cfm_leasebill (id, billstatus, org, currency, creditortype, textcreditor, drawamount, loanrate, startintdate,"
                        + " expiredate) VALUES (31, 'C', 101, 1, 'other', 'lessor', 600, 5, '2024-01-01', '2024-12-31')",
                "INSERT INTO cfm_leasebill_repayplan_entry (id, parent, e_plandate, e_planamount) VALUES (74, 31, '2024-06-30', 200),"
                        + " (75, 31, '2024-12-31', 400)");
    }

    /** Inter-company loans: 41 101 from 102 (planned 200, 300), 42 101 from 103 outside the view, 43 102 from 101, 44 103 from 101. */
    static void interCompany() {
        // Loan 45 belongs to org 100 and loan 46 is a bank loan, and neither appears in any term
        // row. Lender 103 of loan 42 lies outside the view, so that loan is out-group.
        TestData.sql("INSERT INTO bos_org (id, name) VALUES (103, 'outside')",
                "INSERT INTO cfm_loanbill (id, billstatus, org, currency, creditortype, creditor, drawamount, loanrate, startintdate,"
                        + " expiredate) VALUES (41, 'C', 101, 1, 'company', 102, 500, 4, '2024-01-01', '2025-02-28'),"
                        + " (42, 'C', 101, 1, 'company', 103, 300, 4, '2024-01-01', '2025-01-31'),"
                        + " (43, 'C', 102, 1, 'company', 101, 100, 4, '2024-01-01', '2024-12-31'),"
                        + " (44, 'C', 103, 1, 'company', 101, 50, 4, '2024-01-01', '2024-12-31'),"
                        + " (45, 'C', 100, 1, 'company', 102, 70, 4, '2024-01-01', '2024-12-31'), (46, 'C', 101, 1, 'bank', 201, 900, 4, '2024-01-01', '2024-12-31')",
                "INSERT INTO cfm_loanbill_repayplan_entry (id, parent, e_plandate, e_planamount) VALUES (76, 41, '2024-08-31', 200),"
                        + " (77, 41, '2025-02-28', 300)");
    }

    /**
     * Passing no range calls the shorter overload, so the test can check its default. With debit
     * true the rows are loans that org 101 borrows; with debit false they are loans it lends.
     */
    static List<String> terms(boolean debit, Long orgId, String range) {
        DataSet ds = range == null ? InterCompanyLoansTermHelper.getInterLoanTermData("t", EAST, DAY, 1L, 10L, orgId, null, debit)
                : InterCompanyLoansTermHelper.getInterLoanTermData("t", EAST, DAY, 1L, 10L, orgId, null, debit, range);
        return rows(ds, COLS);
    }

    @Test
    void interestBearingLiabilitiesFollowRepayPlansWithInGroupFinancingOffset() {
        loans();
        // Loan 21 shows 1000 less the 200 repaid, split 300 and 500 by plan. Loan 22 is offset to
        // 0 because its lender 207 is a finance company of org 101, inside org 100. Lease 31 has
        // no repayments and keeps both plan rows.
        assertEquals(Arrays.asList("21|101|0|2024-11-30|300", "21|101|0|2025-12-31|500", "22|102|101|2025-06-30|0",
                        "31|101|0|2024-06-30|200", "31|101|0|2024-12-31|400"),
                rows(FinanceInterestBearLiaDisDatahelper.getInterstBearLiaDisDataSet("l", ORGS, DAY, 1L, 10L, 100L, null),
                        "id", "org", "creditorinnerorg", "expiredate", "repayamount"));
        // The key holds the view id and the date, without the time.
        assertEquals("financeInterestBearLiaDisDatahelper-cachekey-10-2024-05-15",
                FinanceInterestBearLiaDisDatahelper.getCacheKey(10L, SettleDataHelperTest.d("2024-05-15 20:00:00")));
    }

    @Test
    void interCompanyLoanTermsByDebitAndCreditSideOutgroupAndIngroup() {
        interCompany();
        // the default range is outgroup: the loan between 101 and 102, both under 100, is offset
        assertEquals(Arrays.asList("41|101|102|102|0|2024-08-31|0|500", "41|101|102|102|0|2025-02-28|0|500",
                "42|101|103|103|1|2025-01-31|300|300"), terms(true, 100L, null));
        // The ingroup range keeps only the offset loan 41, now with its plan amounts 200 and 300;
        // out-group loan 42 drops out.
        assertEquals(Arrays.asList("41|101|102|102|0|2024-08-31|200|500", "41|101|102|102|0|2025-02-28|300|500"),
                terms(true, 100L, "ingroup"));
        // Lent by 101: loan 43 to 102 is offset to 0, and loan 44 to org 103, outside the view,
        // keeps its 50.
        assertEquals(Arrays.asList("43|102|101|102|0|2024-12-31|0|100", "44|103|101|103|1|2024-12-31|50|50"),
                terms(false, 100L, "outgroup"));
        // Only loan 43, whose borrower 102 is under org 100, remains, with its full 100.
        assertEquals(Arrays.asList("43|102|101|102|0|2024-12-31|100|100"), terms(false, 100L, "ingroup"));
    }

    @Test
    void onlyFinancingWithinTheChosenOrgAndItsSubordinatesIsOffset() {
        loans();
        interCompany();
        // under 102 the lender 101 (finance company 207) lies outside the scope
        assertEquals(Arrays.asList("22|400"), rows(FinanceInterestBearLiaDisDatahelper.getInterstBearLiaDisDataSet("l", ORGS, DAY, 1L, 10L,
                102L, TmcOrgDataHelper.getOrgDateSet(10L)).filter("id = 22"), "id", "repayamount"));
        // Under org 101 the lender 102 lies outside the scope, so loan 41 keeps 200 and 300.
        assertEquals(Arrays.asList("41|101|102|102|0|2024-08-31|200|500", "41|101|102|102|0|2025-02-28|300|500",
                "42|101|103|103|1|2025-01-31|300|300"), terms(true, 101L, "outgroup"));
        // the credit side is judged by its lender: under 102 the borrower is in scope but the lender 101 is not
        assertEquals(Arrays.asList("43|102|101|102|0|2024-12-31|100|100", "44|103|101|103|1|2024-12-31|50|50"),
                terms(false, 102L, "outgroup"));
    }
}
