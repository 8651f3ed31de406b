/*
 * Receives message-service requests over HTTP POST, decodes each body into an HTTPRequest, runs
 * the named operation (read, send, acknowledge, subscribe, unsubscribe or ping) against a queue,
 * and writes back an HTTPResponse carrying a response code and optional data. Each operation opens
 * its own connection, takes a session, does its one step, then commits on success or rolls back,
 * and closes the connection even when that fails. Sends may be spread across numbered copies of a
 * queue and redirected to a proxied real queue. This uses per-queue settings built from the
 * process connections definition and held in a static map, which is rebuilt whenever its cache
 * flag is absent. Timing for each handled request is added to a shared Stats object exposed as an
 * MBean.
 */
package com.lorvemex.messageService.HTTP;

import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.el.ApplicationProcessELEvaluator;
import com.lorvemex.core.jmx.IJMXMBeanServer;
import com.lorvemex.core.jmx.JMXContext;
import com.lorvemex.core.jmx.factories.JMXMBeanServerFactory;
import com.lorvemex.core.localisation.MessageResources;
import com.lorvemex.core.objectCache.CacheManager;
import com.lorvemex.core.processConnections.ConnectionProviderDefKey;
import com.lorvemex.core.processConnections.IConnectionProviderDef;
import com.lorvemex.core.processConnections.IProcessConnectionDef;
import com.lorvemex.core.processConnections.IProcessConnectionsDef;
import com.lorvemex.core.processConnections.IProcessConnectionsDefServer;
import com.lorvemex.core.processConnections.IQueueConnectionProviderDef;
import com.lorvemex.core.processConnections.IQueueDef;
import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.processConnections.ProcessConnectionsDefKey;
import com.lorvemex.core.processConnections.ProcessConnectionsDefServer;
import com.lorvemex.core.processConnections.QueueDefKey;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.servers.LockType;
import com.lorvemex.core.services.ControlService;
import com.lorvemex.core.services.ServiceException;
import com.lorvemex.core.services.servlet.ManagedServlet;
import com.lorvemex.core.services.servlet.ManagedServletControlService;
import com.lorvemex.core.stats.IStats;
import com.lorvemex.core.stats.Stats;
import com.lorvemex.core.stats.StatsMBean;
import com.lorvemex.core.utilities.ByteUtils;
import com.lorvemex.core.utilities.ClassFactory;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.MessageDeserializer;
import com.lorvemex.messageService.message.MessageSerializer;
import com.lorvemex.objectCache.CacheMode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet which offers message services over HTTP 
 *
 */
public class HTTPMessageServiceServlet extends ManagedServlet {

	/** serial Version UID */
	private static final long serialVersionUID = 1L;

	/** The control service associated with this servlet */
	private static ControlService service = null;
	
	/** The message service connection factory */
	private IQueueConnectionFactory serviceConnectionFactory = new DatabaseMessageServiceConnectionFactory();

    /**
     * Should threaded message queues be supported
     */
	private final static boolean THREADED_QUEUE_SUPPORT_ENABLED = PropertyRegistry.getCoreConfigs().getBooleanProperty("MessageSystem.ThreadedQueueSupportEnabled",true);


	/**
	 * Metadata variables named with this prefix, a colon and an expression mark a queue as
	 * threaded; the part after the colon is evaluated to an Integer giving the number of numbered
	 * copies, e.g. a variable ending in ":4" yields 4.
	 */
	private final static String THREADED_QUEUE_VARIABLE_NAME = "lorvemex.coreUI.MessageSystemThreadedQueue";
	/**
	 * A metadata variable with exactly this name marks a queue as a proxy whose writes go to the
	 * queue it connects to.
	 */
	private final static String PROXY_QUEUE_VARIABLE_NAME = "lorvemex.coreUI.MessageSystemProxyQueue";
	/**
	 * Serves as both the cache name and the key of its single entry, a Boolean flag whose presence
	 * tells getQueueConfiguration that the static map is still current.
	 */
	private final static String QUEUE_CONFIGURATION_CACHE_ID = HTTPMessageServiceServlet.class.getSimpleName()+".QueueConfigurationCache";
	static{
		// The timeout given here bounds how long the loaded queue configuration is reused before
		// the next lookup reloads it.
		CacheManager.prepareCache(QUEUE_CONFIGURATION_CACHE_ID, CacheManager.CacheTimeout.LONG.getTimeoutMillis(), 100, CacheMode.UNSAFE);
	}
	/**
	 * Maps each resolved queue name to its QueueConfig; null until the first lookup, then replaced
	 * as a whole on each reload rather than edited.
	 */
	private static Map<String,QueueConfig> queueConfiguration = null;

