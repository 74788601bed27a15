package example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.H2;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.SettleDataHelper;

/**
 * Does the host's part: starts the platform stand-in, sets the current user and org, saves a few rows and calls
 * two helpers the way a report plugin does, printing what comes back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        H2.init();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(10L);
        // The rows hang together by id: org 11 is a child of org 10, both sit under view 8, and
        // account 201 is held at bank 101 in country 2. The only exchange-rate row maps currency 2
        // to currency 1 at 7.2, effective before the query date.
        String[] rows = {
            "INSERT INTO bos_user (id, name) VALUES (1, 'analyst')",
            "INSERT INTO bd_currency (id, number, name) VALUES (1, 'CNY', 'Yuan'), (2, 'USD', 'Dollar')",
            "INSERT INTO bd_country (id, name, twocountrycode, threecountrycode) VALUES (1, 'China', 'CN', 'CHN'), (2, 'USA', 'US', 'USA')",
            "INSERT INTO bos_org (id, number, name, parent, currency) VALUES (10, 'G', 'Group', NULL, 1), (11, 'A', 'Company A', 10, 1)",
            "INSERT INTO fbd_companysysviewsch (id, number, name, currency) VALUES (8, 'V', 'Fund view', 1)",
            "INSERT INTO fbd_orgstructure (id, orgview, org, parent) VALUES (1, 8, 10, NULL), (2, 8, 11, 10)",
            "INSERT INTO bd_exrate (id, currency, tocurrency, rate, effectdate) VALUES (1, 2, 1, 7.2, '2024-01-01')",
            "INSERT INTO bd_finorgtype (id, name, type) VALUES (1, 'Bank', '2')",
            "INSERT INTO bd_finorginfo (id, name, finorgtype, country) VALUES (100, 'Home bank', 1, 1), (101, 'Bank abroad', 1, 2)",
            "INSERT INTO bd_accountbanks (id, bankaccountnumber, name, company, bank) VALUES (200, '6222-01', 'Main', 10, 100),"
                + " (201, '6222-02', 'Overseas', 11, 101)",
            "INSERT INTO fbp_fundbalance (id, company, accountbank, currency, fundtype, bizdate, amount) VALUES"
                + " (1, 10, 200, 1, 0, '2024-03-10', 5000), (2, 11, 201, 2, 0, '2024-03-12', 100)",
            "INSERT INTO bei_transdetail (id, company, currency, bank, bizdate, creditamount, debitamount) VALUES"
                + " (1, 10, 1, 100, '2024-03-15 09:30:00', 800, 0), (2, 11, 2, 101, '2024-03-15 14:00:00', 0, 50)"};
        for (String row : rows) {
            H2.execute(row);
        }
        // Both transactions fall on 2024-03-15, and both balance rows are dated on or before it.
        Date queryDate = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-15");
        List<Long> orgIds = Arrays.asList(10L, 11L);
        Map<String, Object> paramMap = new HashMap<>();
        // paramMap uses the same keys that SynthesisQingRptDataPlugin builds: orgview as the
        // loaded view object and basecurrency as the currency id.
        paramMap.put("orgview", BusinessDataServiceHelper.loadSingle(8L, "fbd_companysysviewsch"));
        paramMap.put("basecurrency", 1L);

        print("Fund balances in CNY on 2024-03-15",
            CashFundsDataHelper.getFundDataSet("example.funds", orgIds, queryDate, paramMap, false, false));
        print("Bank transaction details of 2024-03-15 in CNY",
            SettleDataHelper.queryTransDetail("example.trans", 8L, 1L, queryDate, orgIds, "example"));
    }

    private static void print(String title, DataSet ds) {
        System.out.println(title + ": " + String.join(", ", ds.getRowMeta().getFieldNames()));
        // Prints one line per row, with the values in the order of the header's field names.
        for (Row row : ds) {
            StringBuilder line = new StringBuilder("  ");
            for (String field : ds.getRowMeta().getFieldNames()) {
                Object value = row.get(field);
                // Plain formatting after stripping zeros keeps, for example, 5000.0000 printing as
                // 5000 and not 5E+3.
                line.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append("  ");
            }
            System.out.println(line);
        }
    }
}
