/*
 * Builds the OkHttpClient used for the connector's token and transaction calls. When the flag is
 * set, the TLS setup is replaced so that no server certificate chain or host name is checked.
 */
package ai.elvovik.integrations.edge.common;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Wraps the OkHttpClient used for the token and transaction calls. With server certificate
 * validation disabled, any server certificate and host name are accepted.
 */
public class CqHttpClient {
    OkHttpClient httpClient;

    public CqHttpClient(boolean serverCertValidationDisabled) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (serverCertValidationDisabled) {
            // Both check methods return without throwing, so every chain passes, and
            // getAcceptedIssuers returns an empty array.
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The null key managers mean no client certificate is offered. The same trustAll
            // instance also goes to the builder, because OkHttp takes the X509TrustManager
            // together with the socket factory.
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
            // Every host name is accepted, whatever names the certificate carries.
            builder.hostnameVerifier((hostname, session) -> true);
        }
        // Without the flag, the builder's default trust and host name checks stay in place.
        httpClient = builder.build();
    }
}