	/**
	 * Consulted only when the authentication type property equals HTTP_BASIC.
	 */
	private static final HTTPMessageAuthenticator AUTHENTICATOR = new HTTPMessageAuthenticator();
	
	/** Our log stream */
	private static final Logger log = Logger.getLogger(HTTPMessageServiceServlet.class);

	/** Stats of this service */
	private static IStats stats = new Stats();

	static {
		// Failures anywhere in registration are only logged, so the class still loads and stats
		// keep counting without JMX.
		try {
			stats.setApplicationId("MessageServiceServlet");
			stats.setStartDate(DateUtils.getNow());
			stats.setStartTime(System.currentTimeMillis());
			StatsMBean bean = new StatsMBean(stats);
			
			IJMXMBeanServer mBeanServer = JMXMBeanServerFactory.getInstance().getMBeanServer(JMXContext.getInstance().getDomainName());
			final String mbeanName = "Performance->ApplicationStatistics->MessageServiceServlet";
			
			// A bean already registered under this name is removed first so the new one replaces
			// it rather than clashing with it.
			if(mBeanServer.isRegistered(mbeanName)) {
				mBeanServer.unregisterMBean(mbeanName);
			}
			mBeanServer.registerMBean(bean,mbeanName);
		} catch (Exception e) {
			log.log(1000, "Failed to register mbean for MessageServiceServlet", e);
		}
	}

