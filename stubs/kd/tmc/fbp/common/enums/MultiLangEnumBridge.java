// Stand-in for the treasury base module's MultiLangEnumBridge: an enum label resolved through ResManager.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resKey;
    private final String project;

    public MultiLangEnumBridge(String text, String resKey, String project) {
        this.text = text;
        this.resKey = resKey;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resKey, project);
    }
}
