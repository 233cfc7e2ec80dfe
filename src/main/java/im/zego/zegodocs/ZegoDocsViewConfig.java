package im.zego.zegodocs;

/**
 *
 * ZegoDocsViewConfig defined the configs of {@linkplain ZegoDocsViewManager}.
 */
public class ZegoDocsViewConfig {
    /**
     * Stays 0 until setAppID is called.
     */
    private long appID = 0;
    private String appSign;
    private String token;
    private String userID;
    private String dataFolder;
    private String logFolder;
    private String cacheFolder;
    @Deprecated
    private boolean testEnv;

    /**
     * Every string field starts as "" rather than null, so the getters never return null unless a
     * setter is given null.
     */
    public ZegoDocsViewConfig() {
        appSign = "";
        token = "";
        userID = "";
        dataFolder = "";
        logFolder = "";
        cacheFolder = "";
        // Deprecated; kept only so the isTestEnv and setTestEnv accessors still work.
        testEnv = false;
    }

    public void setAppID(long appID) {
        this.appID = appID;
    }

    public long getAppID() {
        return appID;
    }

    public void setAppSign(String appSign) {
        this.appSign = appSign;
    }

    public String getAppSign() {
        return appSign;
    }

    /**
     * Set the data directory (absolute directory path)
     */
    public void setDataFolder(String dataFolder) {
        // Must be an absolute path; otherwise init can fail with
        // ZegoDocsViewErrorDataFolderNotAccess.
        this.dataFolder = dataFolder;
    }

    /**
     * Get the data directory
     * 
     * @return The data folder
     */
    public String getDataFolder() {
        return dataFolder;
    }

    /**
     * Set the log directory (absolute directory path)
     */
    public void setLogFolder(String logFolder) {
        // An unusable path is reported as ZegoDocsViewErrorLogFolderNotAccess.
        this.logFolder = logFolder;
    }

    public String getLogFolder() {
        return logFolder;
    }

    /**
     * Set the cache directory
     */
    public void setCacheFolder(String cacheFolder) {
        // An unusable path is reported as ZegoDocsViewErrorCacheFolderNotAccess.
        this.cacheFolder = cacheFolder;
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    /**
     * Check whether the test environment is set
     *
     * @return true: is test env,otherwise is not test Env
     */
    @Deprecated
    public boolean isTestEnv() {
        return testEnv;
    }

    /**
     * Set whether to use the test environment
     */
    @Deprecated
    public void setTestEnv(boolean testEnv) {
        this.testEnv = testEnv;
    }

    public String getToken() {
        return token;
    }

    /**
     * Set DocsView init token
     */
    public void setToken(String token) {
        // Used at init time; a later token is supplied through ZegoDocsViewManager.renewToken.
        this.token = token;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Set the userID of init
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }
}
