// Stand-in for the foundation module's InvestCommonHelper: wealth-product subscriptions (cim_finsubscribe) and deposits (cim_deposit) in one layout.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;

public class InvestCommonHelper {
    private static final String[] FIELDS = {"id", "sourcetype", "company", "bank", "finorgtype", "businessunit", "currency",
            "startdate", "enddate", "isoffset", "amount", "rangestart", "rangeend"};
    private static final DataType[] TYPES = {DataType.LongType, DataType.StringType, DataType.LongType, DataType.LongType,
            DataType.StringType, DataType.LongType, DataType.LongType, DataType.DateType, DataType.DateType,
            DataType.StringType, DataType.BigDecimalType, DataType.DateType, DataType.DateType};
    private static final String SELECT = "id, org.id as company, bank.id as bank, bank.finorgtype.type as finorgtype,"
            + " bank.org.id as businessunit, currency.id as currency, %s as startdate, cleardate as enddate, amount";

    /**
     * The subscriptions matching request.getFinsubFilter() and the deposits matching getDepositFilter():
     * id, sourcetype (finsubscribe/deposit), company, bank, finorgtype and businessunit (the bank's type
     * and org), currency, startdate (value/interest date), enddate (clear date), isoffset '0', amount
     * (principal, in the base currency at the query date's rate). Without a date list there is one row
     * per record with rangestart = rangeend = query date; with one, a row per {start, end} range the
     * record is held in (started by its end, not cleared by its start), carrying that range.
     */
    public static DataSet getAllViewData(InvestRequest request) {
        List<Object[]> ranges = request.getDateList() != null ? request.getDateList()
                : Collections.singletonList(new Object[]{request.getQueryDate(), request.getQueryDate()});
        var builder = Algo.create(request.getAlgoKey()).createDataSetBuilder(new RowMeta(FIELDS, TYPES));
        add(builder, "finsubscribe", String.format(SELECT, "valuedate"), "cim_finsubscribe", request.getFinsubFilter(), ranges);
        add(builder, "deposit", String.format(SELECT, "intdate"), "cim_deposit", request.getDepositFilter(), ranges);
        return AmountTransHelper.tranDataSetRate(builder.build(), request.getOrgViewId(), request.getBaseCurrency(),
                "currency", Collections.singleton("amount"), request.getQueryDate());
    }

    private static void add(Algo.DataSetBuilder builder, String sourceType, String select, String entity, QFilter filter, List<Object[]> ranges) {
        QFilter[] filters = filter == null ? new QFilter[0] : filter.toArray();
        perRange(builder, QueryServiceHelper.query(entity, select, filters), ranges,
                (row, range) -> row.getDate("startdate") != null && !row.getDate("startdate").after((Date) range[1])
                        && (row.getDate("enddate") == null || row.getDate("enddate").after((Date) range[0])),
                row -> new Object[]{row.getLong("id"), sourceType, row.getLong("company"), row.getLong("bank"), text(row.getString("finorgtype")),
                        row.getLong("businessunit"), row.getLong("currency"), row.getDate("startdate"), row.getDate("enddate"), "0",
                        row.getBigDecimal("amount")});
    }

    /** Appends, for each row and each range it falls in, the row's values followed by the range's start and end. */
    static void perRange(Algo.DataSetBuilder builder, List<DynamicObject> rows, List<Object[]> ranges, BiPredicate<DynamicObject, Object[]> inRange,
                         Function<DynamicObject, Object[]> values) {
        for (DynamicObject row : rows) {
            for (Object[] range : ranges) {
                if (inRange.test(row, range)) {
                    Object[] head = values.apply(row);
                    Object[] all = Arrays.copyOf(head, head.length + 2);
                    all[head.length] = range[0];
                    all[head.length + 1] = range[1];
                    builder.append(all);
                }
            }
        }
    }

    static String text(String value) {
        return value == null ? "" : value;
    }
}
