/*
 * Gathers the financing outstanding on a query date for the orgs of an org view, in the one layout
 * that the finance analyses read (FIELDS). Bonds come from the bond bill and go through
 * FinanceFieldBondConvert; loans and leases come from their bills, with the principal repaid up to
 * the query date taken from audited repayment bills and the creditor's institution data attached.
 * Amounts end in the base currency.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 融资数据（债券、贷款、融资租赁）
 */
public class FinanceDataHelper {
    /**
     * LOAN_FORM_ID is package-visible because InterCompanyLoansDataHelper and RepayPlanHelper also
     * query that bill.
     */
    static final String BOND_FORM_ID = "cfm_loanbill_bond";
    static final String LOAN_FORM_ID = "cfm_loanbill";
    private static final String LEASE_FORM_ID = "cfm_leasebill";

    /**
     * 融资数据统一字段。sourcetype：1 债券、2 贷款、3 融资租赁；creditortype：bank 金融机构（creditor 为
     * bd_finorginfo）、company 集团内组织（creditor 为 bos_org）、other 其他、fincom 内部财务公司；
     * creditorinnerorg：债权人对应的集团内组织（无为0）；isoutgroup：1 集团外、0 集团内；financemode：1 外部、2 内部
     */
    static final String[] FIELDS = {"id", "org", "currency", "sourcetype", "creditortype", "creditor", "creditorinnerorg",
            "textcreditor", "drawamount", "repayedamount", "repayamount", "totale_buybackamt", "loanrate", "startintdate",
            "expiredate", "term", "residueterm", "perpetualbond", "isoutgroup", "bankcate", "bankcatename", "financemode"};

    /**
     * These are the only columns that getAllViewData and InterCompanyLoansDataHelper convert to
     * the base currency; rates and dates pass through unchanged.
     */
    static final String[] AMOUNT_FIELDS = {"drawamount", "repayedamount", "repayamount", "totale_buybackamt"};

    /**
     * 获取融资的cache的key 精确到天
     */
    public static String getCacheKey(Long orgViewId, Date queryDate) {
        // The key is fixed to the day, so every query time on the same date shares one key, for
        // example FinanceDataHelper-cachekey-8-2024-03-15.
        return FinanceDataHelper.class.getSimpleName() + "-cachekey-" + orgViewId + "-"
                + DateUtils.formatString(queryDate, "yyyy-MM-dd");
    }

    /**
     * 融资租赁单据，其还款计划由 RepayPlanHelper 读取
     */
    public static String getLeaseFormId() {
        return LEASE_FORM_ID;
    }

    /**
     * 组织在查询日仍有未还本金的融资数据（FIELDS），金额折算为本位币
     */
    public static DataSet getAllViewData(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId, List<Long> orgIds) {
        // getBillFilter works on a copy, so this one filter can serve the bond, loan and lease
        // queries.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // 债券：转换前先补齐统一字段，投资方、还款由 FinanceFieldBondConvert 计算
        DataSet bonds = QueryServiceHelper.queryDataSet(algoKey, BOND_FORM_ID,
                "id,org,currency,1 as sourcetype,drawamount,loanrate,startintdate,expiredate,perpetualbond",
                getBillFilter(orgFilter, queryDate).toArray(), null);
        // Expressions pair with names by position. Repayamount starts equal to drawamount, so
        // before conversion a bond counts as wholly outstanding.
        bonds = bonds.addFields(new String[]{"''", "0L", "0L", "''", "0", "drawamount", "0", "''", "''"},
                new String[]{"creditortype", "creditor", "creditorinnerorg", "textcreditor", "repayedamount", "repayamount",
                        "totale_buybackamt", "term", "residueterm"});
        // Dropping rows with repayamount not above 0 leaves out fully repaid bonds.
        bonds = new FinanceFieldBondConvert(bonds, queryDate).convert().select(FIELDS).filter("repayamount > 0");

        // The union needs identical columns in identical order, which is why every source ends
        // with select(FIELDS).
        DataSet loans = queryLoans(algoKey, LOAN_FORM_ID, 2, orgFilter, queryDate)
                .union(queryLoans(algoKey, LEASE_FORM_ID, 3, orgFilter, queryDate));
        // 不含零利率融资时，贷款与债券一样剔除利率不大于0的数据
        if (!TdaParameterHelper.getFinZeroRateFlag()) {
            // When the flag is off, loans and leases with a rate of 0 or below are removed.
            loans = loans.filter("loanrate > 0");
        }
        // Conversion runs once on the combined set, using rates as of queryDate.
        return AmountTransHelper.tranDataSetRate(bonds.union(loans), orgViewId, baseCurrency, "currency",
                new HashSet<>(Arrays.asList(AMOUNT_FIELDS)), queryDate);
    }

    /**
     * 已审核、查询日（含）前起息的单据
     */
    private static QFilter getBillFilter(QFilter filter, Date queryDate) {
        // Only audited bills qualify, and a bill whose interest starts after the query date is not
        // yet financing on that date.
        return filter.copy().and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("startintdate", "<=", queryDate);
    }

