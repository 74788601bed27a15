/*
 * A serializable holder for one org's cash distribution: its org id, whether it is a group node,
 * and BigDecimal figures for current balance, restricted amount and total cash. No arithmetic
 * links the three amounts. Several accessors use lowercase names (getOrgid, getRealrestrictedamt,
 * getTotalcash), so bean-style property names are orgid, realrestrictedamt and totalcash.
 */
package kd.tmc.tda.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 账户资金分布
 */
public class MobileCashOrgDistData implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -2264003665505422465L;

    //组织ID
    private long orgId = 0L;
    //是否集团节点
    private boolean isGroupNode = false;
    //活期余额
    private BigDecimal realValBalance;
    //限制支出
    private BigDecimal realRestrictedAmt;
    //总现金
    private BigDecimal totalCash;

    public long getOrgid() {
        return orgId;
    }

    public void setOrgid(long orgid) {
        this.orgId = orgid;
    }

    public boolean isGroupNode() {
        return isGroupNode;
    }

    public void setGroupNode(boolean groupNode) {
        isGroupNode = groupNode;
    }

    public BigDecimal getRealValBalance() {
        return realValBalance;
    }

    public void setRealValBalance(BigDecimal realValBalance) {
        this.realValBalance = realValBalance;
    }

    public BigDecimal getRealrestrictedamt() {
        return realRestrictedAmt;
    }

    public void setRealrestrictedamt(BigDecimal realrestrictedamt) {
        this.realRestrictedAmt = realrestrictedamt;
    }

    public BigDecimal getTotalcash() {
        return totalCash;
    }

    public void setTotalcash(BigDecimal totalcash) {
        this.totalCash = totalcash;
    }

    @Override
    public String toString() {
        return "MobileCashOrgDistData{" +
                "orgId=" + orgId +
                ", isGroupNode=" + isGroupNode +
                ", realValBalance=" + realValBalance +
                ", realRestrictedAmt=" + realRestrictedAmt +
                ", totalCash=" + totalCash +
                '}';
    }
}