	/**
	 * See {@link HttpServlet#doPost(HttpServletRequest, HttpServletResponse)}
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, java.io.IOException {
		// Start time for the duration passed to updateStats, which is recorded whether the
		// operation succeeded or failed.
		long start = System.currentTimeMillis();
		ServletInputStream inputStream = req.getInputStream();
		
		HTTPRequest request = null;
		
		// Threading of SEND targets stays on unless the request carries
		// disableThreadedQueues=true; any other value, e.g. "yes", parses as false and leaves it
		// on.
		boolean allowThreadedQueues = true;
		String disableThreadedQueuesParam = req.getParameter("disableThreadedQueues");
		if(disableThreadedQueuesParam!=null){
			allowThreadedQueues = !Boolean.parseBoolean(disableThreadedQueuesParam);
		}
		
		try {
			// Reading consumes and closes the request body; if this throws, request stays null and
			// the catch sends a FAIL response without its debug log.
			request = readInputStream(inputStream);
			HTTPResponse response = new HTTPResponse();
			response.setClientId(request.getClientId());
			
			if(log.isDebugEnabled()) {
				log.log(300, "Received Request from " 
						+ request.getClientId() + "(" + req.getRemoteHost() + ") for " 
						+ request.getOperation().name() + " on queue " + request.getQueueName());
			}
			
			// Authentication is checked only when the configured type is exactly HTTP_BASIC; any
			// other value, or none, lets every request through unchecked.
			if("HTTP_BASIC".equals(PropertyRegistry.getCoreConfigs().getProperty(DEFAULT_MS_AUTHENTICATION_TYPE))){
				
				boolean authenticated = AUTHENTICATOR.authenticate(req);
				
				// A rejected request gets both an HTTP 401 status and a FAIL response body, and
				// returns before stats are updated.
				if(!authenticated){
					response.setResponseCode(ResponseCode.FAIL);
					response.setData("Unauthorised Access".getBytes());
					resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					sendResponse(resp.getOutputStream(), response);
					return;
				}
			}
			
			switch(request.getOperation()){
				case READ:
					
					// READ answers DATA with the serialized message, or NO_DATA when the reader
					// returns null.
					IMessage message = readMessage(request.getClientId(), request.getQueueName());
					if(message!=null) {
						response.setData(new MessageSerializer().getBytes(message));
						response.setResponseCode(ResponseCode.DATA);
					} else {
						response.setResponseCode(ResponseCode.NO_DATA);
					}
					break;
				case SEND:

					// With threading on, SEND picks the next numbered copy, e.g. "orders"
					// configured with 3 copies becomes "orders_1" to "orders_3" in rotation; a
					// queue without threaded config keeps its own name. writeMessage then looks up
					// configuration under the suffixed name.
					String queueName = (THREADED_QUEUE_SUPPORT_ENABLED && allowThreadedQueues) ? getNextThreadedQueue(request.getQueueName()) : request.getQueueName();

					writeMessage(request.getClientId(), queueName, new MessageDeserializer().parseBytes(request.getData()));
					response.setResponseCode(ResponseCode.SUCCESS);
					break;
				case ACK:

					// The request data is converted to the long id of the message to acknowledge;
					// this is the counterpart to the CLIENT_ACKNOWLEDGE session that readMessage
					// reads with.
					processAck(request.getClientId(),request.getQueueName(),ByteUtils.byteArrayToLong(request.getData()));
					response.setResponseCode(ResponseCode.SUCCESS);
					break;
				case SUBSCRIBE:

					subscribeToQueue(request.getClientId(),request.getQueueName());
					response.setResponseCode(ResponseCode.SUCCESS);
					break;
				case UNSUBSCRIBE:

					unsubscribeToQueue(request.getClientId(),request.getQueueName());
					response.setResponseCode(ResponseCode.SUCCESS);
					break;
				case PING:
					response.setResponseCode(ResponseCode.SUCCESS);
					break;
				// Operations not listed leave no response code set, and the response is still
				// sent.
				default:
					break;
			}
			
			sendResponse(resp.getOutputStream(), response);

			if(log.isDebugEnabled()) {
				log.log(300, "Sent " + response.getResponseCode().name() 
						+ " response " + request.getClientId() + "(" + req.getRemoteHost() + ")  for " 
						+ request.getOperation().name() + " on queue " + request.getQueueName());
			}
			
		} catch (Throwable e) {
			// Any Throwable, including authentication or serialization errors, becomes a FAIL
			// response carrying the exception message.
			log.log(1000, "Failed to handle request.", e);
			sendFailResponse(resp.getOutputStream(), e);
			
			if(log.isDebugEnabled() && request != null) {
				log.log(300, "Sent Fail response " 
						+ request.getClientId() + "(" + req.getRemoteHost() + ") for " 
						+ request.getOperation().name() + " on queue " + request.getQueueName());
			}
		}

		long duration = System.currentTimeMillis() - start;
		// When request is null because the body could not be read, building the subscriber id
		// throws inside updateStats and is only logged there.
		updateStats(request, duration);
	}

	/**
	 * Returns the config for a resolved queue name, or null when the name is null or has no
	 * threaded or proxy setup. The map is reloaded when it was never loaded or the cache flag is
	 * absent, as after the cache entry times out; the flag is then put back so later calls reuse
	 * the map.
	 */
	private QueueConfig getQueueConfiguration(String queueName){
		if(queueName == null){
			return null;
		}

		Boolean queuesCached =(Boolean) CacheManager.getCacheEntity(QUEUE_CONFIGURATION_CACHE_ID, QUEUE_CONFIGURATION_CACHE_ID);
		if(queueConfiguration == null || !Boolean.TRUE.equals(queuesCached)) {
			queueConfiguration = loadQueueConfiguration();
			CacheManager.putCacheEntity(QUEUE_CONFIGURATION_CACHE_ID, QUEUE_CONFIGURATION_CACHE_ID, Boolean.TRUE);
		}

		return queueConfiguration.get(queueName);
	}

	/**
	 * Returns the name unchanged when the queue has no config or a count of zero; otherwise
	 * appends a suffix from 1 to the count. E.g. count 3 with a random start of 2: floorMod gives
	 * 2 so suffix 3, then 0 so suffix 1, then 1 so suffix 2.
	 */
	private String getNextThreadedQueue(String queueName) {
		QueueConfig config = getQueueConfiguration(queueName);
		if(config == null || config.getMaxQueueNumber() == 0) {
			return queueName;
		}

		int threadedQueueNumber = config.getNextQueueNumber() + 1;
		return queueName + "_" + threadedQueueNumber;
	}
	
