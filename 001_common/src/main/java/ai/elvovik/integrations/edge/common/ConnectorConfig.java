/*
 * Holds the settings a connector is built from: gateway name, token and endpoint URLs, client
 * credentials, batching limits, a certificate-validation flag, and endpoint and auth types.
 * Numeric fields and libVersion start from ElvovikConnector defaults, the two type fields from
 * fixed strings, and the rest stay null until set. Setters do no validation. Package code uses
 * isValidTxnEndpointType and isValidAuthType to check the type fields against small fixed sets of
 * literals.
 */
package ai.elvovik.integrations.edge.common;

public class ConnectorConfig {

    private String srcGwName;
    private String libVersion = ElvovikConnector.defaultLibVersion;
    private String authTokenUrl;
    private String transactionEndpointUrl;
    private String clientId;
    private String clientSecret;

    public String getLibVersion() {
        return libVersion;
    }

    public void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    /**
     * Defaults are the connector's: 10 MB message size, 100 transactions per batch, 200 batches
     * held, and a batch interval of 5000 ms as handed to the timer's schedule period.
     */
    private int maxMessageSize = ElvovikConnector.defaultUapMaxSize;
    private int batchSize = ElvovikConnector.defaultQueueSize;
    private int maxBatches = ElvovikConnector.defaultMaxQueues;
    private int batchInterval = ElvovikConnector.defaultBatchInterval;
    /**
     * Off by default; a caller must set it to true explicitly to turn certificate validation off.
     */
    private boolean serverCertValidationDisabled = false;

    /**
     * Defaults to uap, one of the three values isValidTxnEndpointType accepts.
     */
    private String transactionEndpointType = "uap";

    public String getTransactionEndpointType() {
        return transactionEndpointType;
    }

    public void setTransactionEndpointType(String transactionEndpointType) {
        this.transactionEndpointType = transactionEndpointType;
    }

    /**
     * Comparison is exact and case-sensitive, so UAP or a value with padding fails; null returns
     * false before equals could throw.
     */
    boolean isValidTxnEndpointType() {
        if (this.transactionEndpointType == null) {
            return false;
        }
        if (this.transactionEndpointType.equals("uap") || this.transactionEndpointType.equals("log")|| this.transactionEndpointType.equals("none"))
            return true;
        return false;
    }

    /**
     * Defaults to oauth2, which isValidAuthType accepts.
     */
    private String authType = "oauth2";

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }


    /**
     * Same exact, case-sensitive match as the endpoint check, over oauth2, basic and none; null
     * returns false.
     */
    boolean isValidAuthType() {
        if (this.authType == null) {
            return false;
        }
        if (this.authType.equals("oauth2") || this.authType.equals("basic")|| this.authType.equals("none"))
            return true;
        return false;
    }


    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Accepts any int, including zero or negative; nothing in this class bounds the batching
     * values.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getMaxBatches() {
        return maxBatches;
    }

    public void setMaxBatches(int maxBatches) {
        this.maxBatches = maxBatches;
    }

    public void setBatchInterval(int batchInterval) {
        this.batchInterval = batchInterval;
    }

    public int getBatchInterval() {
        return batchInterval;
    }


    public boolean isServerCertValidationDisabled() {
        return serverCertValidationDisabled;
    }

    public void setServerCertValidationDisabled(boolean serverCertValidationDisabled) {
        this.serverCertValidationDisabled = serverCertValidationDisabled;
    }


    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientID) {
        this.clientId = clientID;
    }

    public String getAuthTokenUrl() {
        return authTokenUrl;
    }

    public void setAuthTokenUrl(String authTokenUrl) {
        this.authTokenUrl = authTokenUrl;
    }


    public String getSrcGwName() {
        return srcGwName;
    }

    public void setSrcGwName(String gwName) {
        this.srcGwName = gwName;
    }

    public String getTransactionEndpointUrl() {
        return transactionEndpointUrl;
    }

    public void setTransactionEndpointUrl(String transactionEndpointUrl) {
        this.transactionEndpointUrl = transactionEndpointUrl;
    }

    /**
     * Prints every field except clientId and clientSecret, so the string can go to logs without
     * the credentials.
     */
    @Override
    public String toString() {

        return "ConnectorConfig [srcGwName=" + srcGwName + ", libVersion=" + libVersion + ", authTokenUrl="
                + authTokenUrl + ", transactionEndpointUrl=" + transactionEndpointUrl + ", maxMessageSize="
                + maxMessageSize + ", batchSize=" + batchSize + ", maxBatches=" + maxBatches + ", batchInterval="
                + batchInterval + ", serverCertValidationDisabled=" + serverCertValidationDisabled
                + ", transactionEndpointType=" + transactionEndpointType + ", authType=" + authType + "]";
    }
}
