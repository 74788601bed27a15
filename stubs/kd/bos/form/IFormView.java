// Stand-in for the platform's form view interface (kd.bos.stub.MemoryView implements it in memory).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    /** The control bound to the key, or null when the form has no such control. */
    Object getControl(String key);

    IDataModel getModel();

    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();
}
