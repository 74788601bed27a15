/*
 * Gathers inter-company loans outstanding on a query date: loan bills whose creditor is an org of
 * the group (creditortype 'company'). The debit side holds the loans borrowed by the given orgs,
 * the credit side the loans they lent (creditor among the orgs). On each side creditorinnerorg is
 * the counterparty (the lender on the debit side, the borrower on the credit side) and isoutgroup
 * tells whether that counterparty lies outside the org view. Amounts end in the base currency.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 内部借款数据
 */
public class InterCompanyLoansDataHelper {
    private static final String[] FIELDS = {"id", "org", "currency", "creditor", "creditorinnerorg", "isoutgroup",
            "drawamount", "repayamount", "startintdate", "expiredate"};

    /**
     * 借方：组织借入的内部借款
     */
    public static DataSet getDebitAllViewData(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId, List<Long> orgIds) {
        return getAllViewData(algoKey, queryDate, baseCurrency, orgViewId, new QFilter("org", "in", orgIds), "creditor");
    }

    /**
     * 贷方：组织借出的内部借款
     */
    public static DataSet getCreditAllViewData(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId, List<Long> orgIds) {
        return getAllViewData(algoKey, queryDate, baseCurrency, orgViewId, new QFilter("creditor", "in", orgIds), "org");
    }

    private static DataSet getAllViewData(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId, QFilter sideFilter,
                                          String counterparty) {
        QFilter filter = sideFilter.and("creditortype", "=", "company");
        DataSet ds = FinanceDataHelper.queryLoans(algoKey, FinanceDataHelper.LOAN_FORM_ID, 2, filter, queryDate);
        String viewOrgs = MergeOffsetHandler.toInList(TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId));
        ds = ds.updateField("creditorinnerorg", counterparty)
                .updateField("isoutgroup", "case when " + counterparty + " in " + viewOrgs + " then 0 else 1 end");
        ds = AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, "currency",
                new HashSet<>(Arrays.asList(FinanceDataHelper.AMOUNT_FIELDS)), queryDate);
        return ds.select(FIELDS);
    }
}
