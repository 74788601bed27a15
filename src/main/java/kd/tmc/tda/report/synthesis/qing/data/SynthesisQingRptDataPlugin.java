/*
 * Computes the synthesis summary rows that SynthsisSumDataHelper stores: for the org of the filters
 * and its subordinate orgs in the view, one row per SynthesisProjectEnum project with the balance on
 * the query date and on the last day of the previous month. Amounts are in the filters' currency;
 * the domestic part is the rows held in that currency, the foreign part the rest.
 */
package kd.tmc.tda.report.synthesis.qing.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.plugin.largeboard.api.IDataSnapExecute;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.SynthesisProjectEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.InvestDataHelper;

public class SynthesisQingRptDataPlugin implements IDataSnapExecute {

    private static final String ALGO_KEY = "SynthesisQingRptDataPlugin.data";
    private static final String[] FIELDS = {"bizdate", "project", "currmonthtotal", "lastmonthtotal", "currmonthdomestic",
            "lastmonthdomestic", "currmonthforeign", "lastmonthforeign", "budget", "relbudget", "changeamt", "changerate"};

    /** filters: orgview, org and currency (objects) and querydate, each with "=", as SynthsisSumDataHelper builds them. */
    @Override
    public DataSet data(String entity, String fields, QFilter[] filters) {
        Map<String, Object> values = new HashMap<>();
        for (QFilter filter : filters) {
            values.put(filter.getProperty(), filter.getValue());
        }
        DynamicObject orgView = (DynamicObject) values.get("orgview");
        Long orgViewId = orgView.getLong("id");
        Long currency = ((DynamicObject) values.get("currency")).getLong("id");
        Date queryDate = (Date) values.get("querydate");
        Date lastDate = DateUtils.getLastDateOfAnyMonth(queryDate, -1);
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgViewId,
                Collections.singletonList(((DynamicObject) values.get("org")).getLong("id")), true, true);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("orgview", orgView);
        paramMap.put("basecurrency", currency);

        DataType[] types = new DataType[FIELDS.length];
        Arrays.fill(types, DataType.BigDecimalType);
        types[0] = DataType.DateType;
        types[1] = DataType.StringType;
        Algo.DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(new RowMeta(FIELDS, types));
        for (SynthesisProjectEnum project : SynthesisProjectEnum.values()) {
            BigDecimal[] curr = sum(balances(project, queryDate, orgIds, paramMap), currency);
            BigDecimal[] last = sum(balances(project, lastDate, orgIds, paramMap), currency);
            BigDecimal change = curr[0].subtract(last[0]);
            BigDecimal rate = last[0].signum() == 0 ? null : change.divide(last[0], 10, RoundingMode.HALF_UP);
            builder.append(new Object[]{queryDate, project.getValue(), curr[0], last[0], curr[1], last[1],
                    curr[0].subtract(curr[1]), last[0].subtract(last[1]), null, null, change, rate});
        }
        return builder.build();
    }

    /** The project's rows on the date, with currency (the row's own) and amount (in the base currency). */
    private static DataSet balances(SynthesisProjectEnum project, Date date, List<Long> orgIds, Map<String, Object> paramMap) {
        Long currency = (Long) paramMap.get("basecurrency");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        switch (project) {
            case FUND_BALANCE:
                return CashFundsDataHelper.getFundDataSet(ALGO_KEY, orgIds, date, paramMap, false, true, false)
                        .select("currency, amount");
            case FINANCE_BALANCE:
                return FinanceDataHelper.getAllViewData(ALGO_KEY, date, currency, orgViewId, orgIds)
                        .select("currency, repayamount as amount");
            default:
                return InvestDataHelper.getInvestBalanceDataSet(ALGO_KEY, orgIds, date, currency, orgViewId)
                        .select("currency, amount");
        }
    }

    /** {total, domestic}: all amounts, and those of rows held in the base currency. */
    private static BigDecimal[] sum(DataSet ds, Long currency) {
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal domestic = BigDecimal.ZERO;
        for (Row row : ds) {
            BigDecimal amount = row.getBigDecimal("amount");
            if (amount != null) {
                total = total.add(amount);
                domestic = currency.equals(row.getLong("currency")) ? domestic.add(amount) : domestic;
            }
        }
        return new BigDecimal[]{total, domestic};
    }
}
