// Stand-in infrastructure: an in-memory form/report view for hosts and tests. It is its own data model
// (a field set on it, even to null, counts as a control on the form) and its own page cache.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;

public class MemoryView implements IReportView, IDataModel, IPageCache {
    private final String pageId;
    private final FormShowParameter showParameter;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();

    public MemoryView(String pageId, FormShowParameter showParameter) {
        this.pageId = pageId;
        this.showParameter = showParameter;
    }

    public MemoryView(String pageId) {
        this(pageId, new ReportShowParameter());
    }

    public Object getControl(String key) {
        return values.containsKey(key) ? key : null;
    }

    public IDataModel getModel() {
        return this;
    }

    public String getPageId() {
        return pageId;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public IPageCache getPageCache() {
        return this;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }
}
