package unnamed;

/**
 * The app a topic belongs to, sent as topic_scope in a subscribe request.
 */
public class AppInfo {
    private String pkgName;

    private String appId;

    private String projectId;

    public String getPkgName() {
        return this.pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
