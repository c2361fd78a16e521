/*
 * Wraps a transaction's source info, serialized under the source-info key; ApiTransaction.isValid
 * requires it present.
 */
package ai.elvovik.integrations.edge.common;

import com.google.gson.annotations.SerializedName;

public class Metadata {

    @SerializedName("source-info")
    SourceInfo source;

    SourceInfo getSource() {
        return source;
    }

    public void setSource(SourceInfo source) {
        this.source = source;
    }
}
