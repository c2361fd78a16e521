/*
 * Identifies where a transaction came from by version, pool id, instance id and type, with Gson
 * keys pool-id and instance-id; ApiTransaction.isValid requires type and instance id to be
 * non-empty, while version and pool id may be absent.
 */
package ai.elvovik.integrations.edge.common;

import com.google.gson.annotations.SerializedName;

public class SourceInfo {
    String version;

    @SerializedName("pool-id")
    String poolId;

    @SerializedName("instance-id")
    String instanceId;

    String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String id) {
        this.poolId = id;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String ip) {
        this.instanceId = ip;
    }
}
