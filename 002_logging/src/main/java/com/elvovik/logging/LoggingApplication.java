/*
 * Records each API call that passes through the gateway and hands it to a connector as a
 * transaction, in two phases joined by message context properties. handleRequest runs
 * requestHandler on the calling thread; it reads the client and server IPs, scheme, host, method,
 * headers and body, stores them as properties, and records how long this took. handleResponse
 * submits responseHandler to a shared thread pool and returns at once. That task reads the stored
 * properties and the response body, drops the call when the request has a Content-Type outside the
 * whitelist, and builds the transaction. A one-thread executor then adds the Base64 response
 * headers and passes the transaction to the connector, which the constructor configured from a
 * properties file under the Carbon home.
 */
package com.elvovik.logging;

import ai.elvovik.integrations.edge.common.ApiTransaction;
import ai.elvovik.integrations.edge.common.Body;
import ai.elvovik.integrations.edge.common.ElvovikConnector;
import ai.elvovik.integrations.edge.common.Connection;
import ai.elvovik.integrations.edge.common.ConnectorConfig;
import ai.elvovik.integrations.edge.common.Metadata;
import ai.elvovik.integrations.edge.common.Request;
import ai.elvovik.integrations.edge.common.Response;
import ai.elvovik.integrations.edge.common.SourceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.rest.AbstractHandler;
import org.apache.synapse.transport.passthru.util.RelayUtils;
import org.joda.time.DateTime;
import org.wso2.carbon.utils.CarbonUtils;

