// Stand-in for the foundation module's CashFundsCommonHelper: fund balances of orgs on dates (table fbp_fundbalance), in the base currency.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;

public class CashFundsCommonHelper {
    private static final String[] FIELDS = {"company", "accountbank", "bank", "currency", "fundtype", "finorgtype",
            "businessunit", "isdomestic", "isoffset", "bizdate", "amount"};
    private static final DataType[] TYPES = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
            DataType.IntegerType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType,
            DataType.DateType, DataType.BigDecimalType};
    private static final String SELECT = "company.id as company, accountbank.id as accountbank, accountbank.bank.id as bank,"
            + " currency.id as currency, fundtype, bizdate, amount, accountbank.bank.finorgtype.type as finorgtype,"
            + " accountbank.bank.org.id as businessunit, accountbank.bank.country.id as country,"
            + " accountbank.bank.country.twocountrycode as twocode, accountbank.bank.country.threecountrycode as threecode";

    /**
     * One row per account, currency and fund type of the request's orgs: the balance on the query date
     * (bizdate = query date) and, with includeLastYear, also on the last day of the previous year.
     * finorgtype and businessunit are those of the account's bank; isdomestic '1' unless the bank is in
     * another country than CN; isoffset '0'. Amounts are in the base currency at each date's rate.
     */
    public static DataSet getFundDatas(CashFundsRequest request) {
        List<Date> dates = new ArrayList<>();
        dates.add(request.getQueryDate());
        return balances(request, dates);
    }

    /** As getFundDatas, for the query date and the last days of the eleven months before it. */
    public static DataSet getTrendFundDatas(CashFundsRequest request) {
        List<Date> dates = new ArrayList<>();
        dates.add(request.getQueryDate());
        for (int i = 1; i < 12; i++) {
            Calendar c = day(request.getQueryDate());
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -i + 1);
            c.add(Calendar.DAY_OF_MONTH, -1);
            dates.add(c.getTime());
        }
        return balances(request, dates);
    }

    private static Calendar day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static DataSet balances(CashFundsRequest request, List<Date> dates) {
        if (request.isIncludeLastYear()) {
            Calendar c = day(request.getQueryDate());
            c.set(c.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
            dates.add(c.getTime());
        }
        List<Long> orgIds = request.getOrgIds();
        List<DynamicObject> rows = Collections.emptyList();
        if (orgIds != null && !orgIds.isEmpty()) {
            QFilter filter = new QFilter("company", "in", orgIds).and("bizdate", "<=", Collections.max(dates));
            rows = QueryServiceHelper.query("fbp_fundbalance", SELECT, filter.toArray());
        }
        DataSet result = null;
        for (Date date : dates) {
            Map<String, DynamicObject> latest = new HashMap<>();
            for (DynamicObject row : rows) {
                String key = row.get("company") + "|" + row.get("accountbank") + "|" + row.get("currency") + "|" + row.get("fundtype");
                DynamicObject known = latest.get(key);
                if (!row.getDate("bizdate").after(date) && (known == null || !known.getDate("bizdate").after(row.getDate("bizdate")))) {
                    latest.put(key, row);
                }
            }
            var builder = Algo.create(request.getAlgoKey()).createDataSetBuilder(new RowMeta(FIELDS, TYPES));
            for (DynamicObject row : latest.values()) {
                String finOrgType = row.getString("finorgtype");
                builder.append(new Object[]{row.getLong("company"), row.getLong("accountbank"), row.getLong("bank"), row.getLong("currency"),
                        row.getInt("fundtype"), finOrgType == null ? "" : finOrgType, row.getLong("businessunit"),
                        isDomestic(row) ? "1" : "0", "0", date, row.getBigDecimal("amount")});
            }
            DataSet part = AmountTransHelper.tranDataSetRate(builder.build(), request.getOrgViewId(), request.getBaseCurrency(),
                    "currency", Collections.singleton("amount"), date);
            result = result == null ? part : result.union(part);
        }
        return result;
    }

    /** Domestic when the bank's country is CN (CHN) or not given. */
    private static boolean isDomestic(DynamicObject row) {
        String two = row.getString("twocode");
        String three = row.getString("threecode");
        return row.getLong("country") == 0L || "CN".equals(two) || "CHN".equals(three)
                || ((two == null || two.trim().isEmpty()) && (three == null || three.trim().isEmpty()));
    }
}
