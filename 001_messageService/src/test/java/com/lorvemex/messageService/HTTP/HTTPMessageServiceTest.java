/*
 * Runs the HTTP message-service client end to end against HTTPMessageServiceServlet hosted in an
 * embedded Jetty on a loopback port. startServlet sets the static url once and every helper builds
 * its endpoint from it, so each test needs @BeforeAll to have run first. The tests cover a write,
 * read and acknowledge round trip for both connection factories, HTTP Basic authentication
 * switched on through system properties, and routing driven by a saved process connections
 * definition. Each test that sets system properties or relies on cached configuration restores
 * them in a finally block, so later tests see the defaults.
 */
package com.lorvemex.messageService.HTTP;

import static com.lorvemex.messageService.AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.cryptography.BaseCryptographyUtils;
import com.lorvemex.core.net.HttpRequestResponseException;
import com.lorvemex.core.objectCache.CacheManager;
import com.lorvemex.core.processConnections.IProcessConnectionDef.IdType;
import com.lorvemex.core.processConnections.ProcessConnectionsDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDefKey;
import com.lorvemex.core.processConnections.ProcessConnectionsDefServer;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.signOn.UserPasswordPrincipal;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The HTTP queue client against HTTPMessageServiceServlet in Jetty, over the database message store. */
class HTTPMessageServiceTest {

    /**
     * Shared server; started once for the class and stopped in stopServlet.
     */
    private static Server jetty;
    /**
     * Base address of the servlet, set only after start so that it contains the port actually
     * bound.
     */
    private static String url;

    @BeforeAll
    static void startServlet() throws Exception {
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port; the real one is read back with getLocalPort
        // after start.
        connector.setPort(0);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        // Init order 0 makes Jetty create the servlet at start-up rather than on the first
        // request.
        context.addServlet(HTTPMessageServiceServlet.class, "/messages").setInitOrder(0);
        jetty.setHandler(context);
        jetty.start();
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/messages";
    }

    @AfterAll
    static void stopServlet() throws Exception {
        jetty.stop();
    }

