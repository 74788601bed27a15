/*
 * Passes the main page's id to child forms through the "mainpageid" entry and later recovers that
 * view from the current session. setMainPageViewId must fill the map before the child is shown, or
 * getMainPageView returns null.
 */
package kd.tmc.tda.common.helper;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TdaReportParamHelper {

    public static IFormView getMainPageView(FormShowParameter formShowParameter){
        String pageid = (String)formShowParameter.getCustomParam("mainpageid");
        if(EmptyUtil.isEmpty(pageid)){
            return null;
        }
        return SessionManager.getCurrent().getViewNoPlugin(pageid);
    }

    public static void setMainPageViewId(Map<String, Object> paramMap, IFormView view) {
        paramMap.put("mainpageid", view.getPageId());
    }

}
