// Stand-in for the foundation module's financing-cost request: what FinanceCostCommonHelper is asked for.
package kd.tmc.fbp.common.model.tda.finance;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FinCostRequest {
    private final String algoKey;
    private final Date queryDate;
    private final Long baseCurrency;
    private final Long orgViewId;
    private final List<Object[]> queryDateList;
    private final QFilter filter;

    public FinCostRequest(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId, List<Object[]> queryDateList, QFilter filter) {
        this.algoKey = algoKey;
        this.queryDate = queryDate;
        this.baseCurrency = baseCurrency;
        this.orgViewId = orgViewId;
        this.queryDateList = queryDateList;
        this.filter = filter;
    }

    public String getAlgoKey() { return algoKey; }
    public Date getQueryDate() { return queryDate; }
    public Long getBaseCurrency() { return baseCurrency; }
    public Long getOrgViewId() { return orgViewId; }
    /** {start, end} date pairs; null or empty for plain rows. */
    public List<Object[]> getQueryDateList() { return queryDateList; }
    public QFilter getFilter() { return filter; }
}
