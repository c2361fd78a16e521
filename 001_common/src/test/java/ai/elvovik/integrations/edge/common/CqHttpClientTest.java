/*
 * Starts an HTTPS MockWebServer with a self-signed certificate and sends one request through a
 * client with validation off, which gets 200. It then sends the same request through a client with
 * validation on, which must fail with an SSLException.
 */
package ai.elvovik.integrations.edge.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** Server certificate validation on and off. */
class CqHttpClientTest {

    @Test
    void disabledValidationAcceptsSelfSignedServerThatEnabledRejects() throws Exception {
        // The certificate's only alternative name is other.example, not the host that server.url
        // produces. So with validation enabled, the host name check would also fail even if the
        // certificate were trusted.
        HeldCertificate selfSigned = new HeldCertificate.Builder().commonName("server").addSubjectAlternativeName("other.example").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(selfSigned).build();
        try (MockWebServer server = new MockWebServer()) {
            // false: the server does not ask the client for a certificate.
            server.useHttps(serverCertificates.sslSocketFactory(), false);
            server.enqueue(new MockResponse().setBody("ok"));
            server.start();
            okhttp3.Request request = new okhttp3.Request.Builder().url(server.url("/")).build();

            try (okhttp3.Response response = new CqHttpClient(true).httpClient.newCall(request).execute()) {
                assertEquals(200, response.code());
            }
            // SSLException also matches its subclasses, so either a trust failure or a host name
            // failure satisfies the check.
            assertThrows(SSLException.class, () -> new CqHttpClient(false).httpClient.newCall(request).execute());
        }
    }
}
