package ai.elvovik.integrations.edge.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ElvovikConnector {
	private static String loggerUuidStr = UUID.randomUUID().toString();
	private static Logger logger = Logger.getLogger("logger.integrations.edge.common."+loggerUuidStr);
	static Logger getLogger() {
		return ElvovikConnector.logger;
	}
	static String uriAuth = null;
	static String clientId = null;
	static String clientSecret = null;
	static String uriTxn = null;
	static int defaultUapMaxSize = 10000000; // 10 MB
	static int defaultBatchInterval = 5000; // 5 seconds
	static int defaultBatchCount = 100;
	static int defaultQueueSize = 100;
	static int defaultMaxQueues = 200;
	private static final String defaultPropsFileName = "config.properties";
	private static Properties defaultProps = new Properties();
	static String defaultAuthType = "oauth2";
	static String defaultTxnEndpointType = "uap";
	int queueSize = defaultQueueSize;
	int maxQueues = defaultMaxQueues;
	int uapMaxSize = defaultUapMaxSize;
	int batchInterval = defaultBatchInterval;
	long currGatewayTimeInSec = 0;
	long tokenCapturedTimeInSec=0;
	boolean serverCertValidationDisabled = false;
	boolean uapSendDisabled = false;
	boolean uapAuthDisabled = false;
	boolean logUapTxnEnabled = false;
	
	static Boolean connectorReady = false;
	
	// stats
	static long txnTx = 0;
    static long txnRx = 0;
    static long txnAvgTxSize = 0;
    static long txnTxBatches = 0;
    static long txnDiscarded = 0;
    
	static String defaultLibVersion = "1.1";
	static String libVersion = defaultLibVersion;
	static String pluginVersion;
	
	// auth token
	static Token authToken = new Token();
	static CqHttpClient txnClient = null;
	static CqHttpClient tokenClient = null;
	
	private ConnectorConfig config;
	
	public ConnectorConfig getConfig() {
        return config;
    }

    // Protected constructor; instances are created through getInstance
	protected ElvovikConnector() {
    }
	
	void setLogger(Logger newLogger) {
		if ( newLogger != null ) {
			ElvovikConnector.logger = newLogger;
		}
	}
	
	
	/**
	 * Returns null unless the auth URL, transaction URL, client id and client secret are all
	 * non-empty. The config is then validated and normalized again by setConfig.
	 */
	public static ElvovikConnector getInstance(ConnectorConfig config, Logger pluginLogger) {
		
		// check if required config parameters are provided
		if ( (config.getAuthTokenUrl() != null) && !config.getAuthTokenUrl().isEmpty() ) {
			if ( (config.getTransactionEndpointUrl() != null) && !config.getTransactionEndpointUrl().isEmpty() ) {
				if ( (config.getClientId() != null) && !config.getClientId().isEmpty() ) {
					if ( (config.getClientSecret() != null) && !config.getClientSecret().isEmpty() ) {
						
						
						// Before any log... Let's check the logging
						Level curLevel = null;
						Level effLevel = null;
						
						// there is a possibility that config level is not set
						// However, we have parent loggers and parent would be having some level configured 
						// assign to curLog and traverse back until you get the configured level
						Logger curLog=pluginLogger;
						// Walks up parent loggers until one has an explicit level. This relies on
						// some ancestor, normally the root logger, having a level set; otherwise
						// getParent returns null and the loop fails.
						while (curLevel == null) {
							curLevel = curLog.getLevel();
							if (curLevel == null) {
								curLog=curLog.getParent();
							}
						}
						// effective level obtained after traversing back
						effLevel = curLevel;
						// level configured in current logger
						curLevel=pluginLogger.getLevel();
						
						pluginLogger.info("ElvovikConnector getInstance: Log levels: current: "+curLevel+
									" effective: "+effLevel);
						
						
						ElvovikConnector cq = new ElvovikConnector();
						
						// set the logger
						cq.setLogger(pluginLogger);
						
						
						pluginLogger.info("Loading library default properties file..");
						loadConfigProperties();
						
						// getLibVersion must be non-null here. An empty value is replaced from the
						// bundled properties, and then from defaultLibVersion.
						if ( config.getLibVersion().isEmpty() ) {
							String libVersion = defaultProps.getProperty("version", defaultLibVersion);
							pluginLogger.info("setting the lib version from properties file.. version: "+
											libVersion);
							config.setLibVersion(libVersion);
						}
						
						
						cq.setConfig(config);
						return cq;
					} else {
						if ( pluginLogger != null ) {
							pluginLogger.warning("required config parameters NOT provided");
						}
						return null;
					}
				}
			}
		}
		if ( pluginLogger != null ) {
			pluginLogger.warning("required config parameters NOT provided");
		}
		return null;
	}
	
	/**
	 * Tries the thread context class loader first and then this class's loader. A resource that the
	 * context loader does not see gives a null stream, which is treated as a load failure so that
	 * the fallback is reached.
	 */
	static Boolean loadConfigProperties() {
		try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(defaultPropsFileName)) {
			logger.info("Loading Config Properties using Thread Context loader..");
			if (inputStream == null) {
				throw new FileNotFoundException(defaultPropsFileName+" not visible to the Thread Context loader");
			}
			defaultProps.load(inputStream);	
			logger.info("Loaded Config Properties: "+defaultProps.stringPropertyNames());
		} catch (IOException e) {
			logger.warning("Failed to load Config Properties using Thread Context loader!! Error: "+e.getMessage());
			ClassLoader clCurClass = ElvovikConnector.class.getClassLoader();
			URL defResUrl = clCurClass.getResource(defaultPropsFileName);
			try (InputStream classStream = defResUrl.openStream()) {
				logger.info("Loading Config Properties using Class loader..");
				defaultProps.load(classStream);
				logger.info("Loaded Config Properties: "+defaultProps.stringPropertyNames());
			} catch (IOException e1) {
				logger.warning("Failed to load Config Properties using Class loader!! Error: "+e1.getMessage());
				return false;
			}
		}
		return true;
	}
		
	
	private static ConnectorConfig makeConfigFromProps(Properties props) {
		ConnectorConfig config = new ConnectorConfig();
		
		// make a correct config based on default properties
		String gwName= props.getProperty("gatewayName","No-Gateway-Name");
		String authUrl = props.getProperty("authUrl");
        String txnUrl = props.getProperty("transactionEndpointUrl");
        String clientId = props.getProperty("clientId");
        String clientSecret = props.getProperty("clientSecret");
        
               
        if ( ( gwName != null) && !gwName.isEmpty() ) {
        	config.setSrcGwName(gwName);
    	}
        
        
        if ( ( authUrl != null) && !authUrl.isEmpty() ) {
        	config.setAuthTokenUrl(authUrl);
    	}
        
        if ( ( txnUrl != null) && !txnUrl.isEmpty() ) {
        	config.setTransactionEndpointUrl(txnUrl);
    	}

        if ( ( clientId != null) && !clientId.isEmpty() ) {
        	config.setClientId(clientId);
    	}

        if ( ( clientSecret != null) && !clientSecret.isEmpty() ) {
        	config.setClientSecret(clientSecret);
    	}

        String cfgValStr;
        
        // Numeric properties go through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of this method.
        cfgValStr = props.getProperty("uapMaxSize", String.valueOf(defaultUapMaxSize));
        int uapMaxSize = Integer.parseInt(cfgValStr);
        
        cfgValStr = props.getProperty("batchSize", String.valueOf(defaultQueueSize));
        int batchSize = Integer.parseInt(cfgValStr);
        
        cfgValStr = props.getProperty("maxBatches", String.valueOf(defaultMaxQueues));
        int maxBatches = Integer.parseInt(cfgValStr);

        cfgValStr = props.getProperty("disableServerCertValidation", "false");
        boolean disableServerCertValidation = Boolean.parseBoolean(cfgValStr);
        
        String authType = props.getProperty("authType", defaultAuthType);
        String txnEndpointType = props.getProperty("transactionEndpointType", defaultTxnEndpointType);
                
        config.setMaxMessageSize(uapMaxSize);
    	config.setBatchSize(batchSize);
        config.setMaxBatches(maxBatches);
        config.setServerCertValidationDisabled(disableServerCertValidation);
        config.setAuthType(authType);
        config.setTransactionEndpointType(txnEndpointType);
        
        // read version
        String version = props.getProperty("version", defaultLibVersion);
        config.setLibVersion(version);
        
        return config;
	}
	
	static ConnectorConfig loadDefaultPropertiesFile() {
		loadConfigProperties();
		
		return makeConfigFromProps(defaultProps);
	}
	
	public static ConnectorConfig loadConfigPropertiesFile(String filePath) {
		Properties configProps = new Properties();
		
		try (InputStream fileStream = new FileInputStream(filePath)) {
			configProps.load( fileStream );
		} catch (IOException io) {
			logger.warning("cannot load properties from: "+filePath+
							" Error: "+io.getMessage());
			return null;
		}
		return makeConfigFromProps(configProps);
	}
	
	public Boolean setConfig(ConnectorConfig newConfig) {
		
		// check if required config parameters are provided
		String cfgAuthUrl = newConfig.getAuthTokenUrl();
		String cfgTxnUrl = newConfig.getTransactionEndpointUrl();
		String cfgClientId = newConfig.getClientId();
		String cfgClientSecret = newConfig.getClientSecret();
		
		if ( (cfgAuthUrl == null) || cfgAuthUrl.isEmpty() ||
				(cfgTxnUrl == null) || cfgTxnUrl.isEmpty() ||
				(cfgClientId == null) || cfgClientId.isEmpty() ||
				(cfgClientSecret == null) || cfgClientSecret.isEmpty() ) {
			logger.warning("setConfig: required config parameters NOT provided");
			return false;
		}
			
		// ok.. all required params are there
		
		// do we really need to do all this manual comparison?... that's why 
		// using another local variables like cfgAuthUrl to keep the overhead to bare minimum
		if ( !(cfgAuthUrl == uriAuth && cfgTxnUrl == uriTxn && cfgClientId == clientId && 
				cfgClientSecret == clientSecret) ) {
			authToken.setValid(false);
		}		
		
		if ( ! (cfgAuthUrl == uriAuth) ) {
			uriAuth = cfgAuthUrl;
		}
		if ( ! (cfgTxnUrl == uriTxn) ) {
			uriTxn = cfgTxnUrl;
		}
		if ( ! (cfgClientId == clientId) ) {
			clientId = cfgClientId;
		}
		if ( ! (cfgClientSecret == clientSecret) ) {
			clientSecret = cfgClientSecret;
		}
		
		
		uapMaxSize = newConfig.getMaxMessageSize();
		// uapMaxSize must fall in 1..defaultUapMaxSize (10000000). Values outside that range fall
		// back to the maximum.
		if ( (uapMaxSize <= 0) || (uapMaxSize > defaultUapMaxSize) ) {
			logger.warning("Invalid config uapMaxSize="+uapMaxSize+", defaulted to "+
							defaultUapMaxSize);
			uapMaxSize = defaultUapMaxSize;
		}
		
		batchInterval = newConfig.getBatchInterval();
		if ( batchInterval <= 0 ) {
			logger.warning("Invalid config batchInterval="+batchInterval+", defaulted to "+
						defaultBatchInterval);
			batchInterval = defaultBatchInterval;
		}
		
		queueSize = newConfig.getBatchSize();
		if ( queueSize <= 0 ) {
			logger.warning("Invalid queue size="+queueSize+", defaulted to "+
							defaultQueueSize);
			queueSize = defaultQueueSize;
		}
		// The shared static MultiQueue is resized, so every instance sees the new limits.
		mq.setQsize(queueSize);
		
		maxQueues = newConfig.getMaxBatches();
		if ( maxQueues <= 0 ) {
			logger.warning("Invalid max queues="+maxQueues+", defaulted to "+
							defaultMaxQueues);
			maxQueues = defaultMaxQueues;
		}
		mq.setMaxQueues(maxQueues);
		
		// we shouldn't brutally recreate client; Need to check if connection parameters are modified
		boolean cfgDisableServerCertValidation = newConfig.isServerCertValidationDisabled();
		if ( serverCertValidationDisabled != cfgDisableServerCertValidation ) {
			serverCertValidationDisabled = cfgDisableServerCertValidation;
			authToken.setValid(false);
			// recreate the client
			try {
				tokenClient = new CqHttpClient(serverCertValidationDisabled);
			} catch (Exception e) {
				logger.warning("Failed to create token http client"+e.getMessage());
			}
			
			try {
				txnClient = new CqHttpClient(serverCertValidationDisabled);
			} catch (Exception e) {
				logger.warning("Failed to create txn http client"+e.getMessage());
			}
		}
		
		String authType;
		if ( newConfig.isValidAuthType() ) {
			authType = newConfig.getAuthType();
		} else {
			logger.warning("Invalid Authentication type. defaulted to "+defaultAuthType); 
			authType = defaultAuthType;
		}
		
		String txnEndpointType;
		if ( newConfig.isValidTxnEndpointType()) {
			txnEndpointType = newConfig.getTransactionEndpointType();
		} else {
			logger.warning("Invalid Transaction endpoint type. defaulted to "+defaultTxnEndpointType);
			txnEndpointType = defaultTxnEndpointType;
		}
		
		// when auth type is not oauth2, uap auth is disabled
		uapAuthDisabled = !authType.equals("oauth2");
		// when uap is not sent to elvovik backend, send to endpoint is disabled
		uapSendDisabled = !txnEndpointType.equals("uap");
		// log endpoint type means logging all the uap
		logUapTxnEnabled = txnEndpointType.equals("log");
		
		libVersion = newConfig.getLibVersion();

		
		// time to create the new config for the library
		if (this.config == null ) {
			this.config = new ConnectorConfig();
		}
		this.config.setSrcGwName(newConfig.getSrcGwName());
		this.config.setAuthTokenUrl(uriAuth);
		this.config.setTransactionEndpointUrl(uriTxn);
		this.config.setClientId(clientId);
		this.config.setClientSecret(clientSecret);
		this.config.setMaxMessageSize(uapMaxSize);
		this.config.setBatchSize(queueSize);
		this.config.setMaxBatches(maxQueues);
		this.config.setBatchInterval(batchInterval);
		this.config.setServerCertValidationDisabled(serverCertValidationDisabled);
		this.config.setAuthType(authType);
		this.config.setTransactionEndpointType(txnEndpointType);
		this.config.setLibVersion(libVersion);
		
		logger.info("setConfig: applied new config: "+this.config);
		
		return true;
	}
	
	public enum ReturnCode {
	    EXIT_SUCCESS,
	    EXIT_FAILURE,
	}
	
	/**
	 * Order matters. Clients are created first, then the first token is fetched, and only after
	 * that do the timer start and connectorReady become true. A token failure returns false,
	 * leaving the connector not ready, so AddTransaction rejects every transaction.
	 */
	public Boolean initialize(String pluginVersion) {
		ReturnCode tokenRetCode = ReturnCode.EXIT_SUCCESS;
		ElvovikConnector.pluginVersion = pluginVersion;
		
		if ( this.uapSendDisabled ) {
			logger.warning("sending to UAP disabled & hence Auth is also disabled..");
			// since sendUap is disabled, no point in wasting time talking to auth..
			this.uapAuthDisabled = true;
			
		}
		
		if ( !this.uapSendDisabled ) {
			// start all the clients. 
			if ( txnClient == null ) {
				try {
					txnClient = new CqHttpClient(serverCertValidationDisabled);
				} catch (Exception e) {
					logger.warning("Failed to create txn http client; error: "+e.getMessage());
				}
			}
			if ( !this.uapAuthDisabled ) {
				if ( tokenClient == null ) {
					try {
						tokenClient = new CqHttpClient(serverCertValidationDisabled);
					} catch (Exception e) {
						logger.warning("Failed to create token http client; error: "+e.getMessage());
					}
				}
			}
			
		}
		
		if ( !this.uapSendDisabled && !this.uapAuthDisabled ) {
			// get first token
			try {
				tokenRetCode = tokenHandler();		
			} catch (Exception e) {
				logger.warning("initialize: get token failed; error: "+e.getMessage());
				return false;
			}
			if ( tokenRetCode == ReturnCode.EXIT_FAILURE ) {
				logger.warning("initialize: Failed to get authentication token from url: "+uriAuth);
				return false;
			}
			
		}

		// ok.. As we are ready now. let's start the background timer
		
		if (sTimer == null ) {
			sTimer = TimerService.getInstance(logger);
			sTimer.start(this);
		}
		
		// set the logger to MultiQueue
		mq.setLogger(logger);

		// mark yes... we are ready
		connectorReady = true;
		
		return true;
	}
   
	/**
	 * Ready is cleared first so that new transactions are refused. Then every pending queue is
	 * drained and cleared without being sent.
	 */
	public Boolean shutdown() {
		connectorReady = false;
		logger.info("shutting down in progress.. not accepting any new transactions..");
		logger.info("stopping the timer based transaction flush..");
		if ( sTimer != null ) {
			sTimer.stop();
		}
		
		
		// queues might have items... free them up.. 
		int dropCount=0;
		
		for (ArrayList<ApiTransaction> txn_list = mq.getQueue();
			txn_list != null; txn_list = mq.getQueue() ) {
			dropCount = dropCount+txn_list.size();
			txn_list.clear();
		}
		if ( dropCount > 0 ) {
			logger.warning("dropping pending transactions. count: "+dropCount);
		}
		
		return true;
	}
	
	public ConnectorStats getStats() {
		ConnectorStats stats = new ConnectorStats();
		
		synchronized(this) {
			stats.txnRx = txnRx;
			stats.txnTx = txnTx;
			stats.txnTxBatches = txnTxBatches;
			stats.txnAvgTxSize = txnAvgTxSize;
			stats.txnDiscarded = txnDiscarded;
			stats.txnItemsInQueue = mq.getQItemCount();
		}
		
		return stats;
	}
	
	private static MultiQueue<ApiTransaction> mq =
			new MultiQueue<ApiTransaction>(defaultQueueSize, defaultMaxQueues, logger);
	private static TimerService sTimer = null;
	
	// Add transactions received from json to our message queue
	public boolean AddTransaction(ApiTransaction txn) {
		// drop the transaction if we are not ready
		if ( !connectorReady ) {
			logger.warning("AddTransaction: system is NOT in READY state");
			return false;
		}
		
		if ( (txn == null) || !txn.isValid() ) {
			logger.warning("AddTransaction: Invalid txn data");
			return false;
		}
		
		// if we are using uap auth, we can't send transaction to backend if token is not valid
		// we check the same here so that we can avoid further processing of transaction
		if ( (uapSendDisabled == false) && (uapAuthDisabled == false) && !authToken.isValid()) {
			logger.warning("AddTransaction: Don't have valid token. Not accepting the transaction data");
			return false;
		}
		
		
		String metaDataSrcVersion = txn.metadata.source.version;
		if ( (metaDataSrcVersion == null) || metaDataSrcVersion.isEmpty()) {
			// consider pluginVersion as the version and update the metadata.source.version
			metaDataSrcVersion = this.pluginVersion+"-"+this.config.getLibVersion();
			txn.metadata.source.version = metaDataSrcVersion;
			logger.info("AddTransaction: SouceInfo.version not provided.. Added: "+
						metaDataSrcVersion);
		} else {
			// Appends "-<libVersion>" only when the version does not already end with it, so
			// passing the same transaction again does not add the suffix twice.
			if ( !metaDataSrcVersion.endsWith("-"+this.config.getLibVersion())  ) {
				metaDataSrcVersion = metaDataSrcVersion+"-"+this.config.getLibVersion();
				txn.metadata.source.version = metaDataSrcVersion;
				logger.info("AddTransaction: SouceInfo.version doesn't have the library version.. "+
							"version updated to: "+metaDataSrcVersion);
			}
		}
		
		if ( txn.txnLatency == 0 ) {
			long endTxnPopulateNano=System.nanoTime();
			// Converts nanoseconds to microseconds. This assumes txnCreateTime came from
			// System.nanoTime.
			long txnLatency = (endTxnPopulateNano-txn.txnCreateTime)/1000;
			txn.setTxnLatency(txnLatency);
			logger.info("AddTransaction: txn latency not provided.. set to (approx us): "+txnLatency);
		}
		
		
		// let's get a item to add a new transaction
		MQAddRValue rv = mq.add(txn);
		// update statistics info
		synchronized(this) {
    		txnRx++;
    		if ( rv.discarded == true ) {
    			txnDiscarded = txnDiscarded + rv.dropCount;
    		}

    	}
		
		if ( rv.discarded == true ) {
			// ok... there is something discarded.. Let's log it
			logger.warning("All queues full, discarded oldest "+rv.dropCount+" txns");
		}
		
		// ok... if the MQ says we are ready to drain... let's get started
		if ( rv.readyToDrain == true ) {
			queueHandler();
		}
		
		return true;
	}
	
	void sendBatch() {
		logger.finest("Timer fired, sendBatch");
		queueHandler();
	}
	
	
	/**
	 * Takes one queue from the MultiQueue, sends it, and clears it. The logged latencies are in
	 * microseconds and are per transaction.
	 */
	void queueHandler() {
		ArrayList<ApiTransaction> cq_txn_list = mq.getQueue();
		
		if ( (cq_txn_list == null) || (cq_txn_list.size() == 0) ) {
			// no items in the queue
			return;
		}
		
		// we have elements in the queue... start transfering them
		final int countTx = cq_txn_list.size();
		
		long avgTxnPopulateLatency = 0;
		long sum=0;
		
		if (countTx > 0) {
			for ( ApiTransaction txn: cq_txn_list) {
				sum = sum + txn.getTxnLatency();
			}
			
			avgTxnPopulateLatency=sum/countTx;
		}
		
		// ok... let's drain.. noting the start and end time of the batch processing
		long avgQHandlerLatency = 0;
		long startQHandlerNano=System.nanoTime();
		txnBatchProcess(cq_txn_list);
		long endQHandlerNano=System.nanoTime();
		
		int currBatchCount = cq_txn_list.size();
		cq_txn_list.clear();

		// let's calculate the latencies
		if ( (endQHandlerNano > startQHandlerNano) && (currBatchCount > 0) ) {
			avgQHandlerLatency =  (endQHandlerNano-startQHandlerNano)/currBatchCount;
			// lets show latency in microseconds
			avgQHandlerLatency = avgQHandlerLatency/1000;
		}
		
		logger.info("checkRequest: cur-batch-size="+currBatchCount+", avg-txn-latency= "+
				avgTxnPopulateLatency+"us, avg-batch-processing-latency= "+avgQHandlerLatency+"us");
		
		return;
	}
	
	private void txnBatchProcess(List<ApiTransaction> recTxnsList) {
		// recursive processing splits a batch that is too big into halves
		try {
			// An empty list gives end=-1, and subList(0,0) serializes to an empty "data" array.
			// That payload is short, so it is still passed to txnSend with a count of 0.
			txnBatchProcessingRecursive(recTxnsList, 0, (recTxnsList.size()-1));
		} catch (Exception e ) {
			logger.warning("txnBatchProcess: exception "+e.getMessage());
		}
		
	}	
	
	/**
	 * Sends items start..end inclusive as one payload when it fits in uapMaxSize, else splits the
	 * range at mid and recurses on each half. With 100 items and the full range over the limit, it
	 * tries 0..49 and 50..99, then quarters, and so on. A single item still over the limit is
	 * dropped with a warning, which also ends the recursion.
	 */
	private void txnBatchProcessingRecursive(List<ApiTransaction> recTxnsList, 
											int start, int end) throws Exception{
		String payload = serializeBatch(recTxnsList, start, end);
	
		logger.finer("txnBatchProcessingRecursive: Handling payload of length: "+
						payload.length());
		if ( (start == end) && (payload.length() > uapMaxSize) ) {
			logger.warning("Too big payload in single txn, not sending UAP, len:"+
							payload.length());
				
			return;
		}
		
		if (payload.length() <= uapMaxSize) {
			if ( payload.length() > 0 ) {
				txnSend(payload, end - start + 1);
			}
		} else {
			// The oversized string is released before recursing, so only the smaller payloads are
			// held during the deeper calls.
			payload = null;
			// The left half gets the extra item on odd counts: start=0, end=4 gives mid=2, so 0..2
			// and 3..4.
			int mid = ((end-start)/2)+start;
			txnBatchProcessingRecursive(recTxnsList, start, mid);
			txnBatchProcessingRecursive(recTxnsList, mid+1, end);
		}
	}
	
	
	/**
	 * Logs the payload when log mode is on and returns before any network call if sending is
	 * disabled. Stats are updated before the POST, so a failed POST is still counted as sent.
	 */
	private void txnSend(String payload, int countTx) throws Exception {
		// let's write onto the log writer
		if (logUapTxnEnabled == true ) {
			logger.info("txnSend: writing to the log output.. count: "+countTx+ " length: "+
						payload.length()+
						" payload: "+payload);
		}
		
		if ( uapSendDisabled == true ) {
			return;
		}
		
		ReturnCode authTokenStatus = ReturnCode.EXIT_SUCCESS;
		
		if ( uapAuthDisabled == false ) {
			authTokenStatus = tokenHandler();
		}
		
		if ( authTokenStatus == ReturnCode.EXIT_FAILURE ) {
				logger.warning("txnSend: Failed to get token");
			return;
		}
		
		
		// let's calculate the payload size & we can show the avg transaction size
        long payloadSize = payload.length() ;

        
        	// update txn statistics
	        synchronized(this) {
	        	
	    		// Running mean over all sent transactions, weighted by count, but a whole batch
	    		// payload is added as one term. For example, avg 500 over 10 sent, plus a
	    		// 4000-byte batch of 4, gives (5000+4000)/14 = 642. Integer division truncates.
	    		txnAvgTxSize = (txnAvgTxSize*txnTx+payloadSize)/(txnTx+countTx);
	    		txnTx = txnTx+countTx;
	    		txnTxBatches++;		
	    	}
        
        
        // let's mark as it is JSON
        URL url=URI.create(uriTxn).toURL();
        
        RequestBody reqBody = RequestBody.create(
        							 MediaType.parse("application/json"),payload.getBytes());

        Request request = new Request.Builder().url(url).post(reqBody)
                .header("Content-type", "application/json")
                .header("Authorization", "Bearer "+authToken.getAccessToken())
                .build();
        
        
		try (Response response = txnClient.httpClient.newCall(request).execute()) {
			 // Any status other than 200 is only logged. The batch is not retried.
			 if (response.code() != 200) {
				 logger.warning("txnSend : response code="+response.code() +
						 " countTx:"+countTx);
	         } else {
	            String responseBody = response.body().string();
	              logger.finest("txnSend response : code="+ response.code() + " body="+ responseBody);
	         }
		} catch (Exception e) {
			logger.warning("txnSend: Error while sending request. "+e.getMessage());
		}
       
		// statistics at the batch level
		if ( countTx > 0 ) {
			int avgTxnPayload = payload.length()/countTx;
			logger.info("txnSend Stats, avgTxnSize (this batch): "+avgTxnPayload+
						" avgTxnSize (so far):"+txnAvgTxSize+
						" Rx:"+txnRx+" Tx:"+txnTx);
		}
    
        return;
	}
	
	// let's make a batch with data, size . 
	// if your transactions need to be tracked in a seperate way. Attach some TAG if uap sending
	// and use your own in the place of uap sending
	String serializeBatch(List<ApiTransaction> recTxnsList, 
							int start, int end ) throws Exception {
		Map < Object, Object > apiTxnPayload = new HashMap <>();
		
		// can pass empty list.. gson will handle that.. no need for special handling
		
		// adjust as per the needs of your EDGE. 
		// but "data" key <actual transactions list> format can be used for faster backend handling
		
		apiTxnPayload.put("data", recTxnsList.subList(start, end+1));
		
		// HTML escaping is turned off so that characters such as < > & are written as they are
		// rather than as unicode escapes.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		
			return gson.toJson(apiTxnPayload);
		
	}
	
	
	// deserializes a batch built by serializeBatch back into the transactions list
	List<ApiTransaction> deSerializeBatch(String txnsStr) throws Exception {
		
		Type deserializeType = new TypeToken<Map<String, List<ApiTransaction>>>(){}.getType();
		
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		Map<String, List<ApiTransaction>> data = gson
		  						.fromJson(txnsStr, deserializeType);
		return data.get("data");
	}
	
	private ReturnCode tokenHandler() throws Exception {
		// token is refreshed after 85% of its lifetime
		int expr = 0 ;
		if ( authToken.getExpiresIn() != null ) {
			expr = authToken.getExpiresIn();
		}		
		// A token is treated as expired after 85% of expires_in has passed since capture. For
		// example, with expires_in=300 and capture at t=1000, a refresh starts at t>=1255. Before
		// any token exists, expr is 0, so the token counts as expired at once.
		long expireTimeInSeconds = tokenCapturedTimeInSec+(long)(expr*0.85);
		
		// is token already expired on gateway
		currGatewayTimeInSec = Instant.now().getEpochSecond();
		if ( currGatewayTimeInSec >= expireTimeInSeconds ) {
			authToken.setValid(false);
			logger.info("Token expired. Initiating token fetch");
		}
		
		// are we good to go
		if ( authToken.isValid() == false ) {
			// go and get fresh token
			return getToken();
		}
		
		return ReturnCode.EXIT_SUCCESS;
	}
	
	/**
	 * Returns at once if a valid token is held. Otherwise it posts client credentials as a form to
	 * uriAuth, and on a 200 response with every expected JSON field present, it stores the token
	 * and marks it valid. A missing field makes get() return null, which throws and yields
	 * EXIT_FAILURE.
	 */
	private ReturnCode getToken() throws Exception {
		
		if ( authToken.isValid() ) {
			return ReturnCode.EXIT_SUCCESS;
		}
		
		Map < Object, Object > data = new HashMap <>();
		data.put("client_id", clientId);
		data.put("client_secret", clientSecret);
		data.put("scope", "profile");
		data.put("grant_type", "client_credentials"); 
		
		
		URL url = URI.create(uriAuth).toURL();
		
			RequestBody reqBody = RequestBody.create(
										MediaType.parse("application/x-www-form-urlencoded"),
										buildPostDataFromMap(data));
			
			Request request = new Request.Builder().url(url).post(reqBody)
                .header("Content-type", "application/x-www-form-urlencoded")
                .build();
            try (Response response = tokenClient.httpClient.newCall(request).execute()) {
                if (response.code() != 200) {
                	logger.warning("getToken: Failed to get token, response code="+response.code()+" token URI: "+uriAuth);
                   return ReturnCode.EXIT_FAILURE;
                }
                String responseBody = response.body().string();
                logger.finest("getToken response : code="+ response.code() + " body length="+ responseBody.length());
                try {
	                JsonObject jo = new Gson().fromJson(responseBody, JsonObject.class);
	                authToken.setAccessToken(jo.get("access_token").getAsString());      
	                authToken.setExpiresIn(jo.get("expires_in").getAsInt());
	                authToken.setRefreshExpiresIn(jo.get("refresh_expires_in").getAsInt());
	                authToken.setRefreshToken(jo.get("refresh_token").getAsString());
	                authToken.setTokenType(jo.get("token_type").getAsString());
	                authToken.setNotBeforePolicy(jo.get("not-before-policy").getAsInt());
	                authToken.setSessionState(jo.get("session_state").getAsString());
	                authToken.setScope(jo.get("scope").getAsString());
	                
	         		
	                // update that we have got the valid token
	                authToken.setValid(true);
	                
	                logger.fine("Token retrieved successfully. Expires in "+jo.get("expires_in").getAsString()+" seconds");
	                // mark the token capture time, used with expiresIn to detect expiry
	                tokenCapturedTimeInSec = Instant.now().getEpochSecond();
                } catch ( Exception e ) {
                	// The body was already consumed by string() above, so reading it again here
                	// can throw. That exception is caught by the outer handler.
                	logger.warning("getToken: response code="+ response.code() + " body="+ response.body().string());
                	logger.warning("getToken: error="+e.getMessage());
                	return ReturnCode.EXIT_FAILURE;
                }
                
                return ReturnCode.EXIT_SUCCESS;
             }
            catch (Exception e) {
        		logger.warning("getToken: Error while sending request. "+e.getMessage());
        	}
       
            return ReturnCode.EXIT_FAILURE;
	}
	
	/**
	 * Builds an x-www-form-urlencoded body from key=value pairs joined by '&', with UTF-8 percent
	 * encoding. The pair order follows HashMap iteration. A pair that fails to encode is skipped,
	 * but its '&' separator has already been added.
	 */
	private static String buildPostDataFromMap(Map<Object, Object> data) {

        StringBuilder builder = new StringBuilder();
        for(Map.Entry<Object, Object> entry : data.entrySet()) {
            if(builder.length() > 0) {
                builder.append("&");
            }
            try {
			builder.append(URLEncoder.encode(entry.getKey().toString(), StandardCharsets.UTF_8.name()));
            builder.append("=");
            builder.append(URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8.name()));
            } catch ( Exception e ) {
            	String k = entry.getKey().toString();
            	logger.warning("buildPostDataFromMap: fail to encode for key: "+k+" error: "+e.getMessage());
            }
        }
        
        return builder.toString();
    }
}