    /** Plain and notifying factory. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void roundTrip(boolean notifying) throws Exception {
        // Queue and client names include the parameter, so the two runs use separate queues and
        // subscriptions.
        String queue = "httpRoundTrip" + notifying;
        IQueueConnectionFactory factory = notifying ? new NotifyingHTTPMessageServiceConnectionFactory()
                : new HTTPMessageServiceConnectionFactory();
        IMessageServiceConnection connection = (IMessageServiceConnection) factory.createConnection("httpClient" + notifying, endpoint(null));
        // The notifying factory is expected to produce connections that report notify-on-change,
        // and the plain factory connections that do not.
        assertEquals(notifying, connection.getNotifyOnChange());
        IMessageServiceSession session = connection.getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue(queue);
        write(session, queue, "one", "two", "three");
        IMessageReader<IMessage> reader = reader(session, queue);
        // Messages are expected back in write order, and each is acknowledged before the next
        // read.
        for (String expected : new String[] {"one", "two", "three"}) {
            IMessage message = reader.read();
            assertEquals(expected, ((ITextMessage<?>) message).getText());
            reader.acknowledge(message.getMessageId());
        }
        // Once all three are acknowledged the queue holds nothing for this subscriber, and read
        // returns null instead of waiting.
        assertNull(reader.read());
        session.unsubscribeToQueue(queue);
        connection.close();
    }

    @Test
    void basicAuthentication() throws Exception {
        // Switches the servlet to HTTP Basic and defines user httpUser through a system property
        // holding a digest of the password secret; both properties are cleared in finally.
        System.setProperty(HTTPMessageServiceServlet.DEFAULT_MS_AUTHENTICATION_TYPE, "HTTP_BASIC");
        System.setProperty("UserAuthService.User.httpUser", BaseCryptographyUtils.createPasswordDigest("secret", "c2FsdA==:"));
        try {
            session("authClient", new UserPasswordPrincipal("httpUser", "secret", null)).subscribeToQueue("httpAuth");
            IMessageServiceSession refused = session("authClient", new UserPasswordPrincipal("httpUser", "wrong", null));
            // The refusal arrives wrapped, so the loop walks the cause chain down to the
            // HttpRequestResponseException that carries the HTTP status.
            Throwable cause = assertThrows(MessagingException.class, () -> refused.subscribeToQueue("httpAuth"));
            while (!(cause instanceof HttpRequestResponseException)) {
                cause = cause.getCause();
            }
            assertEquals(401, ((HttpRequestResponseException) cause).getResponseCode());
            // A dynamic proxy stands in for the request: getHeader answers "Basic" for any header
            // name and every other method answers null, which gives an authorization scheme with
            // no credentials after it.
            HttpServletRequest schemeOnly = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getHeader") ? "Basic" : null);
            assertFalse(new HTTPMessageAuthenticator().authenticate(schemeOnly), "a scheme without credentials is refused");
        } finally {
            System.clearProperty(HTTPMessageServiceServlet.DEFAULT_MS_AUTHENTICATION_TYPE);
            System.clearProperty("UserAuthService.User.httpUser");
        }
    }

    /** Threads spread sends over queue_1..queue_3; a proxy queue forwards to its real queue. */
    @Test
    void routingFromTheProcessConnectionsDefinition() throws Exception {
        // The threaded queue carries a variable whose name ends in a count of 3, which the test
        // expects to spread writes over httpThreaded_1 to httpThreaded_3; the proxy queue is
        // joined to httpReal through the database provider.
        ProcessConnectionsDef definition = new ProcessConnectionsDef();
        ProcessConnectionsDef.QueueDef threaded = new ProcessConnectionsDef.QueueDef("threadedId", "httpThreaded");
        threaded.getVariables().add(new ApplicationProcessDataType("lorvemex.coreUI.MessageSystemThreadedQueue:3", Integer.class.getName()));
        ProcessConnectionsDef.QueueDef proxy = new ProcessConnectionsDef.QueueDef("proxyId", "httpProxy");
        proxy.getVariables().add(new ApplicationProcessDataType("lorvemex.coreUI.MessageSystemProxyQueue", String.class.getName()));
        definition.addQueue(threaded).addQueue(proxy).addQueue(new ProcessConnectionsDef.QueueDef("realId", "httpReal"))
                .addConnectionProvider(new ProcessConnectionsDef.QueueConnectionProviderDef("db",
                        DatabaseMessageServiceConnectionFactory.class.getName(), null))
                .addProcessConnection(new ProcessConnectionsDef.ProcessConnectionDef("toReal", IdType.QUEUE, "proxyId", IdType.QUEUE, "realId", "db"));
        // Points the application at the definition saved under httpRouting; cleared again in
        // finally.
        System.setProperty("Application.ProcessConnectionsDefinitionId", "httpRouting");
        new ProcessConnectionsDefServer().save(new ProcessConnectionsDefKey("httpRouting"), definition);
        // Drops any queue configuration cached under this key so the servlet rereads the new
        // definition; done again in finally so later tests do not keep this routing.
        CacheManager.removeCacheEntity("HTTPMessageServiceServlet.QueueConfigurationCache", "HTTPMessageServiceServlet.QueueConfigurationCache");
        try {
            IMessageServiceSession session = session("routingClient", null);
            // Subscriptions go to the three numbered queues and the real queue; the threaded and
            // proxy names are only written to.
            for (String queue : new String[] {"httpThreaded_1", "httpThreaded_2", "httpThreaded_3", "httpReal"}) {
                session.subscribeToQueue(queue);
            }
            write(session, "httpThreaded", "a", "b", "c");
            write(session, "httpProxy", "forwarded");
            Set<String> spread = new HashSet<>();
            // Each numbered queue yields one message, and together they must hold a, b and c,
            // though the test does not fix which queue gets which.
            for (int n = 1; n <= 3; n++) {
                spread.add(((ITextMessage<?>) reader(session, "httpThreaded_" + n).read()).getText());
            }
            assertEquals(Set.of("a", "b", "c"), spread);
            assertEquals("forwarded", ((ITextMessage<?>) reader(session, "httpReal").read()).getText());
        } finally {
            System.clearProperty("Application.ProcessConnectionsDefinitionId");
            CacheManager.removeCacheEntity("HTTPMessageServiceServlet.QueueConfigurationCache", "HTTPMessageServiceServlet.QueueConfigurationCache");
        }
    }

    /**
     * Endpoint settings used by every connection in this class: the Jetty url, a monitoring tag
     * and the given principal, which may be null for unauthenticated calls.
     */
    private static ProcessConnectionsDef.QueueProviderEndpointReference endpoint(UserPasswordPrincipal principal) {
        ProcessConnectionsDef.QueueProviderEndpointReference endpoint = new ProcessConnectionsDef.QueueProviderEndpointReference();
        endpoint.setProperty("url", url);
        endpoint.setProperty("monitoringTag", "httpTest");
        endpoint.setUserPrincipal(principal);
        return endpoint;
    }

    /**
     * Always uses the plain HTTP factory and a client-acknowledge session; the connection is not
     * opened explicitly here.
     */
    private static IMessageServiceSession session(String clientId, UserPasswordPrincipal principal) throws Exception {
        return ((IMessageServiceConnection) new HTTPMessageServiceConnectionFactory().createConnection(clientId, endpoint(principal)))
                .getSession(CLIENT_ACKNOWLEDGE);
    }

    @SuppressWarnings("unchecked")
    private static void write(IMessageServiceSession session, String queue, String... texts) throws Exception {
        IMessageWriter<IMessage> writer = (IMessageWriter<IMessage>) session.getQueueWriter(queue);
        for (String text : texts) {
            ITextMessage<?> message = session.createTextMessage();
            message.setText(text);
            writer.write(message);
        }
    }

    @SuppressWarnings("unchecked")
    private static IMessageReader<IMessage> reader(IMessageServiceSession session, String queue) throws Exception {
        // Narrows the returned reader to IMessage so callers can read without casting each result.
        return (IMessageReader<IMessage>) session.getQueueReader(queue);
    }
}