    /**
     * 贷款类单据（贷款、融资租赁）在查询日的融资数据（FIELDS，原币金额）：已还本金为查询日（含）前已审核还款单的还款金额，
     * 银行类别、内部组织取自债权金融机构
     */
    static DataSet queryLoans(String algoKey, String entity, int sourceType, QFilter filter, Date queryDate) {
        // The source type becomes a constant column, for example "2 as sourcetype" for loans.
        DataSet loans = QueryServiceHelper.queryDataSet(algoKey, entity, "id,org,currency," + sourceType
                        + " as sourcetype,creditortype,creditor,textcreditor,drawamount,loanrate,startintdate,expiredate",
                getBillFilter(filter, queryDate).toArray(), null);
        Set<Long> ids = new HashSet<>(16);
        Set<Long> creditors = new HashSet<>(16);
        // Iterates a copy so that loans can still be joined below.
        for (Row row : loans.copy()) {
            ids.add(row.getLong("id"));
            creditors.add(row.getLong("creditor"));
        }
        // A repayment dated after the query date is ignored, so that principal still counts as
        // outstanding on that date.
        QFilter repayFilter = new QFilter("bizdate", "<=", queryDate).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("loans.e_loanbill", "in", ids);
        DataSet repaid = QueryServiceHelper.queryDataSet(algoKey, "cfm_repaymentbill",
                "loans.e_loanbill as loanid,loans.e_repayamount as repayamt", repayFilter.toArray(), null)
                .groupBy(new String[]{"loanid"}).sum("repayamt", "repayedamount").finish();
        DataSet finOrg = QueryServiceHelper.queryDataSet(algoKey, "bd_finorginfo",
                "id,org.id as finorgid,bank_cate.id as bankcate,bank_cate.name as bankcatename,finorgtype.type as finorgtype",
                new QFilter("id", "in", creditors).toArray(), null);
        // The left join keeps loans that have no repayment. Their repayedamount is null, and the
        // next step sets it to 0.
        loans = loans.leftJoin(repaid).on("id", "loanid").select(loans.getRowMeta().getFieldNames(), new String[]{"repayedamount"}).finish();
        // Institution columns are read only where creditortype is 'bank', so a match for any other
        // creditor type has no effect.
        loans = loans.leftJoin(finOrg).on("creditor", "id").select(loans.getRowMeta().getFieldNames(),
                new String[]{"finorgid", "bankcate", "bankcatename", "finorgtype"}).finish();
        // 集团内组织借款时债权人即内部组织，金融机构按其关联的组织
        loans = loans.updateField("repayedamount", "case when repayedamount is null then 0 else repayedamount end")
                .addFields(new String[]{"drawamount - repayedamount", "0", "false", "''", "''",
                                "case when creditortype = 'company' then creditor when creditortype = 'bank' and finorgid is not null then finorgid else 0L end"},
                        new String[]{"repayamount", "totale_buybackamt", "perpetualbond", "term", "residueterm", "creditorinnerorg"})
                .updateField("bankcate", "case when creditortype = 'bank' and bankcate is not null then bankcate else 0L end")
                .updateField("bankcatename", "case when creditortype = 'bank' and bankcatename is not null then bankcatename else '' end")
                .updateField("creditortype", "case when creditortype = 'bank' and creditorinnerorg > 0 and finorgtype = '3' then 'fincom' else creditortype end")
                .addFields(new String[]{"case when creditorinnerorg > 0 then 0 else 1 end", "case when creditorinnerorg > 0 then 2 else 1 end"},
                        new String[]{"isoutgroup", "financemode"});
        // The chain above is ordered. Repayamount is computed after nulls become 0, and fincom,
        // isoutgroup and financemode all read creditorinnerorg, so it must be set first. For
        // example, a loan of 1000 with 300 repaid, whose bank creditor is linked to org 11 with
        // finorgtype 3, becomes fincom with repayamount 700, isoutgroup 0 and financemode 2.
        return setTerm(loans, queryDate).filter("repayamount > 0").select(FIELDS);
    }

    /**
     * 期限（起息日至到期日）与剩余期限（查询日至到期日）
     */
    private static DataSet setTerm(DataSet ds, Date queryDate) {
        // The result keeps the input's meta, so term and residueterm must already exist; they were
        // added above as '' columns.
        RowMeta rowMeta = ds.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        return ds.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] values = new Object[fieldNames.length];
                for (int i = 0; i < fieldNames.length; i++) {
                    if ("term".equals(fieldNames[i])) {
                        // Term runs from interest start to expiry; residueterm runs from the query
                        // date to expiry.
                        values[i] = DateUtils.getDiff_ymd(row.getDate("startintdate"), row.getDate("expiredate"));
                    } else if ("residueterm".equals(fieldNames[i])) {
                        values[i] = DateUtils.getDiff_ymd(queryDate, row.getDate("expiredate"));
                    } else {
                        // Every other column is copied unchanged in its own position.
                        values[i] = row.get(fieldNames[i]);
                    }
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
