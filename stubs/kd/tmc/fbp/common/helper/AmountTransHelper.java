// Stand-in for the foundation module's AmountTransHelper: base currencies of org views and orgs, and conversion at the rates of table bd_exrate.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AmountTransHelper {

    /** The org view's base currency id, null when the view or its currency is missing. */
    public static Long getBaseCurrency(Long orgViewId) {
        return currencyOf(orgViewId, "fbd_companysysviewsch");
    }

    /** The org's base currency id, null when the org or its currency is missing. */
    public static Long getOrgBaseCurrency(Long orgId) {
        return currencyOf(orgId, "bos_org");
    }

    private static Long currencyOf(Long pk, String entity) {
        DynamicObject obj = pk == null ? null : BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
        long currency = obj == null ? 0L : obj.getLong("currency.id");
        return currency == 0L ? null : currency;
    }

    /** The report's query date (key querydate: a Date or yyyy-MM-dd text); today when absent. */
    public static Date getQueryDate(Map<String, Object> paramMap) {
        Object value = paramMap == null ? null : paramMap.get("querydate");
        if (value instanceof Date) {
            return (Date) value;
        }
        try {
            return value == null ? new Date() : new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("querydate: " + value, e);
        }
    }

    /**
     * Multiplies the amount fields of each row by the rate from the row's currency to baseCurrency in
     * force on date (the latest bd_exrate row effective on or before it; 1 for the same currency or
     * when no rate exists). A null baseCurrency means the view's base currency.
     */
    public static DataSet tranDataSetRate(DataSet ds, Long orgViewId, Long baseCurrency, String currencyField,
                                          Set<String> amountFields, Date date) {
        Long target = baseCurrency != null ? baseCurrency : getBaseCurrency(orgViewId);
        Map<Long, BigDecimal> rates = new HashMap<>();
        Map<Long, Date> since = new HashMap<>();
        QFilter filter = new QFilter("tocurrency", "=", target == null ? 0L : target).and("effectdate", "<=", date);
        for (DynamicObject r : QueryServiceHelper.query("bd_exrate", "currency.id as currency, rate, effectdate", filter.toArray())) {
            Long cur = r.getLong("currency");
            Date effect = r.getDate("effectdate");
            if (!since.containsKey(cur) || effect.after(since.get(cur))) {
                since.put(cur, effect);
                rates.put(cur, r.getBigDecimal("rate"));
            }
        }
        RowMeta meta = ds.getRowMeta();
        String[] names = meta.getFieldNames();
        return ds.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Long cur = row.getLong(currencyField);
                BigDecimal rate = cur == null || cur.equals(target) ? null : rates.get(cur);
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    Object v = row.get(names[i]);
                    if (rate != null && v != null && amountFields.contains(names[i])) {
                        v = new BigDecimal(v.toString()).multiply(rate).setScale(10, RoundingMode.HALF_UP);
                    }
                    values[i] = v;
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return meta;
            }
        });
    }
}
