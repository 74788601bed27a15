/*
 * Checks SettleDataHelper's queries over transaction details, monthly summaries and large-amount
 * bills, together with its date-window filter expressions and its cache key. setUp seeds view 10
 * in CNY over orgs 101 and 102, USD-to-CNY rates of 7 from January and 8 from June 2024,
 * countries, financial-org types and banks. Each test adds its source rows and compares the
 * returned DataSet through rows, which renders and sorts them. The nested plugin hands the static
 * extraFilter to the helper's extension point, and tearDown clears it so later tests run without
 * an extra filter.
 */
package kd.tmc.tda.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tda.extpoint.transdetail.ITransDetailGetDataInterface;
import kd.tmc.tda.common.TestData;

class SettleDataHelperTest {
    /**
     * DAY is the query date at midnight, and ORGS leaves out group 100, so rows of the group org
     * must be dropped.
     */
    static final Date DAY = d("2024-05-15 00:00:00");
    static final List<Long> ORGS = Arrays.asList(101L, 102L);
    /**
     * Written by a test and read by a plugin instance the helper creates itself; volatile makes
     * the latest write visible to whichever thread reads it.
     */
    static volatile QFilter extraFilter;

    /** Registered in META-INF/services; answers only while a test sets extraFilter. */
    public static class SettleExtendFilterTestPlugin implements ITransDetailGetDataInterface {
        @Override
        public QFilter getExtendFilter() {
            // Returns null unless a test has set a filter, and the unfiltered queries below then
            // return every matching row.
            return extraFilter;
        }
    }

    /**
     * Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss" form and throws IllegalArgumentException
     * otherwise; the result is a local-time Date.
     */
    static Date d(String s) {
        return new Date(Timestamp.valueOf(s).getTime());
    }

