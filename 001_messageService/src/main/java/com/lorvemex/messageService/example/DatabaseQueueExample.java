package com.lorvemex.messageService.example;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;

/**
 * Writes the command-line words to a database queue as text messages, commits, then reads,
 * acknowledges and prints each one. The store is the default data source (in-memory H2).
 */
public class DatabaseQueueExample {

	private static final String QUEUE_NAME = "example";

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		// The host's part: open the store for this thread; the message sessions work inside it.
		try (IDataAccessSession store = DataAccessContext.openSession()) {
			IMessageServiceConnection connection = new DatabaseMessageServiceConnectionFactory().createConnection("exampleClient", null);
			connection.open();

			IMessageServiceSession session = connection.getSession(AcknowledgementMethod.CLIENT_ACKNOWLEDGE);
			// The subscription is made before anything is written, as the tests also do, so the
			// messages written below are held for this client.
			session.subscribeToQueue(QUEUE_NAME);
			IMessageWriter<IMessage> writer = (IMessageWriter<IMessage>) session.getQueueWriter(QUEUE_NAME);
			for (String word : args) {
				ITextMessage message = session.createTextMessage();
				message.setText(word);
				writer.write(message);
			}
			// Commit before reading. The reads below run in a new session, which is expected to
			// see only committed writes.
			session.commit();

			session = connection.getSession(AcknowledgementMethod.CLIENT_ACKNOWLEDGE);
			IMessageReader<IMessage> reader = (IMessageReader<IMessage>) session.getQueueReader(QUEUE_NAME);
			IMessage message;
			// read() returns null once no message is left, which ends the loop. With no
			// command-line words, nothing is printed.
			while ((message = reader.read()) != null) {
				System.out.println(message.getMessageId() + ": " + ((ITextMessage) message).getText());
				reader.acknowledge(message.getMessageId());
			}
			// This commit makes the acknowledgements above take effect.
			session.commit();
			connection.close();
		}
	}
}
