/*
 * Holds the request half of a transaction in the shape Gson writes it. The annotated fields appear
 * under hyphenated JSON names such as client-ip and uri-host, and the others under their field
 * names.
 */
package ai.elvovik.integrations.edge.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Serialized with Gson; ApiTransaction.isValid requires headers, body and connection non-null.
 */
public class Request {
    @SerializedName("client-ip")
    String clientIp;

    String scheme;
    String version;
    String method;

    @SerializedName("uri-query")
    String uriQuery;

    @SerializedName("uri-host")
    String uriHost;

    /**
     * ApiTransactionTest shows that isValid rejects this when it is null, when its first address
     * is empty, or when its second address is null.
     */
    Connection connection;
    /**
     * An empty list passes isValid; only null fails, as the test fixtures show.
     */
    List<String> headers;
    Body body;

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUriQuery(String uriQuery) {
        this.uriQuery = uriQuery;
    }

    public void setUriHost(String uriHost) {
        this.uriHost = uriHost;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public void setBody(Body body) {
        this.body = body;
    }
}
