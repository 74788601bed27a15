/*
 * Refreshes the stored monthly synthesis summary records for one org view, org and query date.
 * refreshSumData resolves the view's base currency into the currency field and gets rows from a
 * reporting data plugin loaded by class name. Each row becomes an existing tda_synthesissumdata
 * record or a new one through createDynamicSynthesis, which needs that currency to be set first.
 * New and updated records are saved in two batches. A static helper formats amounts for display.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bd.gbs.plugin.largeboard.api.IDataSnapExecute;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.SynthesisProjectEnum;

public class SynthsisSumDataHelper {
	
	private static final Log logger = LogFactory.getLog(SynthsisSumDataHelper.class);
	private static final String SYNTHESIS_QING_DATA_CLASS = "kd.tmc.tda.report.synthesis.qing.data.SynthesisQingRptDataPlugin";

	private DynamicObject orgView;
	private DynamicObject org;
	private DynamicObject currency;
	private Date queryDate;
	/**
	 * Decimal places kept for every stored amount.
	 */
	private static final Integer DEFAULT_SCALE = 10;
	
	
	/**
	 * The currency field is filled later by refreshSumData from the view's base currency.
	 */
	public SynthsisSumDataHelper(DynamicObject orgView, DynamicObject org, DynamicObject currency, Date queryDate) {
		super();
		this.orgView = orgView;
		this.org = org;
		this.queryDate = queryDate;
	}
	
	public void refreshSumData() { //刷新汇总数据
		
		QFilter orgViewFilter = new QFilter("orgview", "=", orgView);
		QFilter orgFilter = new QFilter("org", "=", org);
		
		// Without a base currency, nothing is queried or saved.
		Long baseCurrencyId = AmountTransHelper.getBaseCurrency(orgView.getLong("id"));
		if (baseCurrencyId == null) { // 获取本位币失败，不刷新汇总数据
			return;
		}
		// This must be set before createDynamicSynthesis runs, because that method filters and
		// stamps records with this currency.
		currency = TmcDataServiceHelper.loadSingleFromCache(baseCurrencyId, "bd_currency");
		QFilter currency_Filter = new QFilter("currency", "=", currency);
		QFilter queryDate_Filter = new QFilter("querydate", "=", queryDate);
		QFilter[] qFilters = { orgViewFilter, orgFilter, queryDate_Filter, currency_Filter };
		List<DynamicObject> newList = new ArrayList<>(10);
		List<DynamicObject> updateList = new ArrayList<>(10);
		DataSet ds = null;
		try {
			// The data plugin is created reflectively and must implement IDataSnapExecute; a
			// missing class or failed cast ends up in the catch block.
			IDataSnapExecute service = (IDataSnapExecute) Class.forName(SYNTHESIS_QING_DATA_CLASS).newInstance();
			ds = service.data("tda_synthesissumdata", "", qFilters);
			Iterator<Row> iterator = ds.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				DynamicObject tempObject = createDynamicSynthesis(row);
				// Records loaded from storage have a non-zero id and go to the update batch;
				// freshly created ones have id 0.
				if (tempObject.getLong("id") != 0) {
					updateList.add(tempObject);
				} else {
					newList.add(tempObject);
				}
			}
		} catch (Exception e) {
			logger.error("获取综合分析汇总数据错误，", e);
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));

	}

	
	/**
	 * Finds the record for the view, org, currency, project and the month of the row's bizdate,
	 * then overwrites all its fields from the row. A mid-month bizdate maps to the first of that
	 * month, and bizterm holds the previous month as yyyy-MM.
	 */
	private DynamicObject createDynamicSynthesis(Row row) {
		Date bizeDate = DateUtils.getFirstDayOfMonth(row.getDate("bizdate"));
		QFilter orgViewFilter = new QFilter("orgview.id", "=", orgView.getPkValue());
		QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
		QFilter currency_Filter = new QFilter("currency.id", "=", currency.getPkValue());
		QFilter queryDate_Filter = new QFilter("bizdate", "=", bizeDate);
		String project = row.getString("project");
		SynthesisProjectEnum projectEnum = SynthesisProjectEnum.getEnumByValue(project);
		QFilter projectFilter = new QFilter("project", "=", projectEnum.getValue());
		DynamicObject synthesisDO; // 更新或创建新数据
		DynamicObject[] systhesisDOs = TmcDataServiceHelper.load("tda_synthesissumdata",
				"orgview,org,bizdate,bizterm,currency,project,currmonthtotal,lastmonthtotal,currmonthdomestic,lastmonthdomestic,"
						+ "currmonthforeign,lastmonthforeign,budget,relbudget,changeamt,changerate,sort,modifier,modifytime",
				new QFilter[] { orgViewFilter, orgFilter, currency_Filter, queryDate_Filter, projectFilter });
		if (EmptyUtil.isNoEmpty(systhesisDOs)) {
			synthesisDO = systhesisDOs[0];
		} else {
			synthesisDO = TmcDataServiceHelper.newDynamicObject("tda_synthesissumdata");
		}
		synthesisDO.set("orgview", orgView);
		synthesisDO.set("org", org);
		synthesisDO.set("bizdate", bizeDate);
		synthesisDO.set("bizterm", DateUtils.formatString(DateUtils.getLastMonth(bizeDate, 1), "yyyy-MM"));
		synthesisDO.set("currency", currency);
		synthesisDO.set("project", projectEnum.getValue());
		synthesisDO.set("currmonthtotal", formatDecimal(row.getBigDecimal("currmonthtotal")));
		synthesisDO.set("lastmonthtotal", formatDecimal(row.getBigDecimal("lastmonthtotal")));
		synthesisDO.set("currmonthdomestic", formatDecimal(row.getBigDecimal("currmonthdomestic")));
		synthesisDO.set("lastmonthdomestic", formatDecimal(row.getBigDecimal("lastmonthdomestic")));
		synthesisDO.set("currmonthforeign", formatDecimal(row.getBigDecimal("currmonthforeign")));
		synthesisDO.set("lastmonthforeign", formatDecimal(row.getBigDecimal("lastmonthforeign")));
		synthesisDO.set("budget", formatDecimal(row.getBigDecimal("budget")));
		synthesisDO.set("relbudget", formatDecimal(row.getBigDecimal("relbudget")));
		synthesisDO.set("changeamt", formatDecimal(row.getBigDecimal("changeamt")));
		synthesisDO.set("changerate", formatDecimal(row.getBigDecimal("changerate")));
		// sort is taken from the project enum, so stored records order by project.
		synthesisDO.set("sort", projectEnum.getSort());
		synthesisDO.set("modifier", RequestContext.get().getCurrUserId()); //更新人
		synthesisDO.set("modifytime", new Date());
		return synthesisDO;
	}
	
	/**
	 * Rounds half-up to DEFAULT_SCALE places, so 1.23456789015 becomes 1.2345678902; null passes
	 * through unchanged.
	 */
	private BigDecimal formatDecimal(BigDecimal value) {
		if (value != null) {
			value = value.setScale(DEFAULT_SCALE, RoundingMode.HALF_UP);
		}
		return value;
	}
	
	
	/**
	 * Empty input gives 0.00; otherwise the number is grouped with two decimals, so 1234567.891
	 * gives 1,234,567.89 and 0.5 gives 0.50, because the pattern keeps one integer digit.
	 */
	public static String BigDecimalToString(BigDecimal number) {
		if (EmptyUtil.isEmpty(number)) {
			return "0.00";
		}
		DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
		return decimalFormat.format(number);
	}
}
