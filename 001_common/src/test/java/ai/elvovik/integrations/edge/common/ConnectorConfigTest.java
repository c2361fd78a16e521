/*
 * Tests ElvovikConnector's static loadConfigPropertiesFile, its getInstance factory and setConfig.
 * A properties file maps onto the ConnectorConfig getters. getInstance and setConfig refuse
 * configurations that lack a URL or credential. Out-of-range numbers and unknown type names come
 * back from getConfig replaced by defaults.
 */
package ai.elvovik.integrations.edge.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading settings, creating the connector and applying a configuration. */
class ConnectorConfigTest {
    static final Logger logger = Logger.getLogger("config-test");

    /**
     * Builds the smallest configuration that getInstance accepts: both URLs plus the client id and
     * secret.
     */
    static ConnectorConfig required() {
        ConnectorConfig config = new ConnectorConfig();
        config.setAuthTokenUrl("http://localhost:1/token");
        config.setTransactionEndpointUrl("http://localhost:1/transactions");
        config.setClientId("client-1");
        config.setClientSecret("secret-1");
        return config;
    }

    @Test
    void loadsSettingsFromPropertiesFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("connector.properties");
        // Property keys differ from the getter names: authUrl feeds getAuthTokenUrl, gatewayName
        // feeds getSrcGwName, uapMaxSize feeds getMaxMessageSize, disableServerCertValidation
        // feeds isServerCertValidationDisabled and version feeds getLibVersion.
        Files.write(file, Arrays.asList("authUrl=http://localhost:1/token",
                "transactionEndpointUrl=http://localhost:1/transactions", "clientId=client-1",
                "clientSecret=secret-1", "gatewayName=gw-1", "uapMaxSize=5000", "batchSize=10", "maxBatches=3",
                "disableServerCertValidation=true", "authType=basic", "transactionEndpointType=log", "version=2.0"));
        ConnectorConfig config = ElvovikConnector.loadConfigPropertiesFile(file.toString());
        assertEquals("http://localhost:1/token", config.getAuthTokenUrl());
        assertEquals("http://localhost:1/transactions", config.getTransactionEndpointUrl());
        assertEquals("client-1", config.getClientId());
        assertEquals("secret-1", config.getClientSecret());
        assertEquals("gw-1", config.getSrcGwName());
        assertEquals(5000, config.getMaxMessageSize());
        assertEquals(10, config.getBatchSize());
        assertEquals(3, config.getMaxBatches());
        assertTrue(config.isServerCertValidationDisabled());
        assertEquals("basic", config.getAuthType());
        assertEquals("log", config.getTransactionEndpointType());
        assertEquals("2.0", config.getLibVersion());

        // A missing file yields null rather than an exception.
        assertNull(ElvovikConnector.loadConfigPropertiesFile(dir.resolve("missing.properties").toString()));
    }

    @Test
    void connectorNeedsUrlsAndCredentials() {
        ElvovikConnector connector = ElvovikConnector.getInstance(required(), logger);
        assertNotNull(connector);
        // Each lambda clears one required value, as null or as an empty string. Each must make
        // getInstance return null and setConfig on an already working connector return false.
        for (Consumer<ConnectorConfig> unset : Arrays.<Consumer<ConnectorConfig>>asList(
                c -> c.setAuthTokenUrl(null), c -> c.setTransactionEndpointUrl(""),
                c -> c.setClientId(null), c -> c.setClientSecret(""))) {
            ConnectorConfig config = required();
            unset.accept(config);
            assertNull(ElvovikConnector.getInstance(config, logger));
            assertFalse(connector.setConfig(config));
        }

        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        // The context loader becomes one with no URLs and a null parent, so nothing can be found
        // through it. The assertion message expects getInstance to fall back to the class's own
        // loader and still succeed.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
        try {
            assertNotNull(ElvovikConnector.getInstance(required(), logger), "no fallback to the class's loader");
        } finally {
            // Restored in finally so that later tests on this thread see the original loader even
            // if the assertion fails.
            Thread.currentThread().setContextClassLoader(contextLoader);
        }
    }

    @Test
    void outOfRangeValuesAndUnknownTypesFallBackToDefaults() {
        ConnectorConfig config = required();
        // Worked values: size 10000001 comes back as 10000000, batch size 0 as 100, max batches -1
        // as 200 and interval 0 as 5000.
        config.setMaxMessageSize(10000001);
        config.setBatchSize(0);
        config.setMaxBatches(-1);
        config.setBatchInterval(0);
        // Only the outcomes are pinned: "OAUTH2" ends as "oauth2", the unknown "kafka" ends as
        // "uap", and an empty version ends as "1.1".
        config.setAuthType("OAUTH2");
        config.setTransactionEndpointType("kafka");
        config.setLibVersion("");
        // getConfig returns the configuration the connector applied, which can differ from the one
        // passed in.
        ConnectorConfig applied = ElvovikConnector.getInstance(config, logger).getConfig();
        assertEquals(10000000, applied.getMaxMessageSize());
        assertEquals(100, applied.getBatchSize());
        assertEquals(200, applied.getMaxBatches());
        assertEquals(5000, applied.getBatchInterval());
        assertEquals("oauth2", applied.getAuthType());
        assertEquals("uap", applied.getTransactionEndpointType());
        assertEquals("1.1", applied.getLibVersion());

        // A size of 0 also yields 10000000. So a value below the range falls back to the default
        // rather than being raised to a minimum.
        config.setMaxMessageSize(0);
        assertEquals(10000000, ElvovikConnector.getInstance(config, logger).getConfig().getMaxMessageSize());
    }
}
