package ai.elvovik.integrations.edge.common;

/**
 * A request or response body: the data as the caller encodes it (Base64 for the gateway plug-in)
 * and its length in bytes.
 */
public class Body {
    String data;
    /**
     * Set by the caller; nothing here checks it against the data.
     */
    int length;

    public void setData(String data) {
        this.data = data;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