public class LoggingApplication extends AbstractHandler {
    /**
     * Compared case-insensitively against the request Content-Type after normalizeContentType has
     * cut off its parameters, so only the part before any ";" is matched.
     */
    public static final String[] WHITELIST_CONTENT_TYPES = {
            "application/json",
            "application/json; charset=utf-8",
            "application/xml",
            "application/soap+xml",
            "text/xml",
            "text/plain",
            "application/x-www-form-urlencoded"
    };
    private static final Log log = LogFactory.getLog(LoggingApplication.class);
    private static final String PROPERTIES_PATH = "/repository/conf/elvovik.properties";
    private static final String LOG_TRANSACTION_ENDPOINT_TYPE = "log";
    /**
     * Fixed pool built in the constructor; every handleResponse call of this handler instance
     * queues its responseHandler task here.
     */
    ExecutorService executorService;
    String propertiesFilename;
    private String authEndpointUrl;
    String transactionEndpointUrl;
    String clientId;
    String clientSecret;
    /**
     * Property key under which handleRequest stores its duration in nanoseconds; handleResponse
     * reads it back from the same message context.
     */
    private static final String TRANSACTION_DURATION_HANDLE_REQUEST = "transaction.duration.handle.request";
    /**
     * Property key for the summed request and response handling time; handleResponse writes it and
     * responseHandler reads it as the transaction latency, using 0 when it is absent.
     */
    private static final String TRANSACTION_DURATION_LATENCY = "total.duration.latency";
    private static final String VERSION = "2.6.0";
    private static final String SOURCE_TYPE = "wso2-apim-2.6.0";
    private static final String REQUEST_VERSION = "1.1";
    private static final String ELVOVIK_CONNECTOR_VERSION = "1.1";
    ConnectorConfig connectorConfig;
    ElvovikConnector elvovikConnector;
    Logger logger;
    private static final String AUTH_TYPE_NONE = "none";
    /**
     * getConfigProperties overwrites this default with the configured value, which is null when
     * the key is missing.
     */
    private String commonLibLogLevel = "INFO";
    /**
     * Only the value "log", in any letter case, changes the connector setup; any other value, or
     * none, leaves the defaults of ConnectorConfig.
     */
    String transactionEndpointType;
    public LoggingApplication() {
        // The pool is sized to the CPU count and shared by all response tasks of this handler.
        int nThreads = Runtime.getRuntime().availableProcessors();
        executorService = Executors.newFixedThreadPool(nThreads);
        logger = Logger.getLogger(this.getClass().getName());
        // Must run after the logger is created, because setCommonLibLevel sets that logger's
        // level, and before the config setters below, because they read the fields this call
        // fills.
        getConfigProperties();
        connectorConfig = new ConnectorConfig();
        connectorConfig.setAuthTokenUrl(authEndpointUrl);
        connectorConfig.setTransactionEndpointUrl(transactionEndpointUrl);
        connectorConfig.setClientId(clientId);
        connectorConfig.setClientSecret(clientSecret);
        // false keeps server certificate validation on for the connector's outgoing calls.
        connectorConfig.setServerCertValidationDisabled(false);
        // A "log" endpoint type is set together with auth type "none", so no token is requested
        // from authEndpointUrl in that mode.
        if (LOG_TRANSACTION_ENDPOINT_TYPE.equalsIgnoreCase(transactionEndpointType)) {
            connectorConfig.setTransactionEndpointType(LOG_TRANSACTION_ENDPOINT_TYPE);
            connectorConfig.setAuthType(AUTH_TYPE_NONE);
        }
        elvovikConnector = ElvovikConnector.getInstance(connectorConfig, logger);
        // The connector is obtained and initialized once per handler instance, before any request
        // is handled.
        elvovikConnector.initialize(REQUEST_VERSION);
    }
    @Override
    public boolean handleRequest(MessageContext messageContext) {
        // nanoTime is used because only the elapsed difference matters; its absolute value has no
        // meaning.
        long startTime = System.nanoTime();
        // The request is read here, before the gateway goes on with the message, so that the
        // response phase finds what it stores. The duration covers this header and body processing.
        requestHandler(messageContext);

        long endTime = System.nanoTime();
        long durationNanos = endTime - startTime;
        log.info("[[handleRequest]] REQUEST Duration "+durationNanos+" microseconds");
        // Stored as a Long in nanoseconds, which is the type handleResponse casts it back to.
        messageContext.setProperty(TRANSACTION_DURATION_HANDLE_REQUEST, durationNanos);
        return true;
    }
    @Override
    public boolean handleResponse(MessageContext messageContext) {
        long startTime = System.nanoTime();
        log.debug("Started Handle Response: "+new DateTime());
        // The message context is shared with the pool thread, so responseHandler reads it while
        // the gateway carries on with the response; this method does not wait for the task to
        // finish.
        executorService.submit(() -> responseHandler(messageContext));
        long endTime = System.nanoTime();
        log.debug("Completed Handle Response: "+new DateTime());

        // Null when handleRequest did not run for this message; then no total latency is stored
        // and responseHandler reports a latency of 0.
        Long  requestDuration = (Long)messageContext.getProperty(TRANSACTION_DURATION_HANDLE_REQUEST);
        if(requestDuration != null){
            long durationNanos = endTime - startTime;
            log.debug("[[handleResponse]] RESPONSE Duration "+durationNanos+" nanoseconds");
            // The total is only the time spent in the two handler methods, not the backend round
            // trip; for example 2,000,000 ns of request handling plus 50,000 ns to submit the task
            // gives 2,050,000 ns.
            long totalDuration = requestDuration + durationNanos;
            messageContext.setProperty(TRANSACTION_DURATION_LATENCY, totalDuration);
            log.debug("[[handleResponse]] Total Duration "+totalDuration+" nanoseconds");
        }
        return true;
    }
    /**
     * Runs on the thread that called handleRequest; its boolean result is ignored there, so a
     * failure here only means that some properties are missing when the response phase reads them.
     */
    private boolean requestHandler(MessageContext messageContext){
        log.debug("[[requestHandler()]] Started in a separate thread: "+new DateTime());
        String apiName = (String) messageContext.getProperty("SYNAPSE_REST_API");
        // Strips the message ID prefix so that a value like urn:uuid:abc becomes abc.
        String messageId = messageContext.getMessageID().replace("urn:uuid:","");
        log.debug("REQUEST MESSAGE ID: "+ messageId);
        String httpResource = (String) messageContext.getProperty("REST_FULL_REQUEST_PATH");
        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        String httpMethod = (String) axis2MessageContext.getProperty("HTTP_METHOD");
        // Fetch Transport Headers from Axis2MessageContext
        Map<String, String> requestHeaders = (Map) axis2MessageContext.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        // Headers are flattened to text such as {Host=gw:8243::Content-Type=application/json} so
        // that they can be stored as one property and parsed back with the String overload of
        // convertWithStream in responseHandler.
        String mapAsString = convertWithStream(requestHeaders);
        log.debug("[[requestHandler()]] Request Headers:: "+ mapAsString );

        // Prefers the first public address in X-Forwarded-For and otherwise uses REMOTE_ADDR, so
        // behind a proxy this is the end client rather than the proxy.
        String sourceIP = extractRemoteIp(axis2MessageContext);
        log.debug("[[requestHandler() data processing]] INCOMING client IP:: "+ " " + sourceIP);

        String sslProtocol = (String) axis2MessageContext.getProperty("axis2-sslprotocol");
        // Only an SSL protocol property starting with "https", in any case, selects https; a null
        // or other value gives http.
        String httpScheme = (sslProtocol != null && sslProtocol.toLowerCase().startsWith("https")) ? "https" : "http";
        String httpHost = requestHeaders.get("Host");
        String httpVersion = requestHeaders.get("{version}");
        // Drops a port suffix, so host:8243 becomes host. A request without a Host header keeps a
        // null host.
        if(httpHost != null && httpHost.contains(":")){
            httpHost = httpHost.split(":")[0];
        }
        String queryFragment = (String) axis2MessageContext.getProperty("TransportInURL");
        log.debug("[[requestHandler() data processing]] Query Fragment: " + queryFragment);
        // The connection IP differs from sourceIP only when REMOTE_ADDR is missing; in every other
        // case the fallback below makes the two equal.
        String connectionIp = extractConnectionIp(axis2MessageContext);
        if (connectionIp == null || connectionIp.isEmpty()) {
            connectionIp = sourceIP;
        }
        String requestMessage = "";
        int requestMessageLength = 0;
        try {
            // The payload has to be built from the pass-through stream before it can be read as
            // text; if building or reading fails, the body stays "" and its length stays 0.
            RelayUtils.buildMessage(axis2MessageContext);
            requestMessage = JsonUtil.jsonPayloadToString(axis2MessageContext);
            // The length counts UTF-8 bytes, not characters, so a body of "é" has length 2;
            // responseHandler sends this number as the request body length.
            requestMessageLength = requestMessage.getBytes(StandardCharsets.UTF_8).length;
        } catch (IOException | XMLStreamException e) {
            e.printStackTrace();
        }
        log.debug("[[requestHandler() data processing]] INCOMING Request message: " + requestMessage );
        String serverIp;
        try {
            // The gateway's own address is reported as the server side of the connection; a lookup
            // failure reports "".
            serverIp = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            serverIp = "";
        }
        try{
            // These property names are the hand-off to responseHandler, which reads them under the
            // same names, so a rename on one side alone silently loses that field.
            messageContext.setProperty("apiNameRequest", apiName);
            messageContext.setProperty("requestMessage", requestMessage);
            messageContext.setProperty("messageIdRequest", messageId);
            messageContext.setProperty("httpResourceRequest", httpResource);
            messageContext.setProperty("requestHost", httpHost);
            messageContext.setProperty("sourceIP", sourceIP);
            messageContext.setProperty("httpScheme", httpScheme);
            messageContext.setProperty("httpVersion", httpVersion);
            messageContext.setProperty("httpMethodRequest", httpMethod);
            messageContext.setProperty("queryFragment", queryFragment);
            messageContext.setProperty("requestMessageLength", requestMessageLength);
            messageContext.setProperty("connectionIpRequest", connectionIp);
            // The headers travel in text form; responseHandler parses this string back into a map
            // for the content type check and the Base64 header list.
            messageContext.setProperty("ceqRequestHeaders", mapAsString);
            messageContext.setProperty("serverIp", serverIp);
            messageContext.setProperty("connectionIp", connectionIp);
            log.debug("[[requestHandler()]] I AM IN THE CORRECT PATH ");
            return true;
        } catch (Exception e){
            log.info("[[requestHandler()]] I AM IN THE FAIL PATH "+ e.getMessage());
            e.printStackTrace();
            log.debug("Completed requestHandler() in a separate thread: "+new DateTime());
            return false;
        }

    }