	/**
	 * Builds a fresh map from the process connections definition named in the property registry,
	 * keyed by each queue's name after expression evaluation; only queues with a threaded or proxy
	 * variable get an entry. A failure on one queue is logged and skips just that queue; a
	 * DatabaseException is logged and whatever was collected is returned, which is empty if the
	 * definition itself failed to load.
	 */
	private Map<String,QueueConfig> loadQueueConfiguration() {
		Map<String,QueueConfig> localThreadedQueues = new HashMap<String, HTTPMessageServiceServlet.QueueConfig>();

		try {
			String processConnectionId = PropertyRegistry.getProcessConnectionsDefinitionId();
			IProcessConnectionsDefServer server = new ProcessConnectionsDefServer();
			IProcessConnectionsDef processConnectionsDef = server.load(new ProcessConnectionsDefKey(processConnectionId), LockType.READ_LOCK);
			
			ApplicationProcessELEvaluator evaluator = new ApplicationProcessELEvaluator();
			
			for (IQueueDef queue : processConnectionsDef.getQueues().values()) {
				
				// Queues without metadata variables can carry neither marker and are skipped.
				if(queue.getMetaData()==null || queue.getMetaData().getVariables()==null){
					continue;
				}

				try {
					boolean hasConfig = false;
					int threadedQueueCount = 0;
					boolean isProxyQueue = false;
					for (IApplicationProcessDataType variable : queue.getMetaData().getVariables()) {
						// A later matching variable overwrites the count, so the last threaded
						// variable on a queue wins.
						if(variable.getName().startsWith(THREADED_QUEUE_VARIABLE_NAME + ":")) {
							String threadedQueueCountStr = variable.getName().substring(THREADED_QUEUE_VARIABLE_NAME.length()+1);
							threadedQueueCount = (Integer)evaluator.evaluateVariableOrExpression(threadedQueueCountStr, Integer.class.getName());
							hasConfig= true;
						}
						
						if(variable.getName().equals(PROXY_QUEUE_VARIABLE_NAME)) {
							isProxyQueue = true;
							hasConfig = true;
						}
					}


					if(hasConfig) {
						String resolvedQueueName = queue.getQueueName();
						// The stored queue name may be an expression; its evaluated form is the
						// key that lookups by request queue name match against.
						resolvedQueueName = (String)evaluator.evaluateVariableOrExpression(resolvedQueueName, String.class.getName());
						QueueConfig config = new QueueConfig();
						// A proxy-only queue is stored with count 0, so getNextThreadedQueue
						// leaves its name alone while writeMessage still redirects it.
						config.setMaxQueueNumber(threadedQueueCount);
						
						if(isProxyQueue){
							IProcessConnectionDef foundConnection = null;
							// Its a proxy queue so find the connection to the real queue
							for (IProcessConnectionDef connection : processConnectionsDef.getProcessConnections().values()) {
								// The first connection from this queue to another queue is taken
								// as the route to the real queue; any later ones are ignored.
								if(	connection.getFromType() == IProcessConnectionDef.IdType.QUEUE && connection.getFromId().equals(queue.getQueueId()) &&
									connection.getToType() == IProcessConnectionDef.IdType.QUEUE) {
									foundConnection = connection;
									break;	
								}
							}
							
							if(foundConnection==null){
								log.log(1000,"Message System queue is configured to use a proxy queue but could not find a connection to the real queue for proxy queue: " + queue.getQueueId());
							} else {
								IQueueDef realQueue = processConnectionsDef.getQueues().get(new QueueDefKey(foundConnection.getToId()));
								if(realQueue==null){
									log.log(1000,"Message System queue is configured to use a proxy queue but could not find the real queue: " + foundConnection.getToId() + " for proxy queue: " + queue.getQueueId());
								} else {
									// The override name is set as soon as the real queue is found,
									// even when the provider check below fails, in which case
									// writes go to the real queue through the default database
									// factory.
									config.setOverrideQueueName(realQueue.getQueueName());
									IConnectionProviderDef connectionProvider = processConnectionsDef.getConnectionProviders().get(new ConnectionProviderDefKey(foundConnection.getProviderId()));
									if(connectionProvider instanceof IQueueConnectionProviderDef){
										config.setQueueConnectionProvider((IQueueConnectionProviderDef)connectionProvider);
									} else if (connectionProvider==null){
										log.log(1000,"Message System queue is configured to use a connection provider, but it is not found in the diagram: " + foundConnection.getProviderId() + " for queue: " + queue.getQueueId());
									} else {
										log.log(1000,"Message System queue is configured to use a connection provider, but it is not a queue connection provider: " + foundConnection.getProviderId() + " it was: " + connectionProvider.getClass().getName() +" for queue: " + queue.getQueueId());
									}
								}
							}
						}
						
						// A later queue resolving to the same name replaces the earlier entry.
						localThreadedQueues.put(resolvedQueueName, config);
					}
				} catch(Exception e) {
					log.log(1000,"Exception while preparing threaded queue config for queue: " + queue.getQueueId(),e);
				}
			}
		} catch(DatabaseException e) {
			log.log(1000,"Failed to resolve threaded queue names",e);
		}
		
		return localThreadedQueues;
	}

