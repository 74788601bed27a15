/*
 * Converts bond financing rows into the shared finance-analysis layout, as one set of convert
 * hooks from AbstractFinanceFieldConvert. Most hooks pass the bond columns through or set
 * constants. Term and remaining term are computed per row, and perpetual bonds get blank values.
 * afterConvert does the heavy work, using the inherited ids, queryDate and containZeroRate. It
 * removes self-subscribed amounts and splits each bond into one row per investor, plus a remainder
 * row. It then sums direct repayments and buybacks for each investor and attaches creditor
 * organisation data.
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 债券转换
 *
 */
public class FinanceFieldBondConvert extends AbstractFinanceFieldConvert {
    public FinanceFieldBondConvert(DataSet source, Date queryDate) {
        super(source, queryDate);
    }

    @Override
    protected DataSet covertSourceType(DataSet source) {
        // Every row is tagged with source type "1", whatever it carried before.
        return source.updateField("sourcetype", "1");
    }

    @Override
    protected DataSet covertFinanceType(DataSet source) {
        return source;
    }

    @Override
    protected DataSet covertOutGroup(DataSet source) {
        // 同银行科目
        source = source.addField("1", "isoutgroup");
        return source;
    }

    @Override
    protected DataSet covertBankCate(DataSet source) {
        // 债券不参与结构分析
        source = source.addField("0L", "bankcate");
        source = source.addField("''", "bankcatename");
        return source;
    }

    @Override
    protected DataSet covertRepayedAmount(DataSet source) {
        //债券 不按旧流程处理已还本金
        // 数据源包含已还本金字段
        return source;
    }

    @Override
    protected DataSet covertRegion(DataSet source) {
        return source;
    }

    @Override
    protected DataSet covertDrawAmount(DataSet source) {
        // 债券带出外部债券金额情况
        return source;
    }

    @Override
    protected DataSet covertStartIntDate(DataSet source) {
        return source;
    }

    @Override
    protected DataSet covertExpireDate(DataSet source) {
        source = super.covertExpireDate(source);
        // 永续债 期限为空
        source = source.updateField("expiredate", "case when perpetualbond then null else expiredate end");
        return source;
    }

