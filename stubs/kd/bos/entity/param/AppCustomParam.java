// Stand-in for the platform's AppCustomParam: names the app whose custom parameters are loaded.
package kd.bos.entity.param;

public class AppCustomParam {
    private String appId;

    public AppCustomParam() {
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
}