    /**
     * Returns the first X-Forwarded-For entry that is not private, in list order; when the header
     * is missing or every entry is private, it returns REMOTE_ADDR, which may be null.
     */
    private String extractRemoteIp(org.apache.axis2.context.MessageContext axis2MessageContext) {
        Pattern PRIVATE_IP_PATTERN = Pattern.compile(
                "^(?:10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|" +
                        "192\\.168\\.\\d{1,3}\\.\\d{1,3}|" +
                        "172\\.(?:1[6-9]|2\\d|3[0-1])\\.\\d{1,3}\\.\\d{1,3}|" +
                        "127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})$"
        );
        // Check if X-Forwarded-For header is present in request headers
        Object headers = axis2MessageContext.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        if (headers != null && headers instanceof Map) {
            Map headersMap = (Map) headers;
            String xForwardedFor = (String) headersMap.get("X-Forwarded-For");

            // If X-Forwarded-For header is present, use first public IP from the list
            if (xForwardedFor != null) {
                for (String ip : xForwardedFor.split(",")) {
                    ip = ip.trim();
                    if (!PRIVATE_IP_PATTERN.matcher(ip).matches()) {
                        return ip;
                    }
                }
            }
        }
        // Otherwise, fallback to REMOTE_ADDR
        return (String) axis2MessageContext.getProperty("REMOTE_ADDR");
    }

