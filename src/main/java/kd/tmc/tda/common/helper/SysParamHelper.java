/*
 * Reads tda_sysparam system parameters, creating and saving a default record the first time none
 * exists, and exposes typed getters for the query-cache, settle and transaction-threshold
 * settings.
 */
package kd.tmc.tda.common.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class SysParamHelper {

	public static final String TDA_SYS_PARAM_KEY = "tda_sys_parameter";

	/**
	 * Loads the single tda_sysparam record from cache, where id != null matches any record; if
	 * none exists, it saves defaults through the save operation and reloads. The field value is
	 * converted to clazz by a JSON round trip, so stored numbers and flags come back as the
	 * requested wrapper type.
	 */
	public static <T> T getSysParamValue(String paramName, Class<T> clazz) {
		QFilter qFilter = new QFilter("id", "!=", null);
		DynamicObject sysParam = TmcDataServiceHelper.loadSingleFromCache("tda_sysparam", qFilter.toArray());
		if (sysParam == null) {
			sysParam = initDefaultSysParam("tda_sysparam");
			TmcOperateServiceHelper.execOperate("save", "tda_sysparam",new DynamicObject[]{sysParam},OperateOption.create());
			sysParam = TmcDataServiceHelper.loadSingleFromCache("tda_sysparam", qFilter.toArray());
		}
		Object obj = sysParam.get(paramName);
		return JSON.parseObject(JSON.toJSONString(obj),clazz);
	}

	/**
	 * The first-access defaults include query caching on, settlement off and a transaction-detail
	 * threshold of 1000000.
	 */
	private static DynamicObject initDefaultSysParam(String entityName) {
		DynamicObject initSysParam = TmcDataServiceHelper.newDynamicObject(entityName);
		initSysParam.set("cachetime", 30);
		initSysParam.set("snaplevel", 2);
		initSysParam.set("orgbatchcount", 100);
		initSysParam.set("corethreadcount", 4);
		initSysParam.set("maxthreadcount", 8);
		initSysParam.set("isquerydatacache", true);
		initSysParam.set("cachemaxdatasize", 200000);
		initSysParam.set("querydatacachetime", 60);
		initSysParam.set("isopensettle", false);
		initSysParam.set("transdetailthreshold", 1000000);
		initSysParam.set("istdalogenable", false);
		initSysParam.set("isdetaillogenable", false);
		initSysParam.set("detailstoretype", "fileservice");
		initSysParam.set("isenabledefaultorgview", true);
		return initSysParam;
	}

	/**
	 * Read from the parameter record on every call; SettleDataHelper uses it to decide whether
	 * cached sets span the whole org view.
	 */
	public static Boolean getQueryCacheFlag() {
		return getSysParamValue("isquerydatacache", Boolean.class);
	}

	public static Boolean isOpenSettle() {
		return getSysParamValue("isopensettle", Boolean.class);
	}
	
	public static Integer getThresholdFlag() {
		return getSysParamValue("transdetailthreshold", Integer.class);
	}
}
