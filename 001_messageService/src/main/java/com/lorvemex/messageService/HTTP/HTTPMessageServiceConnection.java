/*
 * Acts as the client side of an HTTP message service. Each operation fills an HTTPRequest with
 * this connection's client id, an operation and a queue name, posts it through requestResponse,
 * and turns the returned response code into a result or a MessagingException. requestResponse
 * serializes the request and adds HTTP Basic credentials when the core configuration asks for
 * them. It then posts the bytes to the endpoint URL, parses the reply as an HTTPResponse and
 * records the endpoint's health with EndpointMonitor. The sessions handed out wrap this
 * connection.
 */
package com.lorvemex.messageService.HTTP;

import com.lorvemex.core.endpoint.EndpointMonitor;
import com.lorvemex.core.net.HttpRequestResponse;
import com.lorvemex.core.net.HttpRequestResponseException;
import com.lorvemex.core.processConnections.IHttpQueueProviderEndpointReference;
import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueBusyException;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.signOn.HttpBasicAuthenticationHandler;
import com.lorvemex.core.signOn.IUserPasswordPrincipal;
import com.lorvemex.core.signOn.IUserPrincipal;
import com.lorvemex.core.utilities.ByteUtils;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.BaseMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.MessageDeserializer;
import com.lorvemex.messageService.message.MessageSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.naming.Context;
import javax.servlet.http.HttpServletResponse;

public class HTTPMessageServiceConnection extends BaseMessageServiceConnection implements IHTTPMessageServiceConnection {



	public HTTPMessageServiceConnection(String clientId, IQueueProviderEndpointReference reference) {
        super(clientId, reference);
    }



	@Override
	protected IMessageServiceSession createSession() throws MessagingException {
		// The default session uses client acknowledgement.
		return new HTTPMessageServiceSession(this, AcknowledgementMethod.CLIENT_ACKNOWLEDGE);
	}

	@Override
	public IMessageServiceSession getSession(AcknowledgementMethod acknowledgementMethod) throws MessagingException {
		// A new session is built on every call; none is cached here.
		return new HTTPMessageServiceSession(this, acknowledgementMethod);
	}



	@Override
	public void sendMessage(IMessage message) throws MessagingException {
		// The MessagingException raised for a FAIL code is caught by the handler below and
		// rethrown wrapped. Response codes other than FAIL count as success.
		try {
			HTTPRequest request = new HTTPRequest();
			request.setClientId(getClientId());
			request.setOperation(Operation.SEND);
			request.setQueueName(message.getDestination());
			
			MessageSerializer serializer = new MessageSerializer();
			request.setData(serializer.getBytes(message));
			
			HTTPResponse response = requestResponse(request);
			if (response.getResponseCode() == ResponseCode.FAIL) {
				throw new MessagingException("QueueWriteError", "Failed to send message to server - " + (response.getData() == null ? null : new String(response.getData())));
			}
		} catch (Exception e) {
			throw new MessagingException(e);
		}
	}



	@Override
	public void sendAck(String queueName, long messageId) throws MessagingException {
		try {
			HTTPRequest request = new HTTPRequest();
			request.setClientId(getClientId());
			request.setOperation(Operation.ACK);
			request.setQueueName(queueName);
			// The message id travels as the request payload, in the byte form produced by
			// ByteUtils.longToByteArray.
			request.setData(ByteUtils.longToByteArray(messageId));
			
			HTTPResponse response = requestResponse(request);
			if (response.getResponseCode() == ResponseCode.FAIL) {
				throw new MessagingException("QueueWriteError", "Failed to send ack to server.");
			}
		} catch (Exception e) {
			throw new MessagingException(e);
		}
	}



	@Override
	public IMessage<?> readMessage(String queueName) throws MessagingException {
		HTTPRequest message = new HTTPRequest();
		message.setClientId(getClientId());
		message.setOperation(Operation.READ);
		message.setQueueName(queueName);
		
		try {
			HTTPResponse response = requestResponse(message);
			// Any code other than DATA, or DATA without a payload, falls through to return null,
			// so null means no message was delivered.
			if (response.getResponseCode() == ResponseCode.DATA && response.getData() != null) {
				return new MessageDeserializer().parseBytes(response.getData());
			}
		} catch (Exception e) {
			throw new MessagingException(e);
		}
		return null;
	}