	/**
	 * Counts and times are kept per queue-and-client pair, e.g. queue "orders" and client "c1"
	 * give subscriber id "orders_c1", as well as in the totals.
	 */
	private void updateStats(HTTPRequest request, long duration) {
		try {
			String subscriberId = request.getQueueName() + "_" + request.getClientId();
			stats.incrementCount(subscriberId);
			stats.incrementTime(subscriberId, duration);
			stats.incrementTotalCount();
			stats.incrementTotalTime(duration);
		} catch (Exception e) {
			log.log(1000, "Failed to update stats.", e);
		}
	}

	/**
	 * Acknowledges one message id on the queue in an auto-acknowledge session; a QueueException
	 * from the reader is wrapped in MessagingException after the session is rolled back.
	 */
	private void processAck(String clientId, String queueName, long messageId) throws QueueException {
		IMessageServiceConnection connection = createConnection(clientId, queueName);

		IMessageServiceSession session = getSession(connection, AcknowledgementMethod.AUTO_ACKNOWLEDGE);

		boolean success = false;
		
		try {
			IMessageReader<IMessage> reader = (IMessageReader) session.getQueueReader(queueName);
			reader.acknowledge(messageId);
			success = true;
		} catch (QueueException e) {
			throw new MessagingException(e);
		} finally {
			// The connection is closed even when the commit or rollback fails.
			try {
				if(success) {
					session.commit();
				} else {
					session.rollback();
				}
			} finally {
				connection.close();
			}
		}
	}

	/**
	 * Subscribe and unsubscribe let session exceptions propagate unwrapped, unlike read, write and
	 * ack, which wrap QueueException in MessagingException.
	 */
	private void unsubscribeToQueue(String clientId, String queueName) throws QueueException {
		IMessageServiceConnection connection = createConnection(clientId, queueName);

		boolean success = false;
		IMessageServiceSession session = getSession(connection, AcknowledgementMethod.AUTO_ACKNOWLEDGE);
		
		try {
			session.unsubscribeToQueue(queueName);
			success = true;
		} finally {
			// The connection is closed even when the commit or rollback fails.
			try {
				if(success) {
					session.commit();
				} else {
					session.rollback();
				}
			} finally {
				connection.close();
			}
		}
	}

	/**
	 * No configuration lookup is made here, so the subscription goes through the default database
	 * factory under the name as sent.
	 */
	private void subscribeToQueue(String clientId, String queueName) throws QueueException {
		IMessageServiceConnection connection = createConnection(clientId, queueName);

		boolean success = false;
		
		IMessageServiceSession session = getSession(connection, AcknowledgementMethod.AUTO_ACKNOWLEDGE);
		
		try {
			session.subscribeToQueue(queueName);
			success = true;
		} finally {
			// The connection is closed even when the commit or rollback fails.
			try {
				if(success) {
					session.commit();
				} else {
					session.rollback();
				}
			} finally {
				connection.close();
			}
		}
	}

