/*
 * Describes the network endpoints of a transaction's request, serialized by Gson under hyphenated
 * keys; the constructor takes IPs and fills ports and depth with fixed defaults that setters can
 * replace.
 */
package ai.elvovik.integrations.edge.common;

import com.google.gson.annotations.SerializedName;

public class Connection {
    @SerializedName("server-ip")
    String serverIP;

    @SerializedName("connection-ip")
    String connectionIP;

    @SerializedName("server-port")
    int serverPort;

    @SerializedName("connection-port")
    int connectionPort; //ephemeral port


    @SerializedName("transaction-depth")
    short transactionDepth;

    /**
     * Argument order is client IP first, then server IP, the reverse of the field order; swapping
     * them would silently swap the two addresses.
     */
    public Connection(String cIP, String sIP) {
        this.serverIP = sIP;
        this.connectionIP = cIP;
        this.serverPort = 443; // default values
        this.connectionPort = 2345;
        this.transactionDepth = 1;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public int getConnectionPort() {
        return connectionPort;
    }

    public void setConnectionPort(int connectionPort) {
        this.connectionPort = connectionPort;
    }

    public short getTransactionDepth() {
        return transactionDepth;
    }

    public void setTransactionDepth(short transactionDepth) {
        this.transactionDepth = transactionDepth;
    }
}
