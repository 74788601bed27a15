/*
 * Maps report entity numbers to the detail plugin class that serves each one, paired with a
 * localized caption, and maps alias entity numbers onto the entity whose plugin they reuse. Both
 * tables are static maps filled once while the class initializes. getPluginMap and
 * getSamePluginMap pass a read-only view of each table to the IDetailPluginMapExtInterface
 * extension point, and a non-null first result from it replaces the built-in table. getPluginInfo
 * reads one entity through that extensible path. getPluginInfoSetCaption rebuilds the whole table
 * on every call and never consults the extension point. An alias key from the second table yields
 * an entity number that is a key of the first.
 */
package kd.tmc.tda.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.tmc.tda.extpoint.common.IDetailPluginMapExtInterface;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 关联实体与明细表对应关系
 */
public class MetaToDetailPluginMap {
    /**
     * Resource project passed as the third argument to every loadKDString call below, so all
     * captions are resolved under one project, each with its own resource key given as the second
     * argument.
     */
    private static final String TMC_TDA_COMMON = "tmc-tda-common";
    /**
     * Public key names for the per-entity inner maps. Only PLUGIN is put into the maps built in
     * this class, so reading ENTITY, HYPERLINK or HYPERLINK_ENTITY from them yields null unless
     * other code has added that key.
     */
    public static final String ENTITY = "entity";
    /**
     * Key whose value is a Pair: the left side is the detail plugin's fully qualified class name
     * and the right side is its localized caption.
     */
    public static final String PLUGIN = "plugin";
    public static final String HYPERLINK = "hyperlink";
    public static final String HYPERLINK_ENTITY = "hyperlinkEntity";
    /**为单元测试专门定制的插件**/
    public static final String UNITTEST_PLUGIN = "unittestPlugin";
    /**担保合同明细表**/
    private static final String GM_DETAIL_PLUGIN = "kd.tmc.tda.report.gm.data.GuaranteeContractDetailDataListPlugin";
    /**授信明细表**/
    private static final String CREDIT_DETAIL_PLUGIN = "kd.tmc.tda.report.credit.data.CreditDetailDataListPlugin";
    /**资金头寸明细表**/
    private static final String CASH_DETAIL_PLUGIN = "kd.tmc.tda.report.cash.data.CashDetailDataListPlugin";
    /**投资理财余额明细表**/
    private static final String INVEST_BALANCE_DETAIL_PLUGIN = "kd.tmc.tda.report.invest.data.InvestBalanceDetailDataListPlugin";
    /**投资理财总额明细表**/
    private static final String INVEST_AMOUNT_DETAIL_PLUGIN = "kd.tmc.tda.report.invest.data.InvestAmountDetailDataListPlugin";
    /**资金头寸变动趋势图明细表**/
    private static final String CASH_TREND_DETAIL_PLUGIN = "kd.tmc.tda.report.cash.data.CashTrendChartDetailDataListPlugin";
    /**融资分析明细表**/
    private static final String FINANCE_DETAIL_PLUGIN = "kd.tmc.tda.report.finance.data.FinanceDetailDataListPlugin";
    /**融资成本分析明细表**/
    private static final String FINANCE_COST_DETAIL_PLUGIN = "kd.tmc.tda.report.finance.data.FinanceCostDetailDataListPlugin";
    /**权益工具明细表*/
    private static final String FINANCE_EQUITY_DETAIL_PLUGIN = "kd.tmc.tda.report.finance.data.FinanceEquityDetailDataListPlugin";
    /**银行账户明细表**/
    private static final String BANK_ACCT_DETAIL_PLUGIN = "kd.tmc.tda.report.bankacct.data.AcctDetailDataListPlugin";
    /**归集资金明细表-时点**/
    private static final String CCR_DETAIL_PLUGIN = "kd.tmc.tda.report.ccr.data.CashConcentrationDetailPlugin";
    /**归集资金明细表-时期**/
    private static final String CCR_PERIOD_DETAIL_PLUGIN = "kd.tmc.tda.report.ccr.data.CashConcentrationPeriodDetailPlugin";
    /**有息负债到期期限分布明细表**/
    private static final String FINANCE_TERM_DETAIL_PLUGIN = "kd.tmc.tda.report.finance.data.FinanceTermDetailPlugin";
    /**应收票据余额明细表*/
    private static final String NOTE_REC_BALANCE_DETAIL_PLUGIN = "kd.tmc.tda.report.note.data.RecBillBalanceDetailDataListPlugin";
    /**应付票据余额明细表*/
    private static final String NOTE_PAY_BALANCE_DETAIL_PLUGIN = "kd.tmc.tda.report.note.data.PayBillBalanceDetailDataListPlugin";
    /**应付票据累计发生额明细表*/
    private static final String NOTE_PAY_ACC_DETAIL_PLUGIN = "kd.tmc.tda.report.note.data.PayBillAccruedDetailDataListPlugin";
    /**应收票据累计发生额明细表*/
    private static final String NOTE_REC_ACC_DETAIL_PLUGIN = "kd.tmc.tda.report.note.data.RecBillAccruedDetailDataListPlugin";
    /**应收票据贴现银行分布明细表*/
    private static final String NOTE_REC_DISCOUNT_BANK = "kd.tmc.tda.report.note.data.RecDiscountBankDetailPlugin";
    /**大额资金流出流入分析明细表*/
    private static final String SETTLE_BIGAMTFLOW_DETAIL_PLUGIN = "kd.tmc.tda.report.settle.data.BigAmtInOutFlowAnlsDetailPlugin";
    /** 内部借贷 债务情况明细表 */
    private static final String INTERLOAN_DEBT_DETAIL_PLUGIN = "kd.tmc.tda.report.interloan.data.InterLoanDebtDetailDataListPlugin";
    /** 内部借贷 债权情况明细表*/
    private static final String INTERLOAN_CREDIT_DETAIL_PLUGIN = "kd.tmc.tda.report.interloan.data.InterLoanCreditDetailDataListPlugin";
    /** 账户变动明细表*/
    private static final String BANK_ACCT_CHANGE_DETAIL = "kd.tmc.tda.report.bankacct.data.AcctChangeDetailDataListPlugin";
    //票据余额查询（银承）
    private static final String DRAFTBILL_ACCEPTER_BAL_REC = "tda_draftbill_accprpt_receivebill";
    /**
     * Pay twin of the receive constant above. In SAME_PLUGIN_MAP the receive variants resolve to
     * receivable-bill targets and the pay variants to payable-bill targets; neither is a
     * PLUGIN_MAP key itself.
     */
    private static final String DRAFTBILL_ACCEPTER_BAL_PAY = "tda_draftbill_accprpt_paybill";
    //银行银承发生额统计表
    private static final String DRAFTBILL_ACCEPTER_ACC_REC = "tda_draftbillamtbankrpt_receivebill";
    /**
     * Accrued-amount pair: the receive variant is aliased to tda_receivebillamountsumr and this
     * pay variant to tda_paybillamountsumrpt.
     */
    private static final String DRAFTBILL_ACCEPTER_ACC_PAY = "tda_draftbillamtbankrpt_paybill";
    //商票余额查询（客户）
    private static final String DRAFTBILL_CUSTOM_BAL_REC = "tda_recbillbalcustrpt_receivebill";
    /**
     * Customer balance pair, sharing targets with the acceptor balance pair: both receive variants
     * map to tda_receivablebillsumrpt and both pay variants to tda_paybillsumrpt.
     */
    private static final String DRAFTBILL_CUSTOM_BAL_PAY = "tda_recbillbalcustrpt_paybill";
    //客户商票发生额统计表
    private static final String DRAFTBILL_CUSTOM_ACC_REC = "tda_recbillamtcustrankrpt_receivebill";
    /**
     * Like the acceptor accrued pair, this resolves to tda_paybillamountsumrpt, and its receive
     * twin resolves to tda_receivebillamountsumr.
     */
    private static final String DRAFTBILL_CUSTOM_ACC_PAY = "tda_recbillamtcustrankrpt_paybill";
    /**
     * Debt and credit variants of one report. In SAME_PLUGIN_MAP the _debt variant resolves to
     * tda_borrowbalancerpt (INTERLOAN_DEBT_DETAIL_PLUGIN) and the _credit variant to
     * tda_loanbalancerpt (INTERLOAN_CREDIT_DETAIL_PLUGIN).
     */
    private static final String INTERLOANBYCURRPT_DEBT = "tda_interloanbycurrpt_debt";
    private static final String INTERLOANBYCURRPT_CREDIT = "tda_interloanbycurrpt_credit";
    /**
     * Same debt/credit split as the pair above, aliased to the same two targets, so both report
     * families resolve to the same two detail plugins.
     */
    private static final String BORTERMRPT_DEBT = "tda_bortermrpt_debt";
    private static final String BORTERMRPT_CREDIT = "tda_bortermrpt_credit";
    /**
     * Built-in table from report entity number to a one-entry inner map holding the PLUGIN pair.
     * An instance initializer on an anonymous HashMap subclass fills it while the class
     * initializes, so every loadKDString call here runs once, at that moment; an exception from
     * any of them fails class initialization. The field is not final, and getPluginMap can return
     * it directly, so changes made through that reference are seen by every later lookup. A
     * repeated key silently overwrites the earlier entry.
     */
    private static Map<String, Map<String, Object>> PLUGIN_MAP = new HashMap<String, Map<String, Object>>() {
        {//担保业务
            // Each inner map is a ConcurrentHashMap sized for a handful of keys. Here it holds
            // only the PLUGIN entry. Because it is a ConcurrentHashMap, it rejects null keys and
            // null values if callers add more entries. All six guarantee reports in this group
            // share one plugin and one caption.
            put("tda_gmcontractamtsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                    ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
            // Guarantee reports differ only by entity number; their plugin, caption text and
            // caption key are identical.
            put("tda_exceedstocksumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                    ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_gmguaranteedrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                    ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_guaranteedwayrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                    ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_gmoriginaltermrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                    ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_gmresidualtermrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                    ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
            //授信业务
            put("tda_totalcreditrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CREDIT_DETAIL_PLUGIN,
                            ResManager.loadKDString("授信额度明细表", "MetaToDetailPluginMap_20", TMC_TDA_COMMON, new Object[0])));}});
            // Credit-line reports: all three resolve to CREDIT_DETAIL_PLUGIN with the same caption
            // key, MetaToDetailPluginMap_20.
            put("tda_creditlimitbyarearpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CREDIT_DETAIL_PLUGIN,
                            ResManager.loadKDString("授信额度明细表", "MetaToDetailPluginMap_20", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_creditlimitrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CREDIT_DETAIL_PLUGIN,
                            ResManager.loadKDString("授信额度明细表", "MetaToDetailPluginMap_20", TMC_TDA_COMMON, new Object[0])));}});
            //资金管理
            put("tda_cashbalanceavailrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
            // Position reports mostly share CASH_DETAIL_PLUGIN and caption key _1. The exceptions
            // in this group are tda_cashcatefinrpt, which keeps that plugin but uses caption key
            // _24, and tda_cashtrendchartrpt, which has its own trend plugin.
            put("tda_cashdisbyprovincerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_cashfinandsettlerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_cashcaterpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
            // Same plugin as its neighbours, but paired with a different caption text and key, so
            // only the right side of the Pair differs.
            put("tda_cashcatefinrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸分类及收益（理财）表明细", "MetaToDetailPluginMap_24", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_cashdisbyarearpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_cashdomandforrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_cashbanksumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_cashdistbyorgrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
            // Only entry that uses CASH_TREND_DETAIL_PLUGIN.
            put("tda_cashtrendchartrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_TREND_DETAIL_PLUGIN, ResManager.loadKDString("头寸资金变动趋势明细表", "MetaToDetailPluginMap_7", TMC_TDA_COMMON, new Object[0])));}});
            // Mapped exactly like tda_cashdomandforrpt, so both entity numbers resolve to the same
            // plugin and caption.
            put("tda_cashdomandforrpt2", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
            //投资理财
            put("tda_investbybalancerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("投资理财余额明细表", "MetaToDetailPluginMap_9", TMC_TDA_COMMON, new Object[0])));}});
            // Balance-type investment reports use INVEST_BALANCE_DETAIL_PLUGIN; the two amount
            // reports further down use INVEST_AMOUNT_DETAIL_PLUGIN instead.
            put("tda_investcurrencybalrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("投资理财余额明细表", "MetaToDetailPluginMap_9", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_investbankbalancerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("投资理财余额明细表", "MetaToDetailPluginMap_9", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_investtermbalrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("投资理财余额明细表", "MetaToDetailPluginMap_9", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_investamtsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_AMOUNT_DETAIL_PLUGIN, ResManager.loadKDString("投资理财总额明细表", "MetaToDetailPluginMap_10", TMC_TDA_COMMON, new Object[0])));}});
            // This entry and tda_investamtsumrpt are the only users of
            // INVEST_AMOUNT_DETAIL_PLUGIN.
            put("tda_investamtbankrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_AMOUNT_DETAIL_PLUGIN, ResManager.loadKDString("投资理财总额明细表", "MetaToDetailPluginMap_10", TMC_TDA_COMMON, new Object[0])));}});
            //银行账户
            put("tda_acctbankarearpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(BANK_ACCT_DETAIL_PLUGIN, ResManager.loadKDString("银行账户明细表", "MetaToDetailPluginMap_2", TMC_TDA_COMMON, new Object[0])));}});
              // Unlike tda_acctbankarearpt just above, which four alias entities in
              // SAME_PLUGIN_MAP resolve to, this change report has its own plugin and no alias
              // pointing at it.
              put("tda_acctbankchangerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(BANK_ACCT_CHANGE_DETAIL, ResManager.loadKDString("账户变动分析明细", "MetaToDetailPluginMap_21", TMC_TDA_COMMON, new Object[0])));}});
              // The plugin class name is written inline instead of through a constant; lookups
              // treat it the same as every other entry.
              put("tda_seconddormancyrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of( "kd.tmc.tda.report.bankacct.data.DormanAcctDetailPlugin", ResManager.loadKDString("低效账户明细表", "MetaToDetailPluginMap_23", TMC_TDA_COMMON, new Object[0])));}});

            //资金管理
            put("tda_lettercredit_amtnum", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of("kd.tmc.tda.report.note.data.LetterCreditAccruedDetailDataListPlugin", ResManager.loadKDString("信用证开证发生额明细表", "MetaToDetailPluginMap_4", TMC_TDA_COMMON, new Object[0])));}});
            // The two letter-of-credit reports use different plugins, one for accrued amounts and
            // one for balances, each with its own caption key.
            put("tda_lettercreditbalrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of("kd.tmc.tda.report.note.data.LetterCreditDetailDataListPlugin", ResManager.loadKDString("信用证开证余额明细表", "MetaToDetailPluginMap_13", TMC_TDA_COMMON, new Object[0])));}});

            // Financing-analysis reports share FINANCE_DETAIL_PLUGIN, and most reuse caption key
            // _3. tda_findebtquanrpt, tda_finformbyindirrpt and tda_finformbydirrpt keep this
            // plugin but carry their own captions (_25, _27, _28).
            put("tda_findebtsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_findebtbycurrencyrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_findebtbyregionrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_financeformrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_interdebtbyinttyperpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_findebtyearrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_findebtquanrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("银行借款机构分布表明细", "MetaToDetailPluginMap_25", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_finformbyindirrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资形式-间融表明细", "MetaToDetailPluginMap_27", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_finformbydirrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资形式-直融表明细", "MetaToDetailPluginMap_28", TMC_TDA_COMMON, new Object[0])));}});

            // Although their entity names mention cost, these two are mapped to
            // FINANCE_DETAIL_PLUGIN, not FINANCE_COST_DETAIL_PLUGIN.
            put("tda_financingcostrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_fincostbankrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});

            // The four cost reports here use FINANCE_COST_DETAIL_PLUGIN with caption key _8.
            put("tda_fincosttyperpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_COST_DETAIL_PLUGIN, ResManager.loadKDString("融资成本分析明细表", "MetaToDetailPluginMap_8", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_fincostbytermrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_COST_DETAIL_PLUGIN, ResManager.loadKDString("融资成本分析明细表", "MetaToDetailPluginMap_8", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_fincostbybankrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_COST_DETAIL_PLUGIN, ResManager.loadKDString("融资成本分析明细表", "MetaToDetailPluginMap_8", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_fincostcryprdrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_COST_DETAIL_PLUGIN, ResManager.loadKDString("融资成本分析明细表", "MetaToDetailPluginMap_8", TMC_TDA_COMMON, new Object[0])));}});

            // Only entry that uses FINANCE_EQUITY_DETAIL_PLUGIN.
            put("tda_equityanalrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_EQUITY_DETAIL_PLUGIN, ResManager.loadKDString("权益工具明细", "MetaToDetailPluginMap_26", TMC_TDA_COMMON, new Object[0])));}});

            // Each of these four bill reports has its own plugin, and together they are the
            // targets of most SAME_PLUGIN_MAP aliases. For example,
            // tda_recbillbalcustrpt_receivebill resolves to tda_receivablebillsumrpt and through
            // it to NOTE_REC_BALANCE_DETAIL_PLUGIN.
            put("tda_receivablebillsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_REC_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("应收票据余额明细表", "MetaToDetailPluginMap_5", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_paybillsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_PAY_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("应付票据余额明细表", "MetaToDetailPluginMap_6", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_paybillamountsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_PAY_ACC_DETAIL_PLUGIN, ResManager.loadKDString("应付票据累计发生额明细表", "MetaToDetailPluginMap_11", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_receivebillamountsumr", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_REC_ACC_DETAIL_PLUGIN, ResManager.loadKDString("应收票据累计发生额明细表", "MetaToDetailPluginMap_12", TMC_TDA_COMMON, new Object[0])));}});
            // Only entry that uses NOTE_REC_DISCOUNT_BANK.
            put("tda_recdiscountorgrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_REC_DISCOUNT_BANK, ResManager.loadKDString("应收票据贴现行分布明细表", "MetaToDetailPluginMap_29", TMC_TDA_COMMON, new Object[0])));}});

            // Point-in-time collection reports use CCR_DETAIL_PLUGIN and period reports use
            // CCR_PERIOD_DETAIL_PLUGIN. Each plugin is shared by two reports, but all four carry
            // distinct caption keys, _14 to _17.
            put("tda_collfunddistbyorgrpt",  new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CCR_DETAIL_PLUGIN, ResManager.loadKDString("归集资金单位分布-时点明细表", "MetaToDetailPluginMap_14", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_collfunddistbyarearpt",  new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CCR_DETAIL_PLUGIN, ResManager.loadKDString("归集资金区域分布-时点明细表", "MetaToDetailPluginMap_15", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_collfundtotalamtrpt",  new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CCR_PERIOD_DETAIL_PLUGIN, ResManager.loadKDString("归集资金单位分布-时期明细表", "MetaToDetailPluginMap_16", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_collfundbyareaprpt",  new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CCR_PERIOD_DETAIL_PLUGIN, ResManager.loadKDString("归集资金区域分布-时期明细表", "MetaToDetailPluginMap_17", TMC_TDA_COMMON, new Object[0])));}});

            // Both term-distribution reports resolve to FINANCE_TERM_DETAIL_PLUGIN with the same
            // caption.
            put("tda_intbearliadeadlinerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_TERM_DETAIL_PLUGIN, ResManager.loadKDString("有息负债到期期限分布明细表", "MetaToDetailPluginMap_18", TMC_TDA_COMMON, new Object[0])));}});
            put("tda_fintermdaterpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_TERM_DETAIL_PLUGIN, ResManager.loadKDString("有息负债到期期限分布明细表", "MetaToDetailPluginMap_18", TMC_TDA_COMMON, new Object[0])));}});

            // Only entry that uses SETTLE_BIGAMTFLOW_DETAIL_PLUGIN.
            put("tda_bigamountflowsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(SETTLE_BIGAMTFLOW_DETAIL_PLUGIN, ResManager.loadKDString("大额资金流入流出分析明细表", "MetaToDetailPluginMap_22", TMC_TDA_COMMON, new Object[0])));}});
            // Borrow and loan balances use separate debt and credit plugins but share caption key
            // _30. These two are the targets of the tda_interloanbycurrpt_* and tda_bortermrpt_*
            // aliases.
            put("tda_borrowbalancerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INTERLOAN_DEBT_DETAIL_PLUGIN, ResManager.loadKDString("企业借贷明细表","MetaToDetailPluginMap_30",TMC_TDA_COMMON,new Object[0])));}});
            put("tda_loanbalancerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INTERLOAN_CREDIT_DETAIL_PLUGIN, ResManager.loadKDString("企业借贷明细表","MetaToDetailPluginMap_30",TMC_TDA_COMMON,new Object[0])));}});
        }};
    /**
     * Fixed set of entity numbers, built once at class initialization. Collectors.toSet guarantees
     * neither the set type nor its mutability, so treat it as read-only. Its membership is
     * independent of both maps: most members are PLUGIN_MAP keys, but tda_bortermrpt is not one
     * (only its _debt and _credit variants appear, as SAME_PLUGIN_MAP aliases), and many
     * PLUGIN_MAP keys, such as the guarantee reports, are absent.
     */
    public static final Set<String> ENTITY_SET = Stream.of("tda_acctbankchangerpt",
            "tda_acctbankarearpt",
            "tda_fincosttyperpt",
            "tda_fincostbytermrpt",
            "tda_fincostbybankrpt",
            "tda_fincostcryprdrpt",
            "tda_investamtsumrpt",
            "tda_investamtbankrpt",
            "tda_lettercredit_amtnum",
            "tda_collfundtotalamtrpt",
            "tda_collfundbyareaprpt",
            "tda_receivablebillsumrpt",
            "tda_paybillsumrpt",
            "tda_receivebillamountsumr",
            "tda_paybillamountsumrpt",
            "tda_recdiscountorgrpt",
            "tda_bigamountflowsumrpt",
            "tda_cashcatefinrpt",
            "tda_cashbanksumrpt",
            "tda_findebtquanrpt",
            "tda_investtermbalrpt",
            "tda_finformbyindirrpt",
            "tda_finformbydirrpt",
            "tda_borrowbalancerpt",
            "tda_loanbalancerpt",//内部借贷
            "tda_bortermrpt",
            "tda_fincostbankrpt",
            "tda_cashdisbyprovincerpt").collect(Collectors.toSet());
    /**
     * Alias table from an entity number with no PLUGIN_MAP entry of its own to the PLUGIN_MAP key
     * whose plugin it reuses. Every value here is a PLUGIN_MAP key and no key here is one, so one
     * alias hop always reaches a built-in entry. A capacity of 32 holds the 18 entries below
     * without resizing, since the threshold is 24 at the default 0.75 load factor. Like
     * PLUGIN_MAP, it is a non-final static filled once by an instance initializer.
     */
    private static Map<String, String> SAME_PLUGIN_MAP = new HashMap<String, String>(32){{
        // Example: tda_draftbill_accprpt_receivebill resolves here to tda_receivablebillsumrpt,
        // whose PLUGIN_MAP entry gives RecBillBalanceDetailDataListPlugin with caption key _5.
        put(DRAFTBILL_ACCEPTER_BAL_REC,"tda_receivablebillsumrpt");
        // Four bank-account report variants all collapse onto tda_acctbankarearpt and therefore
        // onto BANK_ACCT_DETAIL_PLUGIN.
        put("tda_acctbankinterface_rpt", "tda_acctbankarearpt");
        put("tda_acctbankusagerpt", "tda_acctbankarearpt");
        put("tda_acctbanktyperpt", "tda_acctbankarearpt");
        put("tda_acctbankrpt", "tda_acctbankarearpt");

        // The remaining bill aliases fan into four targets. Receive-side balance and accrued
        // reports go to tda_receivablebillsumrpt and tda_receivebillamountsumr; pay-side ones go
        // to tda_paybillsumrpt and tda_paybillamountsumrpt.
        put(DRAFTBILL_ACCEPTER_BAL_PAY,"tda_paybillsumrpt");
        // Acceptor accrued pair: the receive side goes to the receivable accrued target and the
        // pay side to the payable accrued target.
        put(DRAFTBILL_ACCEPTER_ACC_REC,"tda_receivebillamountsumr");
        put(DRAFTBILL_ACCEPTER_ACC_PAY,"tda_paybillamountsumrpt");
        // The customer balance pair reuses the same balance targets as the acceptor balance pair
        // above, so both report families resolve to identical plugins and captions.
        put(DRAFTBILL_CUSTOM_BAL_REC,"tda_receivablebillsumrpt");
        put(DRAFTBILL_CUSTOM_BAL_PAY,"tda_paybillsumrpt");
        put(DRAFTBILL_CUSTOM_ACC_REC,"tda_receivebillamountsumr");
        put(DRAFTBILL_CUSTOM_ACC_PAY,"tda_paybillamountsumrpt");
        // Two bill reports without a rec/pay suffix, aliased to the receivable and the payable
        // balance targets respectively.
        put("tda_receivebillrpt","tda_receivablebillsumrpt");
        put("tda_paybillperiodrpt","tda_paybillsumrpt");

        // Debt variants go to tda_borrowbalancerpt (INTERLOAN_DEBT_DETAIL_PLUGIN) and credit
        // variants to tda_loanbalancerpt (INTERLOAN_CREDIT_DETAIL_PLUGIN).
        put(INTERLOANBYCURRPT_DEBT,"tda_borrowbalancerpt");
        put(INTERLOANBYCURRPT_CREDIT,"tda_loanbalancerpt");
        // The tda_bortermrpt variants share targets with the tda_interloanbycurrpt variants, so
        // debt and credit lookups from either report give the same result.
        put(BORTERMRPT_DEBT,"tda_borrowbalancerpt");
        put(BORTERMRPT_CREDIT,"tda_loanbalancerpt");
    }};

    /**
     * Returns the inner map for one entity from whichever table getPluginMap yields, so an
     * extension's replacement table is honoured. Returns null when the entity has no entry, which
     * includes every alias key of SAME_PLUGIN_MAP, because aliases are not keys of the built-in
     * table.
     */
    public static Map<String, Object> getPluginInfo(String entity) {
        // Every call runs the extension lookup in getPluginMap again, because nothing is cached
        // between calls.
        return getPluginMap().get(entity);
    }

    /**
     * Builds a brand-new table on each call and returns one entry from it, so every caption goes
     * through loadKDString again at call time instead of reusing the strings fixed at class
     * initialization. Its entries match the static PLUGIN_MAP, but it never consults the extension
     * point, so replacements made through IDetailPluginMapExtInterface are not seen here. The
     * returned inner map is fresh, so changing it affects no other caller.
     */
    public static Map<String, Object> getPluginInfoSetCaption(String entity) {
        // This local variable shadows the static PLUGIN_MAP field, so the lookup at the end reads
        // only this local table.
        Map<String, Map<String, Object>> PLUGIN_MAP = new HashMap<String, Map<String, Object>>() {
            {//担保业务
                // Each entry repeats the static table's entry key for key. An entity added to or
                // changed in one table has to be changed in the other as well, or getPluginInfo
                // and this method will disagree.
                put("tda_gmcontractamtsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                        ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_exceedstocksumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                        ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_gmguaranteedrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                        ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_guaranteedwayrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                        ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_gmoriginaltermrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                        ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_gmresidualtermrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(GM_DETAIL_PLUGIN,
                        ResManager.loadKDString("担保合同明细表", "MetaToDetailPluginMap_19", TMC_TDA_COMMON, new Object[0])));}});
                //授信业务
                put("tda_totalcreditrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CREDIT_DETAIL_PLUGIN,
                        ResManager.loadKDString("授信额度明细表", "MetaToDetailPluginMap_20", TMC_TDA_COMMON, new Object[0])));}});
                // Same three credit reports and caption key as the static table.
                put("tda_creditlimitbyarearpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CREDIT_DETAIL_PLUGIN,
                        ResManager.loadKDString("授信额度明细表", "MetaToDetailPluginMap_20", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_creditlimitrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CREDIT_DETAIL_PLUGIN,
                        ResManager.loadKDString("授信额度明细表", "MetaToDetailPluginMap_20", TMC_TDA_COMMON, new Object[0])));}});
                //资金管理
                put("tda_cashbalanceavailrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_cashfinandsettlerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_cashcaterpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_cashcatefinrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸分类及收益（理财）表明细", "MetaToDetailPluginMap_24", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_cashdisbyarearpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
                // Placed after tda_cashdisbyarearpt here rather than near the top as in the static
                // table. HashMap order is not defined, so only the keys and values matter.
                put("tda_cashdisbyprovincerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});

                put("tda_cashdomandforrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_cashbanksumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_cashdistbyorgrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_cashtrendchartrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_TREND_DETAIL_PLUGIN, ResManager.loadKDString("头寸资金变动趋势明细表", "MetaToDetailPluginMap_7", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_cashdomandforrpt2", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CASH_DETAIL_PLUGIN, ResManager.loadKDString("资金头寸余额明细表", "MetaToDetailPluginMap_1", TMC_TDA_COMMON, new Object[0])));}});
                //投资理财
                put("tda_investbybalancerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("投资理财余额明细表", "MetaToDetailPluginMap_9", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_investcurrencybalrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("投资理财余额明细表", "MetaToDetailPluginMap_9", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_investbankbalancerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("投资理财余额明细表", "MetaToDetailPluginMap_9", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_investtermbalrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("投资理财余额明细表", "MetaToDetailPluginMap_9", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_investamtsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_AMOUNT_DETAIL_PLUGIN, ResManager.loadKDString("投资理财总额明细表", "MetaToDetailPluginMap_10", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_investamtbankrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INVEST_AMOUNT_DETAIL_PLUGIN, ResManager.loadKDString("投资理财总额明细表", "MetaToDetailPluginMap_10", TMC_TDA_COMMON, new Object[0])));}});
                //银行账户
                put("tda_acctbankarearpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(BANK_ACCT_DETAIL_PLUGIN, ResManager.loadKDString("银行账户明细表", "MetaToDetailPluginMap_2", TMC_TDA_COMMON, new Object[0])));}});
                // Local copy of the change-report entry; like the static one, it uses
                // BANK_ACCT_CHANGE_DETAIL.
                put("tda_acctbankchangerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(BANK_ACCT_CHANGE_DETAIL, ResManager.loadKDString("账户变动分析明细", "MetaToDetailPluginMap_21", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_seconddormancyrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of( "kd.tmc.tda.report.bankacct.data.DormanAcctDetailPlugin", ResManager.loadKDString("低效账户明细表", "MetaToDetailPluginMap_23", TMC_TDA_COMMON, new Object[0])));}});

                //资金管理
                put("tda_lettercredit_amtnum", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of("kd.tmc.tda.report.note.data.LetterCreditAccruedDetailDataListPlugin", ResManager.loadKDString("信用证开证发生额明细表", "MetaToDetailPluginMap_4", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_lettercreditbalrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of("kd.tmc.tda.report.note.data.LetterCreditDetailDataListPlugin", ResManager.loadKDString("信用证开证余额明细表", "MetaToDetailPluginMap_13", TMC_TDA_COMMON, new Object[0])));}});

                put("tda_findebtsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_findebtbycurrencyrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_findebtbyregionrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_financeformrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_interdebtbyinttyperpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_findebtyearrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_findebtquanrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("银行借款机构分布表明细", "MetaToDetailPluginMap_25", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_finformbyindirrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资形式-间融表明细", "MetaToDetailPluginMap_27", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_finformbydirrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资形式-直融表明细", "MetaToDetailPluginMap_28", TMC_TDA_COMMON, new Object[0])));}});

                put("tda_financingcostrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});
                // As in the static table, these two cost-named entries point to
                // FINANCE_DETAIL_PLUGIN.
                put("tda_fincostbankrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_DETAIL_PLUGIN, ResManager.loadKDString("融资分析明细表", "MetaToDetailPluginMap_3", TMC_TDA_COMMON, new Object[0])));}});

                put("tda_fincosttyperpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_COST_DETAIL_PLUGIN, ResManager.loadKDString("融资成本分析明细表", "MetaToDetailPluginMap_8", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_fincostbytermrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_COST_DETAIL_PLUGIN, ResManager.loadKDString("融资成本分析明细表", "MetaToDetailPluginMap_8", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_fincostbybankrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_COST_DETAIL_PLUGIN, ResManager.loadKDString("融资成本分析明细表", "MetaToDetailPluginMap_8", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_fincostcryprdrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_COST_DETAIL_PLUGIN, ResManager.loadKDString("融资成本分析明细表", "MetaToDetailPluginMap_8", TMC_TDA_COMMON, new Object[0])));}});

                put("tda_equityanalrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_EQUITY_DETAIL_PLUGIN, ResManager.loadKDString("权益工具明细", "MetaToDetailPluginMap_26", TMC_TDA_COMMON, new Object[0])));}});

                put("tda_receivablebillsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_REC_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("应收票据余额明细表", "MetaToDetailPluginMap_5", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_paybillsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_PAY_BALANCE_DETAIL_PLUGIN, ResManager.loadKDString("应付票据余额明细表", "MetaToDetailPluginMap_6", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_paybillamountsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_PAY_ACC_DETAIL_PLUGIN, ResManager.loadKDString("应付票据累计发生额明细表", "MetaToDetailPluginMap_11", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_receivebillamountsumr", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_REC_ACC_DETAIL_PLUGIN, ResManager.loadKDString("应收票据累计发生额明细表", "MetaToDetailPluginMap_12", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_recdiscountorgrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(NOTE_REC_DISCOUNT_BANK, ResManager.loadKDString("应收票据贴现行分布明细表", "MetaToDetailPluginMap_29", TMC_TDA_COMMON, new Object[0])));}});

                put("tda_collfunddistbyorgrpt",  new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CCR_DETAIL_PLUGIN, ResManager.loadKDString("归集资金单位分布-时点明细表", "MetaToDetailPluginMap_14", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_collfunddistbyarearpt",  new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CCR_DETAIL_PLUGIN, ResManager.loadKDString("归集资金区域分布-时点明细表", "MetaToDetailPluginMap_15", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_collfundtotalamtrpt",  new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CCR_PERIOD_DETAIL_PLUGIN, ResManager.loadKDString("归集资金单位分布-时期明细表", "MetaToDetailPluginMap_16", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_collfundbyareaprpt",  new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(CCR_PERIOD_DETAIL_PLUGIN, ResManager.loadKDString("归集资金区域分布-时期明细表", "MetaToDetailPluginMap_17", TMC_TDA_COMMON, new Object[0])));}});

                put("tda_intbearliadeadlinerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_TERM_DETAIL_PLUGIN, ResManager.loadKDString("有息负债到期期限分布明细表", "MetaToDetailPluginMap_18", TMC_TDA_COMMON, new Object[0])));}});
                put("tda_fintermdaterpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(FINANCE_TERM_DETAIL_PLUGIN, ResManager.loadKDString("有息负债到期期限分布明细表", "MetaToDetailPluginMap_18", TMC_TDA_COMMON, new Object[0])));}});

                put("tda_bigamountflowsumrpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(SETTLE_BIGAMTFLOW_DETAIL_PLUGIN, ResManager.loadKDString("大额资金流入流出分析明细表", "MetaToDetailPluginMap_22", TMC_TDA_COMMON, new Object[0])));}});
                // Debt and credit plugins are kept separate here too, both under caption key _30.
                put("tda_borrowbalancerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INTERLOAN_DEBT_DETAIL_PLUGIN, ResManager.loadKDString("企业借贷明细表","MetaToDetailPluginMap_30",TMC_TDA_COMMON,new Object[0])));}});
                put("tda_loanbalancerpt", new ConcurrentHashMap<String, Object>(4) {{put(PLUGIN, Pair.of(INTERLOAN_CREDIT_DETAIL_PLUGIN, ResManager.loadKDString("企业借贷明细表","MetaToDetailPluginMap_30",TMC_TDA_COMMON,new Object[0])));}});
            }};
        // Null when entity is not one of the keys above. Only the returned inner map outlives the
        // call; the rest of the local table is dropped.
        return PLUGIN_MAP.get(entity);
    }

    /**
     * Resolves the effective plugin table on each call. It creates a proxy for the
     * IDetailPluginMapExtInterface extension point and calls extendPluginMap with a read-only view
     * of the built-in table. That view blocks changes to the outer map only; the inner
     * ConcurrentHashMaps stay reachable and modifiable through it.
     */
    public static Map<String, Map<String, Object>> getPluginMap() {
        // A new proxy is created per call instead of being kept in a field, so nothing from a
        // previous call is reused.
        PluginProxy<IDetailPluginMapExtInterface> pluginProxy = PluginProxy.create(IDetailPluginMapExtInterface.class, "kd.sdk.tmc.tda.extpoint.common.IDetailPluginMapExtInterface");
        // callReplace returns a list of results. Only the first element is used below, so any
        // later results are ignored.
        List<Map<String, Map<String, Object>>> extResults = pluginProxy.callReplace((extension) -> extension.extendPluginMap(Collections.unmodifiableMap(MetaToDetailPluginMap.PLUGIN_MAP)));
        // Falls back to the built-in table when there is no result list, an empty list, or a null
        // first result. For example, a list whose first element is null yields PLUGIN_MAP itself,
        // not an empty map.
        if(extResults == null || extResults.isEmpty() || null == extResults.get(0)){
            // This is the live static map, not a copy, so callers must not modify it.
            return PLUGIN_MAP;
        }
        // A non-null first result replaces the built-in table entirely, and keys missing from it
        // are no longer found by getPluginInfo. An extension that only wants to add entries
        // therefore has to return the given entries along with its own.
        return extResults.get(0);
    }

    /**
     * Same resolution as getPluginMap, applied to the alias table through extendSamePluginMap.
     */
    public static Map<String, String> getSamePluginMap(){
        PluginProxy<IDetailPluginMapExtInterface> pluginProxy = PluginProxy.create(IDetailPluginMapExtInterface.class, "kd.sdk.tmc.tda.extpoint.common.IDetailPluginMapExtInterface");
        // The extension receives a read-only view of SAME_PLUGIN_MAP. Its values are Strings, so
        // nothing in the built-in alias table can be changed through that view.
        List<Map<String, String>> extResults = pluginProxy.callReplace((extension) -> extension.extendSamePluginMap(Collections.unmodifiableMap(MetaToDetailPluginMap.SAME_PLUGIN_MAP)));
        // Same fallback rule: a missing list, an empty list or a null first element returns the
        // built-in alias table.
        if(extResults == null || extResults.isEmpty() || null == extResults.get(0)){
            return SAME_PLUGIN_MAP;
        }
        // A returned alias table replaces the built-in one wholesale, and its values are not
        // checked against the plugin table, so an alias can point to an entity that getPluginInfo
        // cannot find.
        return extResults.get(0);
    }
}