    /**
     * Renders each row as its fields joined by "|": a BigDecimal is stripped of trailing zeros in
     * plain form (70.00 becomes "70"), a Date is cut to yyyy-mm-dd, and anything else goes through
     * String.valueOf, so null becomes "null". Iterating consumes the DataSet.
     */
    static List<String> rows(DataSet ds, String... fields) {
        List<String> out = new ArrayList<>();
        for (Row r : ds) {
            StringJoiner j = new StringJoiner("|");
            for (String f : fields) {
                Object v = r.get(f);
                // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", so the first ten characters
                // are the day.
                j.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                        : v instanceof Date ? new Timestamp(((Date) v).getTime()).toString().substring(0, 10) : String.valueOf(v));
            }
            out.add(j.toString());
        }
        // Sorting lets the expected lists ignore the order in which the helper returns rows.
        Collections.sort(out);
        return out;
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.sql("INSERT INTO bd_currency (id, number, name) VALUES (1, 'CNY', 'yuan'), (2, 'USD', 'dollar')",
                "INSERT INTO fbd_companysysviewsch (id, number, name, currency) VALUES (10, 'V', 'view', 1)",
                "INSERT INTO bos_org (id, name) VALUES (100, 'group'), (101, 'east'), (102, 'west')",
                "INSERT INTO fbd_orgstructure (id, orgview, org, parent) VALUES (1, 10, 100, NULL), (2, 10, 101, 100), (3, 10, 102, 100)",
                "INSERT INTO bd_exrate (id, currency, tocurrency, rate, effectdate) VALUES (1, 2, 1, 7, '2024-01-01'), (2, 2, 1, 8, '2024-06-01')",
                "INSERT INTO bd_country (id, name, twocountrycode, threecountrycode) VALUES (1, 'cn', 'CN', 'CHN'), (2, 'us', 'US', 'USA'),"
                        + " (3, 'cn3', 'XX', 'CHN'), (4, 'blank', ' ', ' ')",
                "INSERT INTO bd_finorgtype (id, name, \"type\") VALUES (1, 'clearing', '1'), (2, 'bank', '2')",
                "INSERT INTO bd_finorginfo (id, name, finorgtype, country) VALUES (201, 'cnbank', 2, 1), (202, 'usbank', 2, 2),"
                        + " (203, 'nocountry', 2, NULL), (204, 'clearing', 1, 1), (205, 'cn3bank', 2, 3), (206, 'blankbank', 2, 4)",
                "INSERT INTO bd_accountbanks (id, bankaccountnumber, company, bank) VALUES (301, 'ACC301', 101, 201)");
    }

    @AfterEach
    void tearDown() {
        // Clearing the filter after every test keeps one test's extension filter from narrowing
        // another's query.
        extraFilter = null;
    }

    @Test
    void queryTransDetailGivesTheDaysDetailsOfTheOrgsByAreaInBaseCurrency() {
        TestData.sql("INSERT INTO bei_transdetail (id, company, currency, bank, bizdate, creditamount, debitamount) VALUES"
                + " (1, 101, 1, 201, '2024-05-15 10:00:00', 100, 0), (2, 101, 2, 202, '2024-05-15 23:59:59', 10, 5),"
                + " (3, 102, 1, 203, '2024-05-15 00:00:00', 0, 30), (4, 102, 1, 205, '2024-05-15 09:00:00', 1, 0),"
                + " (5, 102, 1, 206, '2024-05-15 09:00:00', 2, 0),"
                // clearing-house bank, next day, previous day, org outside the request
                + " (6, 101, 1, 204, '2024-05-15 10:00:00', 9, 9), (7, 101, 1, 201, '2024-05-16 00:00:00', 9, 9),"
                + " (8, 101, 1, 201, '2024-05-14 23:59:59', 9, 9), (9, 100, 1, 201, '2024-05-15 10:00:00', 9, 9)");
        // Row 2 is 10/5 USD at rate 7, giving 70/35, and is overseas through the US bank. Rows 3,
        // 4 and 5 (no country, CHN under another two-letter code, blank) all count as domestic.
        // Row 2 at 23:59:59 is kept, while rows 6 to 9 are dropped: the clearing bank, the next
        // midnight, the day before, and org 100.
        DataSet ds = SettleDataHelper.queryTransDetail("t", 10L, 1L, DAY, ORGS, "day");
        // The currency column keeps the source currency id (2) while the amounts are in the view's
        // base currency.
        assertEquals(Arrays.asList("101|1|100|0|domestic", "101|2|70|35|overseas", "102|1|0|30|domestic",
                "102|1|1|0|domestic", "102|1|2|0|domestic"), rows(ds, "company", "currency", "creditamount", "debitamount", "areaRange"));
    }

    @Test
    void anExtensionFilterNarrowsTheDetails() {
        TestData.sql("INSERT INTO bei_transdetail (id, company, currency, bank, bizdate, creditamount) VALUES"
                + " (1, 101, 1, 201, '2024-05-15 10:00:00', 100), (2, 102, 2, 202, '2024-05-15 10:00:00', 10)");
        // Filtering on currency 2 leaves only row 2 of org 102, whose 10 USD shows as 70.
        extraFilter = new QFilter("currency", "=", 2L);
        // getExtendFilter hands back the plugin's filter object unchanged.
        assertEquals(extraFilter, SettleDataHelper.getExtendFilter());
        assertEquals(Arrays.asList("102|70"), rows(SettleDataHelper.queryTransDetail("t", 10L, 1L, DAY, ORGS, "ext"),
                "company", "creditamount"));
    }

    @Test
    void queryTransDetailsSummaryReadsTwelveMonthsOfEntriesInBaseCurrency() {
        // Header 1 (2023-05-01) falls inside the twelve months ending in May 2024, header 2
        // (2023-04-30) falls before them, and header 3 belongs to org 100, which was not
        // requested.
        TestData.sql("INSERT INTO tda_transdetailsummary (id, org, monthdate) VALUES (1, 101, '2023-05-01'), (2, 102, '2023-04-30'),"
                        + " (3, 100, '2024-05-01')",
                "INSERT INTO tda_transdetailsummary_entry (id, parent, currency, creditamount, debitamount, creditcount, debitcount, area)"
                        + " VALUES (11, 1, 1, 100, 50, 2, 1, 'domestic'), (12, 1, 2, 10, 0, 1, 0, 'overseas'),"
                        + " (21, 2, 1, 9, 9, 9, 9, 'domestic'), (31, 3, 1, 9, 9, 9, 9, 'domestic')");
        DataSet ds = SettleDataHelper.queryTransDetailsSummary("t", 10L, 1L, ORGS, DAY);
        // Entry 12 converts 10 USD to 70 at rate 7, while the counts pass through unconverted and
        // org_name comes from the org.
        assertEquals(Arrays.asList("101|east|2023-05-01|1|100|50|2|1|domestic", "101|east|2023-05-01|2|70|0|1|0|overseas"),
                rows(ds, "org", "org_name", "monthdate", "currency", "creditamount", "debitamount", "creditcount", "debitcount", "areaRange"));
    }

    @Test
    void queryBigAmtSetKeepsSixMonthsOfBillsInTheirOwnCurrency() {
        // B1 (on DAY) and B2 (2023-12-01, first day of the window) are kept; B3 falls one day
        // before the window, B4 one day after DAY, and B5 belongs to org 100.
        TestData.sql("INSERT INTO tda_bigamountbill (id, billno, bizdate, creditamount, debitamount, org, currency, accountbank, bank,"
                + " entityname, moneyflow, oppname, region, usage) VALUES"
                + " (1, 'B1', '2024-05-15', 500, 0, 101, 2, 301, 201, 'e', 'in', 'opp', 'r', 'u'),"
                + " (2, 'B2', '2023-12-01', 0, 600, 102, 1, NULL, NULL, 'e', 'out', 'opp', 'r', 'u'),"
                + " (3, 'B3', '2023-11-30', 1, 1, 101, 1, NULL, NULL, 'e', 'in', 'o', 'r', 'u'),"
                + " (4, 'B4', '2024-05-16', 1, 1, 101, 1, NULL, NULL, 'e', 'in', 'o', 'r', 'u'),"
                + " (5, 'B5', '2024-05-01', 1, 1, 100, 1, NULL, NULL, 'e', 'in', 'o', 'r', 'u')");
        DataSet ds = SettleDataHelper.queryBigAmtSet("t", 10L, ORGS, DAY);
        // Amounts stay in the bill's own currency (500 dollar). The account id resolves to its
        // number and the bank to its name, and a null reference renders as "null".
        assertEquals(Arrays.asList("B1|101|east|500|0|dollar|ACC301|cnbank|in|101", "B2|102|west|0|600|yuan|null|null|out|102"),
                rows(ds, "billno", "orgid", "orgname", "creditamount", "debitamount", "currencyname", "accountbank", "bankname",
                        "moneyflow", "rowid"));
    }

    @Test
    void dateWindowsFilterByTheirBoundsAndKeysAreCutToTheDay() {
        Date query = d("2024-07-15 10:30:00");
        // Month windows start at midnight on the first day of a month: one_month the current
        // month, two_month one month back, six_month five months back (July back to February).
        // seven_day keeps the time of day, seven days back. null falls back to six_month and an
        // unknown name to seven_day.
        String[][] cases = {{"one_month", "2024-07-01 00:00:00.0"}, {"two_month", "2024-06-01 00:00:00.0"},
                {"six_month", "2024-02-01 00:00:00.0"}, {"seven_day", "2024-07-08 10:30:00.0"},
                {null, "2024-02-01 00:00:00.0"}, {"other", "2024-07-08 10:30:00.0"}};
        RowMeta meta = new RowMeta(new String[]{"bizdate"}, new DataType[]{DataType.TimestampType});
        for (String[] c : cases) {
            Map<String, Object> params = new HashMap<>();
            String expr = SettleDataHelper.getFilterDateStr(query, c[0], params);
            // The parameter name the expression uses: the case name, or its fallback window.
            String name = c[0] == null ? "six_month" : "other".equals(c[0]) ? "seven_day" : c[0];
            assertEquals("bizdate>=" + name, expr);
            Date bound = (Date) params.get(name);
            assertEquals(c[1], new Timestamp(bound.getTime()).toString(), name);
            // One row lies a second before the bound and one exactly on it; keeping exactly one
            // proves the bound is inclusive.
            DataSet ds = Algo.create("t").createDataSetBuilder(meta).append(new Object[]{new Date(bound.getTime() - 1000)})
                    .append(new Object[]{bound}).build();
            assertEquals(1, rows(ds.filter(expr, params), "bizdate").size(), name);
        }
        // Going one month back from 2024-01-20 13:14:15.123 crosses into 2023 and drops the time,
        // including the milliseconds.
        assertEquals("2023-12-01 00:00:00.0",
                new Timestamp(SettleDataHelper.getFirstDayTimeOfAnyMonth(new Date(d("2024-01-20 13:14:15").getTime() + 123), -1).getTime()).toString());

        // FILTER_EXPRS reads these five names. Index 0 uses last7Day, 1 lastMonth, 2 last2Month
        // and 3 last6Month, each bounded above by queryDate.
        Map<String, Object> params = new HashMap<>();
        params.put("last7Day", d("2024-07-08 00:00:00"));
        params.put("lastMonth", d("2024-06-15 00:00:00"));
        params.put("last2Month", d("2024-05-15 00:00:00"));
        params.put("last6Month", d("2024-01-15 00:00:00"));
        params.put("queryDate", query);
        DataSet bills = Algo.create("t").createDataSetBuilder(meta).append(new Object[]{d("2024-07-10 00:00:00")})
                .append(new Object[]{d("2024-06-20 00:00:00")}).append(new Object[]{d("2024-05-20 00:00:00")})
                .append(new Object[]{d("2024-02-01 00:00:00")}).append(new Object[]{d("2024-07-16 00:00:00")}).build();
        // Each window keeps one more bill: 07-10, then 06-20, 05-20 and 02-01. The 07-16 bill lies
        // after queryDate and is dropped by all four.
        int[] expected = {1, 2, 3, 4};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], rows(bills.filter(SettleDataHelper.FILTER_EXPRS[i], params), "bizdate").size());
        }

        // The key holds the view id, the type and the query date cut to the day, so 23:59:59 still
        // keys 2024-05-15.
        assertEquals("settleDataHelper-biz-cachekey-10-2024-05-15", SettleDataHelper.getCacheKey(10L, d("2024-05-15 23:59:59"), "biz"));
    }
}
