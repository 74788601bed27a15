// Stand-in for the foundation module's investment request: what InvestCommonHelper is asked for.
package kd.tmc.fbp.common.model.tda.invest;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class InvestRequest {
    private final String algoKey;
    private final Date queryDate;
    private final Long baseCurrency;
    private final Long orgViewId;
    private final List<Object[]> dateList;
    private final QFilter finsubFilter;
    private final QFilter depositFilter;

    public InvestRequest(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId, List<Object[]> dateList,
                         QFilter finsubFilter, QFilter depositFilter) {
        this.algoKey = algoKey;
        this.queryDate = queryDate;
        this.baseCurrency = baseCurrency;
        this.orgViewId = orgViewId;
        this.dateList = dateList;
        this.finsubFilter = finsubFilter;
        this.depositFilter = depositFilter;
    }

    public String getAlgoKey() { return algoKey; }
    public Date getQueryDate() { return queryDate; }
    public Long getBaseCurrency() { return baseCurrency; }
    public Long getOrgViewId() { return orgViewId; }
    /** {start, end} date pairs; null for balances on the query date. */
    public List<Object[]> getDateList() { return dateList; }
    public QFilter getFinsubFilter() { return finsubFilter; }
    public QFilter getDepositFilter() { return depositFilter; }
}