    /**
     * Because this returns null whenever REMOTE_ADDR is set, the connection IP reported for such a
     * request is the client IP chosen by extractRemoteIp, which may itself come from
     * X-Forwarded-For.
     */
    private String extractConnectionIp(org.apache.axis2.context.MessageContext axis2MessageContext) {
        // Fetch REMOTE_ADDR (client IP)
        String remoteAddr = (String) axis2MessageContext.getProperty("REMOTE_ADDR");

        Pattern PRIVATE_IP_PATTERN = Pattern.compile(
                "^(?:10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|" +
                        "192\\.168\\.\\d{1,3}\\.\\d{1,3}|" +
                        "172\\.(?:1[6-9]|2\\d|3[0-1])\\.\\d{1,3}\\.\\d{1,3}|" +
                        "127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})$"
        );

        // Only when REMOTE_ADDR is missing, look at the X-Forwarded-For header
        if (remoteAddr == null) {
            Object headers = axis2MessageContext.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
            if (headers != null && headers instanceof Map) {
                Map headersMap = (Map) headers;
                String xForwardedFor = (String) headersMap.get("X-Forwarded-For");

                // If X-Forwarded-For header is present, use first public IP from the list
                if (xForwardedFor != null) {
                    for (String ip : xForwardedFor.split(",")) {
                        ip = ip.trim();
                        if (!PRIVATE_IP_PATTERN.matcher(ip).matches()) {
                            return ip;
                        }
                    }
                }
            }
        }

        // Otherwise no separate connection IP; the caller falls back to the client IP
        return null;
    }
    /**
     * Runs on a pool thread and depends on the properties requestHandler stored; it returns false
     * when the transaction is filtered out or building it fails, and in both cases nothing is
     * sent.
     */
    private boolean responseHandler(MessageContext messageContext){
        log.debug("Started responseHandler() in a separate thread: "+new DateTime());
        String responseMessage = "";
        String messageId = (String) messageContext.getProperty("messageIdRequest");
        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        // Builds the response payload the same way as the request; any failure, including an empty
        // body, leaves the response body as "".
        try {
            RelayUtils.buildMessage(axis2MessageContext);
            responseMessage = JsonUtil.jsonPayloadToString(axis2MessageContext);
        } catch (Exception e){
            log.info("Response body is null"+e.getMessage());
            responseMessage = "";
        }
        log.debug("[[responseHandler()]] Response Message: " + responseMessage);
        String requestHeadersString = (String) messageContext.getProperty("ceqRequestHeaders");
        log.debug("[[responseHandler()]] Request Headers in response" + requestHeadersString);
        Map<String, String> requestHeaders= null;
        // When the header string is absent, the call is not filtered and no request headers are
        // sent.
        if (requestHeadersString != null) {
            // An empty header map stored as "{}" cannot be parsed back and throws here; that
            // exception is not caught in this method, so the task ends without sending anything.
            requestHeaders = convertWithStream(requestHeadersString);
            String contentType = requestHeaders.get("Content-Type");
            // If contentType is not present, do not filter the transaction out
            if(contentType != null){
                contentType = normalizeContentType(contentType);
                // For example "application/json; charset=utf-8" is normalized to
                // "application/json" and matches, while "image/png" matches no entry and the
                // transaction is dropped.
                boolean shouldSentToRemote = Arrays.stream(WHITELIST_CONTENT_TYPES).anyMatch(contentType::equalsIgnoreCase);
                log.debug("[[shouldSentToRemote]]" + shouldSentToRemote);
                if(!shouldSentToRemote){
                    return false;
                }
            }
        }
        // Get responseHeaders from transport headers
        Map<String, String> responseHeaders;
        try {
            responseHeaders  = (Map) axis2MessageContext.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        }catch (Exception ex){
            responseHeaders = null;
            ex.printStackTrace();
            log.info("[[axis2MessageContext.getProperty(TRANSPORT_HEADERS)]] failed to process responseHeaders");
        }
        log.debug("[[axis2MessageContext.getProperty(TRANSPORT_HEADERS)]] successfully processed responseHeaders");

        List<String> concatenatedRequestHeaders = new ArrayList<>();
        if (requestHeaders != null) {
            int index = 0;
            try {
                //A concurrent hash map synchronized object of requestHeaders.
                ConcurrentHashMap<String, String> threadSafeRequestHeaders;
                // The map is copied into a ConcurrentHashMap before the headers are encoded, so
                // the encoding loop works on a snapshot of the map.
                synchronized (requestHeaders) {
                    threadSafeRequestHeaders = new ConcurrentHashMap<>(requestHeaders);
                }
                //Call generateBase64Headers function to generate list of concatenated base 64 request headers and assigns output to concatenatedRequestHeaders Variable
                generateBase64Headers(concatenatedRequestHeaders, index, threadSafeRequestHeaders);
            } catch (Exception e) {
                e.printStackTrace();
                log.info("[[responseHandler() - generateBase64Headers]] failed to process base64Headers " + e.getMessage());
            }
        }

        try{
            // Get duration/latency
            long unixEpochMillis = System.currentTimeMillis();
            Object latencyObj = messageContext.getProperty(TRANSACTION_DURATION_LATENCY);
            long transactionLatency = 0;
            if(latencyObj != null){
                // The stored value is a Long, so this cast unboxes it; the property holds the
                // nanosecond total from handleResponse.
                transactionLatency = (long) latencyObj;
            }
            // Create Transaction
            ApiTransaction apiTransaction = new ApiTransaction();
            apiTransaction.setTransactionId(messageId);
            apiTransaction.setVersion(ELVOVIK_CONNECTOR_VERSION);
            apiTransaction.setTimestamp(String.valueOf(unixEpochMillis));
            apiTransaction.setTxnLatency(transactionLatency);
            // Specific SourceInfo
            SourceInfo source = new SourceInfo();
            String sourceIp = (String) messageContext.getProperty("sourceIP");
            source.setInstanceId(sourceIp);
            // The pool ID is the fixed value "apim1" for every transaction.
            source.setPoolId("apim1");
            // The source version joins this handler's version and the connector library's version
            // with a hyphen.
            source.setVersion(VERSION+"-"+connectorConfig.getLibVersion());
            source.setType(SOURCE_TYPE);
            Metadata metadata = new Metadata();
            metadata.setSource(source);

            apiTransaction.setMetadata(metadata);
            //Specific Request
            Request request = new Request();

            // The same client IP is used both as the request's client IP and as the source
            // instance ID above.
            request.setClientIp(sourceIp);
            request.setScheme((String) messageContext.getProperty("httpScheme"));
            request.setVersion(REQUEST_VERSION);
            String httpMethod = (String) messageContext.getProperty("httpMethodRequest");
            request.setMethod(httpMethod);
            String queryFragment = messageContext.getProperty("queryFragment") != null? (String) messageContext.getProperty("queryFragment"): "";
            request.setUriQuery(queryFragment);
            String requestHost = (String) messageContext.getProperty("requestHost");
            if(requestHost != null){
                // requestHandler already removed any port, so this split leaves the host
                // unchanged; a missing host is sent as "".
                request.setUriHost(requestHost.split(":")[0]);
            } else{
                request.setUriHost("");
            }
            // Missing connection or server IPs are sent as "" instead of null.
            String connectionIp = messageContext.getProperty("connectionIpRequest") != null? (String) messageContext.getProperty("connectionIpRequest"): "";
            String serverIp = messageContext.getProperty("serverIp") != null? (String) messageContext.getProperty("serverIp"): "";
            Connection connection = new Connection(connectionIp, serverIp);
            connection.setTransactionDepth((short) 1);
            request.setConnection(connection);
            request.setHeaders(concatenatedRequestHeaders);
            //Specific Body
            Body requestBody = new Body();
            String requestMessage = (String) messageContext.getProperty("requestMessage");
            if(requestMessage != null && !requestMessage.isEmpty()){
                // The body is sent Base64 encoded from its UTF-8 bytes, the ones its length counts.
                // An absent or empty body is sent as "".
                requestBody.setData(Base64.getEncoder().encodeToString(requestMessage.getBytes(StandardCharsets.UTF_8)));
            }else{
                requestBody.setData("");
            }
            try{
                // A missing property becomes the text "null", which fails to parse, so the length
                // falls back to 0.
                requestBody.setLength(Integer.parseInt(String.valueOf(messageContext.getProperty("requestMessageLength"))));
            }catch (NumberFormatException nfe){
                log.info("Failed to parse request message length - Request Body is null");
                requestBody.setLength(0);
            }
            request.setBody(requestBody);
            apiTransaction.setRequest(request);
            //Specific Response
            Response response = new Response();

            Body responseBody = new Body();
            // The response body is Base64 encoded from its UTF-8 bytes, and its length below
            // counts the same bytes; an empty body encodes to "".
            responseBody.setData(Base64.getEncoder().encodeToString(responseMessage.getBytes(StandardCharsets.UTF_8)));
            int responseMessageLength = 0;
            try{
                responseMessageLength = responseMessage.getBytes(StandardCharsets.UTF_8).length;
            }catch (NumberFormatException nfe){
                log.info("Failed to parse response message length - Response Body is null");
            }
            responseBody.setLength(responseMessageLength);
            response.setBody(responseBody);
            // A missing HTTP_SC property makes this line throw; the catch below then returns false
            // and no transaction is sent.
            String statusCode = String.valueOf(((Integer) axis2MessageContext.getProperty("HTTP_SC")).intValue());
            response.setStatusCode(statusCode);

            // A new one-thread executor per response runs the final step; shutdown right after
            // submit still lets that one task run to completion and frees its thread afterwards.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            // The lambda needs an effectively final variable, which responseHeaders is not,
            // because the try and catch above both assign it.
            Map<String, String> finalResponseHeaders = responseHeaders;
            executorService.submit(() -> prepareToSendToApi(apiTransaction, response, finalResponseHeaders));
            executorService.shutdown();
            return true;
        } catch (Exception e){
            e.printStackTrace();
            log.info("I AM IN THE FAIL PATH "+ e.getMessage());
            log.debug("Completed responseHandler() in a separate thread: "+new DateTime());
            return false;
        }
    }
    /**
     * Finishes the transaction on the one-thread executor: it encodes the response headers,
     * attaches the response, and hands the result to the connector; it returns false without
     * sending when the headers are null or contain a null key or value.
     */
    private boolean prepareToSendToApi(ApiTransaction apiTransaction, Response response, Map<String, String> ceqResponseHeaders) {
        List<String> concatenatedResponseHeaders = new ArrayList<>();
        int index = 0;
        try {
            synchronized (ceqResponseHeaders) {
                // A null map makes the synchronized statement throw, and ConcurrentHashMap rejects
                // null keys and values, so either case ends in the catch below.
                ConcurrentHashMap<String, String> threadSafeResponseHeaders = new ConcurrentHashMap<>(ceqResponseHeaders);
                //Call generateBase64Headers function to generate list of concatenated base 64 response headers and assigns output to concatenatedResponseHeaders Variable
                generateBase64Headers(concatenatedResponseHeaders, index, threadSafeResponseHeaders);
            }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        response.setHeaders(concatenatedResponseHeaders);
        apiTransaction.setResponse(response);
        sendApiTransactions(apiTransaction);
        return true;
    }

    /**
     * Adds one "name : Base64(value)" entry per header to the given list and returns that same
     * list; the order follows the iteration order of the ConcurrentHashMap, not the order in which
     * the headers arrived.
     */
    private List<String> generateBase64Headers(List<String> concatenatedResponseHeaders, int index, ConcurrentHashMap<String, String> threadSafeResponseHeaders){
        for (Map.Entry<String, String> entry : threadSafeResponseHeaders.entrySet()) {
            // The text form of the headers turns a null value into the word "null", so both kinds
            // are skipped and such headers are left out of the list.
            if (entry.getValue() != null && !entry.getValue().equals("null")) {
                // The value is encoded with the platform default charset, unlike the bodies, which
                // use UTF-8; the header name is left as plain text.
                String concatenatedHeader = entry.getKey() + " : " + Base64.getEncoder().encodeToString(entry.getValue().
                        getBytes());
                concatenatedResponseHeaders.add(concatenatedHeader);
            }
            index++;
        }
        return concatenatedResponseHeaders;
    }
    /**
     * A transaction whose content type is not whitelisted was already dropped in responseHandler.
     * The connector's result is logged at debug level and not acted on.
     */
    private void sendApiTransactions(ApiTransaction apiTransaction ){
        // The transaction is handed over here on the one-thread executor, after its response part
        // has been set.
        boolean responseStatus = elvovikConnector.AddTransaction(apiTransaction);
        log.debug("[[sendApiTransactions -- AddTransaction]] Response Status --> "+responseStatus);
    }

    /**
     * Called from the constructor; any key missing from the file leaves its field null, and a file
     * that cannot be loaded makes the constructor throw a RuntimeException.
     */
    private void  getConfigProperties ()
    {
        String carbonHome = CarbonUtils.getCarbonHome();
        log.debug("CARBON HOME:: " + carbonHome);
        // The properties file is resolved relative to the Carbon home, for example <carbon
        // home>/repository/conf/elvovik.properties.
        propertiesFilename = carbonHome + PROPERTIES_PATH;
        PropertiesConfiguration config = null;
        try {
            config = new PropertiesConfiguration(propertiesFilename);
            authEndpointUrl = (String) config.getProperty("authEndpointUrl");
            transactionEndpointUrl = (String) config.getProperty("transactionEndpointUrl");
            clientId = (String) config.getProperty("clientId");
            clientSecret = (String) config.getProperty("clientSecret");
            commonLibLogLevel = (String) config.getProperty("commonLibLogLevel");
            transactionEndpointType = (String) config.getProperty("transactionEndpointType");
            setCommonLibLevel(commonLibLogLevel);
            log.debug("[[getConfigProperties]] - authEndpointUrl" + authEndpointUrl);
            log.debug("[[getConfigProperties]] - transactionEndpointUrl" + transactionEndpointUrl);
            log.debug("[[getConfigProperties - clientId]] " + clientId);
            // The client secret is never written to the log; only whether it is set shows.
            log.debug("[[getConfigProperties - clientSecret]] " + (clientSecret == null ? "null" : "******"));
            log.debug("[[getConfigProperties - transactionEndpointType]] " + transactionEndpointType);
            log.debug("[[getConfigProperties - commonLibLogLevel]] " + commonLibLogLevel);
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps DEBUG, INFO, WARN and ERROR, matched with exact case, to the java.util.logging levels
     * given to the connector; any other text gives INFO, and null leaves the logger's level
     * unchanged.
     */
    private void setCommonLibLevel(String commonLibLogLevel) {
        if(commonLibLogLevel != null) {
            switch (commonLibLogLevel){
                case "DEBUG":
                    logger.setLevel(Level.FINE);
                    break;
                case "INFO":
                    logger.setLevel(Level.INFO);
                    break;
                case "ERROR":
                    logger.setLevel(Level.SEVERE);
                    break;
                case "WARN":
                    logger.setLevel(Level.WARNING);
                    break;
                default:
                    logger.setLevel(Level.INFO);
                    break;
            }
        }
    }

    /**
     * Joins the entries as key=value with "::" between them and braces around them, so an empty
     * map gives "{}" and a null value gives the text "null".
     */
    public String convertWithStream(Map<String, String> map)
    {
        return map.keySet().stream().map(key -> key + "=" + map.get(key)).collect(Collectors.joining("::", "{", "}"));
    }

    /**
     * Drops the outer braces, splits the entries on each "::" that starts a new "key=", and each
     * entry on its first "=", so a value keeps any "=", brace or "::" (as in an IPv6 address) of
     * its own. An entry with no "=", as from an empty map, or a duplicate key makes this throw.
     */
    public Map<String, String> convertWithStream(String mapAsString)
    {
        mapAsString = mapAsString.replaceAll("^\\{|\\}$","");
        // For example "a=1::b=x::y" splits only before "b=", because the second "::" is not
        // followed by a key and "=", giving a=1 and b=x::y.
        return Arrays.stream(mapAsString.split("::(?=[^:=]*=)"))
                .map(entry -> entry.split("=", 2))
                .collect(Collectors.toMap(entry -> entry[0].trim(), entry -> entry[1].trim()));
    }

    /**
     * Text without a ";" is returned whole, only trimmed.
     */
    public String normalizeContentType(String contentType) {
        // Remove parameters like charset (e.g., application/json; charset=utf-8 -> application/json)
        return contentType.split(";")[0].trim();
    }
}
