/*
 * Lists recent months that hold receivable and payable summary data for an org view, and uses the
 * latest such month to narrow a summary dataset. getAfterFilterDataSet calls getPaymentDays only
 * when no month is given. It takes the first, newest, entry of the descending list and then
 * filters on a combined counterparty-type and month key.
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @description 应收应付辅助类
 */
public class AccountReceiveAndPayableHelper {
    /**
     * A month counts as having data only through summary rows of these four bill types.
     */
    private static final List<String> BILL_TYPE_LIST = Arrays.asList(new String[]{
            "ar_finarbill", "cas_paybill", "ap_finapbill", "cas_recbill"});

    /**
     *
     * @param queryDate 查询日期
     * @param period 向前取的月份数
     * @param orgView 获取orgViewid下所有下级组织
     * @return 这些月份中有汇总数据的账期，倒序
     */
    public static List<String> getPaymentDays(Date queryDate, int period, Long orgView){
        List<String> paymentDays = new ArrayList<>(12);
        // Offsets run from -period up to -1, so the month of queryDate itself is never included.
        // For example, period 3 yields the three preceding months, oldest first. A period of zero
        // or less leaves the list empty and matches nothing.
        for(int i = period; i > 0; i--){
            Date lastMonth = DateUtils.getFirstDateOfAnyMonth(queryDate, -i);
            String yearMonth = DateUtils.formatString(lastMonth, "yyyy-MM");
            paymentDays.add(yearMonth);
        }
        QFilter qFilter = new QFilter("paymentday", "in", paymentDays);
        qFilter.and("billtype", "in", BILL_TYPE_LIST);
        List<Long> allViewOrgs = TmcOrgDataHelper.getAllOrgIdsByViewId(orgView);
        qFilter.and("org.id", "in", allViewOrgs);
        DataSet allDs = QueryServiceHelper.queryDataSet("tda-decisanls-algo-"
                        + AccountReceiveAndPayableHelper.class + ".queryArapSummaryData",
                "tda_arap_sumbill", "paymentday",
                qFilter.toArray(), null);
        // Grouping leaves one row per month. Because the yyyy-MM strings are zero padded,
        // descending text order is newest first, so index 0 is the latest month with data.
        allDs = allDs.groupBy(new String[]{"paymentday"}).finish().orderBy(new String[]{"paymentday desc"});
        List<String> resultList = new ArrayList<>(12);
        while(allDs.hasNext()){
            Row row = allDs.next();
            String paymentDay = row.getString("paymentday");
            resultList.add(paymentDay);
        }
        return resultList;
    }

    /**
     * 按客商类型和账期过滤数据，账期为空时取最近有数据的账期
     * @param dataSet
     * @param custsupptype
     * @param paymentday
     * @param period
     * @param paramMap
     * @return
     */
    public static DataSet getAfterFilterDataSet(DataSet dataSet, String custsupptype, String paymentday, int period, Map<String, Object> paramMap){
        // An empty input is rebuilt as a new empty dataset with the same field names and types, so
        // callers still get the expected schema.
        if(dataSet.isEmpty()){
            RowMeta rowMeta = new RowMeta(dataSet.getRowMeta().getFieldNames(), dataSet.getRowMeta().getDataTypes());
            return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
        }
        if(StringUtil.isEmpty(custsupptype)){
            custsupptype = "allside";
        }
        Date queryDate = AmountTransHelper.getQueryDate(paramMap);
        if(StringUtil.isEmpty(paymentday)){
            Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
            List<String> paymentdayList = getPaymentDays(queryDate, period, orgViewId);
            // When no month in the window has data, the dataset is returned without any filtering.
            if(CollectionUtils.isEmpty(paymentdayList)){
                return dataSet;
            }
            paymentday = paymentdayList.get(0);
        }
        // The key has the form type_month, for example allside_ followed by the yyyy-MM month. It
        // is written into the caller's paramMap under params, and the filter expression refers to
        // that entry by name.
        String params = new StringBuilder(custsupptype).append("_").append(paymentday).toString();
        paramMap.put("params", params);
        dataSet = dataSet.filter("param = params", paramMap);
        return dataSet;
    }
}
