package ai.elvovik.integrations.edge.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Serialized with Gson; ApiTransaction.isValid requires headers and body non-null and a
 * non-empty status code.
 */
public class Response {
    List<String> headers;
    Body body;

    /**
     * Kept as a string; Gson writes it as "status-code", and isValid rejects an empty one.
     */
    @SerializedName("status-code")
    String statusCode;

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
}
