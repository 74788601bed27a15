/*
 * Template of the conversions that bring one financing source (bonds in FinanceFieldBondConvert)
 * into the shared finance-analysis layout. convert() runs the covert* hooks in a fixed order over
 * the source and then afterConvert. The constructor collects the source's ids and reads the
 * zero-rate parameter, which the hooks read as ids, queryDate and containZeroRate.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 融资数据字段转换
 */
public abstract class AbstractFinanceFieldConvert {
    private final DataSet source;

    /** 数据源单据id */
    protected final Set<Long> ids = new HashSet<>(16);

    /** 查询日期 */
    protected final Date queryDate;

    /** 是否包含零利率融资 */
    protected final boolean containZeroRate;

    protected AbstractFinanceFieldConvert(DataSet source, Date queryDate) {
        this.source = source;
        this.queryDate = queryDate;
        this.containZeroRate = TdaParameterHelper.getFinZeroRateFlag();
        for (Row row : source.copy().select("id")) {
            ids.add(row.getLong("id"));
        }
    }

    /**
     * 按固定顺序执行各字段转换，返回转换后的数据集
     */
    public DataSet convert() {
        DataSet ds = covertSourceType(source);
        ds = covertFinanceType(ds);
        ds = covertOutGroup(ds);
        ds = covertBankCate(ds);
        ds = covertDrawAmount(ds);
        ds = covertRepayedAmount(ds);
        ds = covertRegion(ds);
        ds = covertStartIntDate(ds);
        // 到期日先于期限、剩余期限转换，期限按转换后的到期日计算
        ds = covertExpireDate(ds);
        ds = covertTerm(ds);
        ds = covertResidueTerm(ds);
        ds = covertInterestType(ds);
        ds = covertBasis(ds);
        ds = covertFinanceMode(ds);
        ds = covertCreditortype(ds);
        ds = covertTextCreditor(ds);
        return afterConvert(ds);
    }

    /** 数据来源 */
    protected abstract DataSet covertSourceType(DataSet source);

    /** 融资品种 */
    protected abstract DataSet covertFinanceType(DataSet source);

    /** 集团外/集团内 */
    protected abstract DataSet covertOutGroup(DataSet source);

    /** 银行类别 */
    protected abstract DataSet covertBankCate(DataSet source);

    /** 融资金额 */
    protected abstract DataSet covertDrawAmount(DataSet source);

    /** 已还本金 */
    protected abstract DataSet covertRepayedAmount(DataSet source);

    /** 地区 */
    protected abstract DataSet covertRegion(DataSet source);

    /** 起息日 */
    protected abstract DataSet covertStartIntDate(DataSet source);

    /**
     * 到期日：默认沿用数据源的 expiredate，子类在此基础上调整（如永续债置空）
     */
    protected DataSet covertExpireDate(DataSet source) {
        return source;
    }

    /** 期限 */
    protected abstract DataSet covertTerm(DataSet source);

    /** 剩余期限 */
    protected abstract DataSet covertResidueTerm(DataSet source);

    /** 付息方式 */
    protected abstract DataSet covertInterestType(DataSet source);

    /** 计息基准 */
    protected abstract DataSet covertBasis(DataSet source);

    /** 融资方式 */
    protected abstract DataSet covertFinanceMode(DataSet source);

    /** 债权人类型 */
    protected abstract DataSet covertCreditortype(DataSet source);

    /** 债权人 */
    protected abstract DataSet covertTextCreditor(DataSet source);

    /** 转换完成后的处理 */
    protected abstract DataSet afterConvert(DataSet source);
}