	@Override
	public void subscribeToQueue(String queueName) throws MessagingException {
		HTTPRequest message = new HTTPRequest();
		message.setClientId(getClientId());
		message.setOperation(Operation.SUBSCRIBE);
		message.setQueueName(queueName);
		
		try {
			HTTPResponse response = requestResponse(message);
			// Only SUCCESS is accepted; any other code fails the subscription, and that exception
			// is also rewrapped by the catch below.
			if (response.getResponseCode() != ResponseCode.SUCCESS) {
				throw new MessagingException("FailedToSubscribeToQueue", "Failed to subscribe to queue " + queueName);
			}
		} catch (Exception e) {
			throw new MessagingException(e);
		}
	}



	@Override
	public void unsubscribeToQueue(String queueName) throws MessagingException {
		HTTPRequest message = new HTTPRequest();
		message.setClientId(getClientId());
		message.setOperation(Operation.UNSUBSCRIBE);
		message.setQueueName(queueName);
		
		try {
			HTTPResponse response = requestResponse(message);
			// As with subscribing, any code other than SUCCESS is treated as a failure.
			if (response.getResponseCode() != ResponseCode.SUCCESS) {
				throw new MessagingException("FailedToUnsubscribeToQueue", "Failed to unsubscribe to queue " + queueName);
			}
		} catch (Exception e) {
			throw new MessagingException(e);
		}
	}



	protected HTTPResponse requestResponse(HTTPRequest request) throws QueueException {
		// The cast sits outside the try, so an endpoint reference of another type fails with a
		// ClassCastException that is neither wrapped nor reported to EndpointMonitor.
		IHttpQueueProviderEndpointReference epr = (IHttpQueueProviderEndpointReference) getEndpointReference();
		try {
			HttpRequestResponse reqResp = new HttpRequestResponse();
			setAuthenticationHandler(epr, reqResp);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// The whole request frame is built in memory and sent as a single POST body.
			request.writeBytes(dos);

			byte[] responseBytes = reqResp.doPost(epr.getUrl(), bos.toByteArray(), true);
			ByteArrayInputStream bis = new ByteArrayInputStream(responseBytes);
			DataInputStream dis = new DataInputStream(bis);
			HTTPResponse response = new HTTPResponse();
			response.readBytes(dis);
			// Healthy status is logged only after the reply has been parsed, so a malformed reply
			// is recorded as a failure instead.
			EndpointMonitor.logHealthyStatus(epr.getMonitoringTag());
			return response;
		} catch (HttpRequestResponseException e) {
			// A 503 reply is recorded as a timeout and raised as QueueBusyException, carrying the
			// wait time taken from the HTTP exception. Any other HTTP error is recorded as a
			// failure.
			if (e.getResponseCode() == HttpServletResponse.SC_SERVICE_UNAVAILABLE) {
				EndpointMonitor.logTimedOutStatus(epr.getMonitoringTag());
				throw new QueueBusyException(e, "The service is currently unavailable", e.getWaitTimeMillis());
			} else {
				EndpointMonitor.logFailedStatus(epr.getMonitoringTag());
				throw new MessagingException(e,"UnexpectedException", "Failed to connect to message service provider at - " + epr.getUrl());
			}
		} catch (Exception e) {
			EndpointMonitor.logFailedStatus(epr.getMonitoringTag());
			throw new MessagingException(e,"UnexpectedException", "Failed to connect to message service provider at - " + epr.getUrl());
		}
	}



	private void setAuthenticationHandler(IHttpQueueProviderEndpointReference epr, HttpRequestResponse reqResp)
			throws QueueException {
		// Only the HTTP_BASIC setting attaches credentials; a missing or different value sends the
		// request without an authentication handler.
		String authType = PropertyRegistry.getCoreConfigs().getProperty("MessageServices.DefaultAuthenticationType");
		if(HTTPMessageAuthenticator.AUTHENTICATION_TYPE_HTTP_BASIC.equals(authType)){
			IUserPrincipal userPrincipal = epr.getUserPrincipal();
			// With HTTP_BASIC the endpoint must carry a user-and-password principal, otherwise the
			// call fails before anything is sent.
			if(!(userPrincipal instanceof IUserPasswordPrincipal)){
				throw new QueueException("MissingConfigs", "Authentication user principal has not been configured");
			}
			HttpBasicAuthenticationHandler handler = new HttpBasicAuthenticationHandler();
			handler.setUserPasswordPrincipal((IUserPasswordPrincipal) userPrincipal);
			reqResp.setHttpAuthenticationHandler(handler);
		}
	}

	@Override
	public String toString() {
		// The text shows the endpoint's PROVIDER_URL property rather than the URL returned by
		// getUrl.
		return "Http Message Service Connection to " +  this.getEndpointReference().getProperty(Context.PROVIDER_URL);
	}
}