    @Override
    protected DataSet covertTerm(DataSet source) {
        // The row meta is captured before map() and reused as the result meta, so every rebuilt
        // row must keep exactly the same field order and count.
        RowMeta rowMeta = source.getRowMeta();
        source = source.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                // The 20 is only a capacity hint; the list grows to the real number of fields.
                List<Object> rowInfo = new ArrayList<>(20);
                for (String fieldName : rowMeta.getFieldNames()) {
                    //公式模型不用计算，直接根据日期以及是否永续属性计算期限
                    if ("term".equals(fieldName)) {
                        Boolean perpetualbond = row.getBoolean("perpetualbond");
                        if (perpetualbond) {
                            rowInfo.add("");
                        } else {
                            // A non-perpetual row gets the year/month/day difference from
                            // startintdate to expiredate as a string, while a perpetual row gets
                            // "".
                            String term = DateUtils.getDiff_ymd(row.getDate("startintdate"), row.getDate("expiredate"));
                            rowInfo.add(term);
                        }
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
        return source;
    }

    @Override
    protected DataSet covertInterestType(DataSet source) {
        // 债券 带出付息方式
        return source;
    }

    @Override
    protected DataSet covertBasis(DataSet source) {
        // 债券 带出域
        return source;
    }

    @Override
    protected DataSet covertFinanceMode(DataSet source) {
        // 外部融资
        source = source.addField("1", "financemode");
        return source;
    }

    @Override
    protected DataSet covertResidueTerm(DataSet source) {
        // 公式模型不计算期限，故在这里处理下
        RowMeta rowMeta = source.getRowMeta();
        source = source.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(20);
                for (String fieldName : rowMeta.getFieldNames()) {
                    //公式模型不用计算，直接根据日期以及是否永续属性计算期限
                    if ("residueterm".equals(fieldName)) {
                        Boolean perpetualbond = row.getBoolean("perpetualbond");
                        if (perpetualbond) {
                            rowInfo.add("");
                        } else {
                            // Remaining term is measured from the inherited queryDate, not from
                            // the interest start date, so the same bond shows a shorter value for
                            // later query dates.
                            String residueterm = DateUtils.getDiff_ymd(queryDate, row.getDate("expiredate"));
                            rowInfo.add(residueterm);
                        }
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
        return source;
    }

    @Override
    protected DataSet covertCreditortype(DataSet source) {
        source = source.updateField("creditortype", "''");
        return source;
    }

    @Override
    protected DataSet covertTextCreditor(DataSet source) {
        source = source.updateField("creditortype", "''");
        return source;
    }

    /**
     * 处理外部债券  投资方有多个 以及内部债券 自购部分时
     * 1.外部 债券 拆分  2.内部债券 过滤
     *
     * 1.处理还本金额 1.直接还款还款单还款 2.投资方记录回购
     */
    @Override
    protected DataSet afterConvert(DataSet source) {
        // With no bond ids there is nothing to look up, so the source is returned unchanged and
        // the zero-rate filter at the end is skipped as well.
        if (ids.size() == 0) {
            return source;
        }

        QFilter[] idQfilter = new QFilter("id", "in",ids).toArray();

        // Bonds without investor entries fall back to the bond itself: inverstentryid becomes the
        // bond id and e_investamount becomes the whole drawamount. Such a bond therefore still
        // yields exactly one row.
        String selectProps = "id,drawamount,case when investor_entry.id>0  then investor_entry.id  else  id end  as inverstentryid,case when investor_entry.id>0  then investor_entry.e_investortype else ' ' end  as  e_investortype,case when investor_entry.id>0  then investor_entry.e_investorid else 0 end  as  e_investorid,case when investor_entry.id>0  then investor_entry.e_investorname else ' ' end  as   e_investorname,case when investor_entry.id>0  then investor_entry.e_investamount else drawamount end  as e_investamount,investor_entry.e_isselfsubscribe  as e_isselfsubscribe";

        /*
         * 过滤内部债券 自购部分
         *
         */
        DataSet includeIsSelf = QueryServiceHelper.queryDataSet("cfm_loanbill_bond", "cfm_loanbill_bond", selectProps, idQfilter, null);


        // The code treats index 0 as the rows flagged e_isselfsubscribe and index 1 as all other
        // rows.
        DataSet[]  bondDSArray =  DataSetHelper.splitByFilter(includeIsSelf, new String[]{"e_isselfsubscribe"}, null, true);

        //bondDSArray[0] 内部债券 自购部分数据
        DataSet selfBondDs  = bondDSArray[0].removeFields(new String[]{"e_isselfsubscribe"});
        // Self-subscribed amounts are summed per bond. For example, two self entries of 100 and
        // 100 on bond 7 give selfinvestamountsum 200.
        selfBondDs = selfBondDs.groupBy(new String[]{"id"}).sum("e_investamount", "selfinvestamountsum").finish();

        String[] sourceField = source.getRowMeta().getFieldNames();

        // The join is a left join, so bonds with no self-subscription get a null sum, and the
        // following update leaves their drawamount unchanged.
        source  =  source.leftJoin(selfBondDs.copy()).on("id","id").select(sourceField,new String[] {"selfinvestamountsum"}).finish();
        // 调整内部债券投资金额  -自购部分
        source = source.updateField("drawamount",  "case when selfinvestamountsum is null then drawamount else drawamount-selfinvestamountsum end");
        source = source.removeFields(new String[]{"selfinvestamountsum"});

        /** ------------------------------内部债券融资金额处理   完毕--------------------------------*/

        //需要进行后续投资方识别及还款金额计算  和外部债券共用逻辑
        // 可能存在多个投资方记录 行转列
        // bondDSArray[1] 外部债券 及内部债券第三方部分数据

        DataSet allBondDS  = bondDSArray[1].removeFields(new String[]{"e_isselfsubscribe"});
        String[] allBondField  = allBondDS.getRowMeta().getFieldNames();

        // The non-self rows repeat the same deduction, so their drawamount matches the source. For
        // example, drawamount 1000 with 200 self-subscribed becomes 800.
        allBondDS = allBondDS.leftJoin(selfBondDs).on("id","id").select(allBondField,new String[] {"selfinvestamountsum"}).finish();
        // 内部/外部债券融资金额 去自投金额
        allBondDS = allBondDS.updateField("drawamount",  "case when selfinvestamountsum is null then drawamount else drawamount-selfinvestamountsum end");
        allBondDS = allBondDS.removeFields(new String[]{"selfinvestamountsum"});

        // 外部没有投资方时外部债券单据体没有数据

        // 存在有投资方的要过滤掉融资金额上面已经过滤过了，只剩drawAmount为投资金额
        DataSet bondDS = allBondDS.copy().filter("drawamount!=e_investamount");
        // Rows whose investor amount already equals the bond amount have no remainder to account
        // for, so only rows that differ are checked.
        if(!bondDS.isEmpty()){
            // 投资方记录总金额(data不同于债券金额) 因此需要判断投资方总金额是否等于债券金额  债券金额为 剩余投资金额 存在自购的情况 须过滤
            DataSet entryAmtSumDs = bondDS.groupBy(new String[]{"id","drawamount"}).sum("e_investamount", "investamountsum").finish();

            // 过滤投资方总金额==融资金额的情况 如果金额相等就不用处理 按单据体层面记录投资就可以
            entryAmtSumDs = entryAmtSumDs.filter("investamountsum!=drawamount");
            if(!entryAmtSumDs.isEmpty())
            {
                entryAmtSumDs = entryAmtSumDs.select("id,drawamount, id as inverstentryid,' '  as  e_investortype, 0 as e_investorid, ' '  as   e_investorname, (drawamount-investamountsum) as  e_investamount");
                allBondDS = allBondDS.union(entryAmtSumDs).orderBy(new String[]{"id"});
            }

        }
        // 还款分为 1.直接走还款单 2.通过投资方回购

        /** 外部债券 还款逻辑处理
         * 1.直接还款(走还款单 ，同贷款还款模式)
         * 2.通过投资方还款，需要对还款金额进行一个汇总
         */
        HashSet<Long> loanIds = new HashSet<Long>();
        // The bond ids are collected from a copy so that allBondDS can still be read later.
        allBondDS.copy().forEach(row -> {
            loanIds.add(row.getLong("id"));
        });

        // Only audited repayment bills dated on or before queryDate count toward repaid principal.
        QFilter repayFilter = new QFilter("bizdate", "<=", queryDate);
        repayFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());

        //SPV过滤
        QFilter notSlFilter =repayFilter.copy().and("loans.e_loanbill", "in", loanIds);

        // 还款单上也可能存在 债券和融资单重复数据  id---还款单 loanid ---债券 融资---内部债券  repayamt金额
        DataSet repaymentDetailDs = QueryServiceHelper.queryDataSet("getRepaymentDs_bond", "cfm_repaymentbill", "id,isbuyback,loans.e_loanbill loanid, loans.e_repayamount repayamt, loans.e_loanbill as inverstentryid,loans.e_repayamount as e_repayamt", new QFilter[]{notSlFilter}, null);

        if(!repaymentDetailDs.isEmpty()) {

            //回购 债券的融资单上只有投资方 没有被回购的分录 所以收购上 收购分录id只能取债券主表单据上的id  收购投资分录id取得是回购上的进行关联
            //通过投资方 间接还款

            QFilter bondFilter =repayFilter.copy().and("buyback_entry.e_bondbillno", "in",loanIds);

            DataSet bondInvestRepaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_bond_repay", "cfm_repaymentbill", "id,buyback_entry.e_bondbillno as loanid, buyback_entry.e_investentryid as e_investentryid,buyback_entry.e_buybackamt e_buybackamt", bondFilter.toArray(), null);

            if (!bondInvestRepaymentDs.isEmpty()) {

                // Each direct repayment line is matched to buyback entries of the same bill and
                // bond. Where a buyback matches, its investor entry id and buyback amount replace
                // the bill's own values, so a repayment is attributed to the investor who was
                // bought out.
                repaymentDetailDs = repaymentDetailDs.leftJoin(bondInvestRepaymentDs).on("id", "id").on("loanid", "loanid").select(new String[]{"id", "isbuyback", "loanid", "repayamt", "case when e_investentryid is null then inverstentryid else e_investentryid end as inverstentryid", "case when e_buybackamt is null then e_repayamt else e_buybackamt end as e_repayamt"}).finish();


                DataSet  repayInverstDS =  repaymentDetailDs.copy().filter("repayamt!=e_repayamt");
                if(!repayInverstDS.isEmpty()){
                    // 投资方记录总金额(data不同于债券金额) 因此需要判断投资方总金额是否等于债券金额  债券金额为 剩余投资金额 存在自购的情况 须过滤
                    DataSet entryAmtSumDs = repaymentDetailDs.copy().groupBy(new String[]{"id","isbuyback","loanid","repayamt"}).sum("e_repayamt", "entryamtsum").finish();

                    // 过滤投资方总金额==融资金额的情况 如果金额相等就不用处理 按单据体层面记录投资就可以
                    entryAmtSumDs = entryAmtSumDs.filter("repayamt!=entryamtsum");
                    if(!entryAmtSumDs.isEmpty())
                    {
                        //将不相等的部分部分直接还款处理
                        entryAmtSumDs = entryAmtSumDs.select("id,isbuyback, loanid, repayamt,loanid as inverstentryid, (repayamt-entryamtsum) as e_repayamt");
                        repaymentDetailDs = repaymentDetailDs.union(entryAmtSumDs);
                    }
                }


            }

            //已还本金从还款中汇总出来 分为两类
            //1.直接还款
            //2.被收购还款（回购） 按投资分录id 记录为被收购还款

            DataSet  sumBuybackDs =  repaymentDetailDs.copy().filter("isbuyback=true").groupBy(new String[]{"loanid","inverstentryid"}).sum("e_repayamt", "totale_buybackamt").finish();
            // 只按照债券融资+融资单+投资记录汇总

            repaymentDetailDs = repaymentDetailDs.groupBy(new String[]{"loanid","inverstentryid"}).sum("e_repayamt", "repayedamount").finish();

            // The join is on both bond id and investor entry id, so each investor row receives
            // only its own repaid amount; unmatched rows get 0 on the next line.
            allBondDS = allBondDS.leftJoin(repaymentDetailDs).on("id", "loanid").on("inverstentryid","inverstentryid").select(allBondDS.getRowMeta().getFieldNames(), new String[]{"repayedamount"}).finish();
            allBondDS = allBondDS.updateField("repayedamount", "case when repayedamount is null then 0 else repayedamount end");

            allBondDS = allBondDS.leftJoin(sumBuybackDs).on("id", "loanid").on("inverstentryid","inverstentryid").select(allBondDS.getRowMeta().getFieldNames(), new String[]{"totale_buybackamt"}).finish();
            allBondDS = allBondDS.updateField("totale_buybackamt", "case when totale_buybackamt is null then 0 else totale_buybackamt end");

        }else{
            // With no repayments at all, both amounts are set to 0 so that later field references
            // still resolve.
            allBondDS = allBondDS.addField("0", "repayedamount").addField("0", "totale_buybackamt");
        }
        // 根据投资方 匹配并处理融资部门

        Set<Long> creditors = new HashSet<>(16);
        // The investor ids of all rows are gathered to look up financial organisation info in one
        // query; rows without an investor contribute 0.
        for (Row row : allBondDS.copy().select("e_investorid")) {
            creditors.add(row.getLong("e_investorid"));
        }
        QFilter qFilter = new QFilter("id", "in", creditors);
        // 金融机构下只有内部机构可以关联财资组织
        DataSet finorginfo = QueryServiceHelper.queryDataSet(getClass().getName() + "covertOutGroup", "bd_finorginfo",
                "id,org.id as finorgid,bank_cate.id as e_bankcate,bank_cate.name as e_bankcatename,finorgtype.type as finorgtype"
                ,qFilter.toArray(),null);
        String[] allBondFieldNames = allBondDS.getRowMeta().getFieldNames();

        // finorgid and e_bankcate default to 0L when an investor is not found, so the
        // creditorinnerorg > 0 test below treats it as external.
        allBondDS = allBondDS.leftJoin(finorginfo).on("e_investorid", "id")
                .select(allBondFieldNames, new String[]{"finorgid", "e_bankcate", "e_bankcatename", "finorgtype"}).finish()
                .updateField("finorgid", "case when finorgid is null then 0L else finorgid end")
                .updateField("e_bankcate", "case when e_bankcate is null then 0L else e_bankcate end");
        // 改变 字段
        String[] fieldNames = source.getRowMeta().getFieldNames();
        List<String> sourceFields = Arrays.stream(fieldNames).collect(Collectors.toList());
        List<String> allBondDSFields = Arrays.stream(allBondDS.getRowMeta().getFieldNames()).collect(Collectors.toList());
        // Columns that exist in both sets are taken from allBondDS, so its adjusted drawamount and
        // the other computed values win. The left join on id can turn one bond row into one row
        // per investor.
        sourceFields.removeAll(allBondDSFields);
        source = source.leftJoin(allBondDS).on("id", "id").select(sourceFields.toArray(new String[0]), allBondDSFields.toArray(new String[0])).finish();
        source = source.updateField("bankcate", "case when e_bankcate is null then bankcate else e_bankcate end");
        source = source.updateField("bankcatename", "case when e_bankcatename is null then bankcatename else e_bankcatename end");
        source = source.updateField("totale_buybackamt", "case when totale_buybackamt is null then 0 else totale_buybackamt end");

        source = source.updateField("textcreditor", "e_investorname");
        source = source.updateField("creditor", "e_investorid");
        source = source.updateField("creditorinnerorg", "case when  finorgid is null then 0L else finorgid end");
        source = source.updateField("repayedamount", "case when repayedamount is null then 0 else repayedamount end");
        // 原剩余还款=原剩余还款-已还
        source = source.updateField("repayamount", "e_investamount - repayedamount");
        source = source.updateField("drawamount", "case when e_investamount is null then drawamount else e_investamount end");

        // 内部金融机构为财务公司，债权人类型为财务公司，界面显示拼音
        source = source.updateField("creditortype", "case when creditorinnerorg > 0 and finorgtype = '3' then 'fincom' else creditortype end");

        // Selecting the original fieldNames drops every helper column (e_investamount, finorgid,
        // etc.), so the output schema matches the input.
        source = source.select(fieldNames);
        // Unless containZeroRate is set, rows whose loanrate is not greater than 0 are dropped
        // here, after all the splitting.
        if (containZeroRate) {
            return source;
        }
        return source.filter("loanrate > 0");
    }
}
