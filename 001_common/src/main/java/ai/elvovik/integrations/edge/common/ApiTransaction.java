/*
 * Models one API transaction (id, timestamp, version, request, response, metadata) for Gson, with
 * SerializedName giving hyphenated JSON keys such as transaction-id. Callers fill it through
 * setters, and package code calls isValid to gate it. isValid walks the required fields from the
 * top level down to the nested connection and source info, logs the first gap at info level with
 * the id, and returns false there. Only version and the two timing fields start with values.
 */
package ai.elvovik.integrations.edge.common;

import com.google.gson.annotations.SerializedName;

import java.util.logging.Logger;


public class ApiTransaction {
    /**
     * Default stamped into version on each new instance; setVersion can replace it.
     */
    private static final String CQ_API_TXN_VERSION = "1.0";

    @SerializedName("transaction-id")
    String transactionId;

    String timestamp;


    /**
     * Returns true only when every check passes. The id is checked first, so every later log
     * message appends a non-empty id. Empty strings fail the same as null, while ports, depth,
     * latency, pool id and source version are not checked.
     */
    boolean isValid() {
        Logger logger = ElvovikConnector.getLogger();

        if (this.transactionId == null || this.transactionId.isEmpty()) {
            logger.info("isValidTxn: id invalid");
            return false;
        }
        if (this.timestamp == null || this.timestamp.isEmpty()) {
            logger.info("isValidTxn: timestamp invalid. txn id: " + this.transactionId);
            return false;
        }
        if (this.version == null || this.version.isEmpty()) {
            logger.info("isValidTxn: txn version invalid. txn id: " + this.transactionId);
            return false;
        }

        if (this.request == null || this.request.headers == null || this.request.body == null || this.request.connection == null) {
            logger.info("isValidTxn: request data invalid. txn id: " + this.transactionId);
            return false;
        }

        Connection conn = this.request.connection;
        if (conn.connectionIP == null || conn.connectionIP.isEmpty() || conn.serverIP == null || conn.serverIP.isEmpty()) {
            logger.info("isValidTxn: request connection data invalid. txn id: " + this.transactionId);
            return false;
        }

        // statusCode is a string, so an empty code fails, while headers and body only need to be
        // non-null.
        if (this.response == null || this.response.headers == null || this.response.body == null || this.response.statusCode == null || this.response.statusCode.isEmpty()) {
            logger.info("isValidTxn: response data invalid. txn id: " + this.transactionId);
            return false;
        }

        if (this.metadata == null || this.metadata.source == null) {
            logger.info("isValidTxn: metadata invalid. txn id: " + this.transactionId);
            return false;
        }

        SourceInfo src = this.metadata.source;
        if (src.type == null || src.type.isEmpty() || src.instanceId == null || src.instanceId.isEmpty()) {
            logger.info("isValidTxn: required data in metadata.source_info missing. txn id: " + this.transactionId);
            return false;
        }
        return true;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    String version = CQ_API_TXN_VERSION;
    Request request;
    Response response;
    Metadata metadata;
    long txnLatency = 0;
    /**
     * Read from System.nanoTime when the object is built; that clock has no fixed origin, so the
     * value only means something as a difference from another nanoTime reading.
     */
    long txnCreateTime = System.nanoTime();


    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String id) {
        this.transactionId = id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public long getTxnLatency() {
        return txnLatency;
    }

    public void setTxnLatency(long txnLatency) {
        this.txnLatency = txnLatency;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }


    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }


}
