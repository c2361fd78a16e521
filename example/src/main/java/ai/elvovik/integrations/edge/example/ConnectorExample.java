package ai.elvovik.integrations.edge.example;

import ai.elvovik.integrations.edge.common.ApiTransaction;
import ai.elvovik.integrations.edge.common.ConnectorConfig;
import ai.elvovik.integrations.edge.common.ElvovikConnector;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Calls the library as an edge plug-in does: loads the settings, creates and initializes the
 * connector, adds the transactions of a JSON file, waits for the batch timer to send them,
 * prints the stats and shuts down.
 * Usage: ConnectorExample CONNECTOR_PROPERTIES TRANSACTIONS_JSON
 */
public class ConnectorExample {
    private static final long SEND_WAIT_MILLIS = 30000;

    public static void main(String[] args) throws Exception {
        Logger logger = Logger.getLogger(ConnectorExample.class.getName());
        ConnectorConfig config = ElvovikConnector.loadConfigPropertiesFile(args[0]);
        // A null config means the settings file could not be loaded.
        if (config == null) {
            System.exit(1);
        }
        ElvovikConnector connector = ElvovikConnector.getInstance(config, logger);
        // A null connector and a failed initialize both end the run before any transaction is
        // added.
        if (connector == null || !connector.initialize("example-1.0")) {
            System.out.println("the connector could not be initialized");
            System.exit(1);
        }
        ApiTransaction[] transactions;
        try (Reader reader = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            transactions = new Gson().fromJson(reader, ApiTransaction[].class);
        }
        // Only accepted transactions are counted, because rejected ones are never sent and the
        // wait below would otherwise run out the full 30 seconds.
        long accepted = 0;
        for (ApiTransaction transaction : transactions) {
            boolean added = connector.AddTransaction(transaction);
            System.out.println("AddTransaction " + transaction.getTransactionId() + ": " + added);
            accepted += added ? 1 : 0;
        }
        long deadline = System.currentTimeMillis() + SEND_WAIT_MILLIS;
        // Waits until the sent count reaches the accepted count or 30 seconds pass, checking every
        // 200 ms.
        while (connector.getStats().getTransSent() < accepted && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // a batch is counted as sent just before its POST: give the POST time to finish
        Thread.sleep(1000);
        System.out.println(connector.getStats());
        connector.shutdown();
        System.exit(0);
    }
}
