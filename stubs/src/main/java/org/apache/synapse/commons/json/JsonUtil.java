// Stand-in for the gateway's Synapse JsonUtil, which no registry serves: it reads the message
// payload from the stream that the gateway leaves on the axis2 context.
package org.apache.synapse.commons.json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.axis2.context.MessageContext;

public final class JsonUtil {
    /** The axis2 context property holding the payload stream. */
    public static final String PAYLOAD_STREAM = "org.apache.synapse.commons.json.JsonInputStream";

    private JsonUtil() {
    }

    /** The payload as UTF-8 text, "" when the message has none; the stream is left readable again. */
    public static String jsonPayloadToString(MessageContext messageContext) {
        Object stream = messageContext.getProperty(PAYLOAD_STREAM);
        if (!(stream instanceof InputStream)) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = ((InputStream) stream).read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return "";
        }
        byte[] payload = bytes.toByteArray();
        messageContext.setProperty(PAYLOAD_STREAM, new ByteArrayInputStream(payload));
        return new String(payload, StandardCharsets.UTF_8);
    }
}