	/**
	 * The only operation that opens its connection with configuration lookup, so a proxy queue's
	 * provider supplies the factory and endpoint. The override name then replaces the queue name
	 * for the writer, e.g. a proxy "in" routed to "store" writes to "store".
	 */
	private void writeMessage(String clientId, String queueName, IMessage message) throws QueueException {
		IMessageServiceConnection connection = createConnection(clientId, queueName, true);
		
		IMessageServiceSession session = getSession(connection, AcknowledgementMethod.AUTO_ACKNOWLEDGE);
		
		boolean success = false;
		
		QueueConfig config = getQueueConfiguration(queueName);
		if(config!=null && config.getOverrideQueueName()!=null){
			queueName = config.getOverrideQueueName();
		}
		
		try {
			IMessageWriter<IMessage> writer = (IMessageWriter) session.getQueueWriter(queueName);
			// The writer receives the session-converted form, not the message decoded from the
			// request.
			IMessage convertedMessage = session.convertMessage(message);
			writer.write(convertedMessage);
			success = true;
		} catch (QueueException e) {
			throw new MessagingException(e);
		} finally {
			// The connection is closed even when the commit or rollback fails.
			try {
				if(success) {
					session.commit();
				} else {
					session.rollback();
				}
			} finally {
				connection.close();
			}
		}
	}

	/**
	 * Reads at most one message under CLIENT_ACKNOWLEDGE, leaving acknowledgement to a later ACK
	 * request. The commit in finally runs after the return value is taken, so a failing commit
	 * replaces the return with its exception.
	 */
	private IMessage readMessage(String clientId, String queueName) throws QueueException {
		IMessageServiceConnection connection = createConnection(clientId, queueName);
		
		IMessageServiceSession session = getSession(connection, AcknowledgementMethod.CLIENT_ACKNOWLEDGE);
		
		boolean success = false;
		
		try {
			IMessageReader<IMessage> reader = (IMessageReader) session.getQueueReader(queueName);
			IMessage message = reader.read();
			success = true;
			
			return message;
		} catch(QueueException e) {
			throw new MessagingException(e);
		} finally {
			// A failed read is rolled back, and the connection is closed even when that fails.
			try {
				if(success) {
					session.commit();
				} else {
					session.rollback();
				}
			} finally {
				connection.close();
			}
		}
		
	}

	/**
	 * Callers obtain the session before their try/finally, so this is the only place that closes
	 * the connection when getSession throws; without it the connection would stay open.
	 */
	private IMessageServiceSession getSession(IMessageServiceConnection connection, AcknowledgementMethod acknowledgementMethod) throws QueueException {
		try {
			return connection.getSession(acknowledgementMethod);
		} catch (QueueException | RuntimeException e) {
			// The connection is closed when no session can be had from it.
			connection.close();
			throw e;
		}
	}

