// Stand-in for the foundation module's FinanceCostCommonHelper: financing costs (table fbp_financecost) of orgs within a date window.
package kd.tmc.fbp.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;

public class FinanceCostCommonHelper {
    private static final String[] FIELDS = {"id", "org", "currency", "creditortype", "bizdate", "amount", "rangestart", "rangeend"};
    private static final DataType[] TYPES = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType,
            DataType.DateType, DataType.BigDecimalType, DataType.DateType, DataType.DateType};

    /**
     * Costs of the orgs dated from start to end (and not after queryDate). Inter-company loan costs
     * (creditortype 'company') count only with containCompany, settlement-centre ones ('settlecenter')
     * only with containSettle.
     */
    public static QFilter getQFilter(List<Long> orgIds, Date start, Date end, Date queryDate, boolean containCompany, boolean containSettle) {
        QFilter filter = new QFilter("org", "in", orgIds).and("bizdate", ">=", start)
                .and("bizdate", "<=", queryDate != null && queryDate.before(end) ? queryDate : end);
        if (!containCompany) {
            filter.and("creditortype", "!=", "company");
        }
        if (!containSettle) {
            filter.and("creditortype", "!=", "settlecenter");
        }
        return filter;
    }

    /**
     * The cost rows matching the request's filter: id, org, currency, creditortype, bizdate, amount (in
     * the base currency at the query date's rate), one row per {start, end} range of the request's date
     * list that holds bizdate, with that range in rangestart/rangeend (without a list: one row per cost,
     * the range being its own date).
     */
    public static DataSet getAllViewData(FinCostRequest request) {
        List<Object[]> ranges = request.getQueryDateList();
        boolean byRange = ranges != null && !ranges.isEmpty();
        var builder = Algo.create(request.getAlgoKey()).createDataSetBuilder(new RowMeta(FIELDS, TYPES));
        QFilter[] filters = request.getFilter() == null ? new QFilter[0] : request.getFilter().toArray();
        InvestCommonHelper.perRange(builder,
                QueryServiceHelper.query("fbp_financecost", "id, org.id as org, currency.id as currency, creditortype, bizdate, amount", filters),
                byRange ? ranges : Collections.singletonList(new Object[2]),
                (row, range) -> range[0] == null || !row.getDate("bizdate").before((Date) range[0]) && !row.getDate("bizdate").after((Date) range[1]),
                row -> new Object[]{row.getLong("id"), row.getLong("org"), row.getLong("currency"),
                        row.getString("creditortype"), row.getDate("bizdate"), row.getBigDecimal("amount")});
        DataSet ds = AmountTransHelper.tranDataSetRate(builder.build(), request.getOrgViewId(), request.getBaseCurrency(),
                "currency", Collections.singleton("amount"), request.getQueryDate());
        return byRange ? ds : ds.updateField("rangestart", "bizdate").updateField("rangeend", "bizdate");
    }
}