	/**
	 * Closes the servlet output after writing, so only one response can be written per request.
	 */
	private void sendResponse(ServletOutputStream out, HTTPResponse response) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		response.writeBytes(dos);
		out.flush();
		out.close();
	}

	/**
	 * The exception message, if any, becomes the response data as platform-default bytes; a null
	 * message leaves the data null.
	 */
	private void sendFailResponse(ServletOutputStream out, Throwable e) throws IOException {
		HTTPResponse response = new HTTPResponse();
		response.setData(e.getMessage() != null ? e.getMessage().getBytes() : null);
		response.setResponseCode(ResponseCode.FAIL);
		sendResponse(out, response);
	}

	/**
	 * The input is closed whether or not parsing succeeds.
	 */
	private HTTPRequest readInputStream(InputStream in) throws IOException, MessagingException {
		try {
			HTTPRequest request = new HTTPRequest();
			DataInputStream dis = new DataInputStream(in);
			
			request.readBytes(dis);
			
			return request;
		} finally {
			in.close();
		}
	}

	private IMessageServiceConnection createConnection(String clientId, String queueName) throws QueueException {
		return createConnection(clientId, queueName, false);
	}
	
	/**
	 * With lookup, a config whose connection provider names a factory class gets a new factory of
	 * that class; when instantiation fails, or there is no class name or no config, the shared
	 * database factory is used. An endpoint reference of the wrong type is logged and replaced by
	 * null.
	 */
	private IMessageServiceConnection createConnection(String clientId, String queueName, boolean allowConfigurationLookup) throws QueueException {
		
		QueueConfig config = null;

		if(queueName != null && allowConfigurationLookup) {
			config = getQueueConfiguration(queueName);
		}

		IQueueConnectionFactory factory = null;
		IQueueProviderEndpointReference endpointRef = null;
		
		if(config!=null && config.getQueueConnectionProvider()!=null){
			
			if(config.getQueueConnectionProvider().getConnectionFactoryClassName()!=null){
				try {
					factory =  (IQueueConnectionFactory)ClassFactory.createInstance(config.getQueueConnectionProvider().getConnectionFactoryClassName());
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					log.log(1000, "Exception while creating queue connection factory, will fallback to using the database!", e);
				}
			}
			
			try{
				endpointRef = (IQueueProviderEndpointReference)config.getQueueConnectionProvider().getEndpointReference();
			} catch (ClassCastException e){
				log.log(1000, "Exception while attempting to use an endpoint reference, the endpoint reference will be ignored!", e);
			}
		}
		
		if(factory==null){
			factory= serviceConnectionFactory;
		}
		
		// The connection is cast to IMessageServiceConnection, so any configured factory class
		// must produce that type.
		return (IMessageServiceConnection)factory.createConnection(clientId, endpointRef);
	}

	/**
	 * Returns the type of service
	 */
	protected String getServiceType() {
		return "HttpMessageServiceListener"; //$NON-NLS-1$
	}

	/**
	 * Returns the name of the servlet
	 */
	protected String getServiceName() {
		return MessageResources.getLocalizedMessage("MessageService/MessageServiceMessages", "HTTP_MESSAGE_SERVICE_LISTENER_NAME");  //$NON-NLS-1$
	}

	/**
	 * Initialises the ControlService
	 */
	protected ControlService initialiseControlService(String serviceType) throws ServiceException {
		// The control service is static, so every instance of this servlet returns the same one
		// once it is created.
		if(service == null) {
			service = new ManagedServletControlService(serviceType);
		}
		return service;
	}

	/**
	 * Returns the generated control service
	 */
	protected ControlService getControlService() throws ServiceException {
		// Null until initialiseControlService has run.
		return service;
	}

	/**
	 * Per-queue settings: a count of numbered copies with a rotating counter, and for proxy queues
	 * the real queue's name and connection provider.
	 */
	private static class QueueConfig {
		private AtomicInteger nextQueueNumber;
		private int maxQueueNumber;
		private IQueueConnectionProviderDef queueConnectionProviderDef;
		private String overrideQueueName;

		public QueueConfig() {}

		public String getOverrideQueueName() {
			return overrideQueueName;
		}

		public void setOverrideQueueName(String overrideQueueName) {
			this.overrideQueueName = overrideQueueName;
		}

		public int getMaxQueueNumber() {
			return maxQueueNumber;
		}

		public void setMaxQueueNumber(int maxQueueNumber) {
			this.maxQueueNumber = maxQueueNumber;

			if(maxQueueNumber > 0) {
				// The rotation starts at a random position from 0 to max−1, so the first suffix
				// used is not always 1.
				nextQueueNumber = new AtomicInteger(new Random().nextInt(maxQueueNumber));
			} else {
				// A count of zero or less leaves no counter, and getNextQueueNumber then returns
				// 0.
				nextQueueNumber = null;
			}
		}

		public IQueueConnectionProviderDef getQueueConnectionProvider() {
			return queueConnectionProviderDef;
		}

		public void setQueueConnectionProvider(IQueueConnectionProviderDef queueConnectionProviderDef) {
			this.queueConnectionProviderDef = queueConnectionProviderDef;
		}

		public int getNextQueueNumber() {
			if(nextQueueNumber == null)
				return 0;

			// floorMod keeps the number in range once the counter wraps past Integer.MAX_VALUE.
			return Math.floorMod(nextQueueNumber.getAndIncrement(), maxQueueNumber);
		}
	}

	/**
	 * Property key whose value selects the authentication type checked in doPost.
	 */
	public static final String DEFAULT_MS_AUTHENTICATION_TYPE = "MessageServices.DefaultAuthenticationType";
}
