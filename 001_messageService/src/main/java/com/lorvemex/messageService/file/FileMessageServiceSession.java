/*
 * Implements a message-queue session on the file system. Each queue is a directory under a root
 * taken from the connection URL, or under the application home's Queues folder, with tmp, out, in,
 * messages and processed subdirectories. Writes go into one zip per queue, opened lazily in tmp
 * with one entry per message; commit moves each zip to out, rollback deletes it, and both empty
 * the map of open outputs. Reads take the lowest-numbered .msg in messages first; if there is
 * none, they unpack or rename the oldest cached file from in into numbered .msg files, using a
 * per-queue counter file, and read again. Subscriptions are saved and deleted as
 * ActiveSubscription entities through the entity server.
 */
package com.lorvemex.messageService.file;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.factories.EntityFactory;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.BaseFileUtils;
import com.lorvemex.core.utilities.ByteUtils;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.FileUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.BaseMessageServiceSession;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.activeSubscription.ActiveSubscription;
import com.lorvemex.messageService.activeSubscription.ActiveSubscriptionKey;
import com.lorvemex.messageService.activeSubscription.IActiveSubscription;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer;
import com.lorvemex.messageService.file.queues.FileMessageQueueReader;
import com.lorvemex.messageService.file.queues.FileMessageQueueWriter;
import com.lorvemex.messageService.message.DataMessage;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessageSerializer;
import com.lorvemex.messageService.message.Receipt;
import com.lorvemex.messageService.message.ZippedTextMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileMessageServiceSession extends BaseMessageServiceSession
		implements IFileMessageServiceSession {
	
	/**
	 * Incoming files in the in directory are listed only through a filter built from these;
	 * processFile upper-cases the name before its own .ZIP check.
	 */
	private static final String[] ACCEPTED_EXTENSIONS = new String[] { 
                        ".XML", 
                        ".ZIP" };
	
	protected static final String OUT_DIR = "out";
	protected static final String TMP_DIR = "tmp";
	protected static final String IN_DIR = "in";
	private static final String MESSAGES_DIR = "messages";
	private static final String MESSAGE_EXTENSION = ".msg";
	private static final String[] MESSAGE_EXTENSIONS = new String[] { ".MSG" };
	private static final String PROCESSED_DIR = "processed";
	private static final String ZIP_EXTENSION = ".ZIP";
	protected static final long DEFAULT_POLL_DELAY = 1000L;
	
	/**
	 * Holds at most one open zip per destination queue name; its insertion order is the order in
	 * which commit and rollback visit the outputs.
	 */
	private Map<String, OutputFile> fileOutputs = new LinkedHashMap<String, OutputFile>();
	private String queueDir = null;
	private static Logger logger = Logger
			.getLogger(FileMessageServiceSession.class);
	/**
	 * Files from in, oldest first, waiting to be unpacked; it is null until the first read finds
	 * messages empty, and it is rebuilt whenever it is empty or its head has vanished.
	 */
	private Queue<File> cachedFiles = null;
	

	public FileMessageServiceSession(IFileMessageServiceConnection connection,
			AcknowledgementMethod acknowledgmentMethod) throws MessagingException {
		super(connection, acknowledgmentMethod);
		// When resolving the URL yields null, the root falls back to <application home>/Queues.
		queueDir = StringUtils.resolvePlaceholders(connection.getUrl());
		
		if(getQueueDir() == null) {
			queueDir = PropertyRegistry.getApplicationHome() + File.separatorChar + "Queues";
		}
	}

	@Override
	public IMessageReader<IMessage> getQueueReader(String queueName) throws QueueException {
		return new FileMessageQueueReader(this, queueName);
	}

	@Override
	public IMessageWriter<IMessage> getQueueWriter(String queueName) throws QueueException {
		return new FileMessageQueueWriter(this, queueName);
	}	

	@Override
	public void commit() throws MessagingException {
		MessagingException failure = null;
		for (OutputFile file : getFileOutputs().values()) {
			try {
				// Closing first finishes the zip, so the file is complete before it appears in
				// out.
				file.getOut().close();
				
				// The zip sits in <queue>/tmp, so its grandparent is the queue directory; for
				// example Queues/orders/tmp/a.zip becomes Queues/orders/out/a.zip.
				File outFile = new File(file.getFile().getParentFile().getParent() + File.separatorChar + OUT_DIR + File.separatorChar + 
						file.getFile().getName());
				// A failed second rename leaves the zip in tmp; the output is still dropped from
				// the map below, and the commit fails.
				if(!file.getFile().renameTo(outFile)) {
					// Retry once after a short pause
					Thread.sleep(50);
					boolean renamed = file.getFile().renameTo(outFile);
					if(!renamed) {
						logger.log(800, "Could not rename file '" + file + "' to '" + outFile + "'");
						failure = new MessagingException("QueueWriteError", "Could not move queue file " + file.getFile() + " to " + outFile);
					}
				}
			} catch (Throwable t) {
				// Any throwable, including an interrupted sleep, becomes this file's failure;
				// later files are still handled, and only the last failure is thrown.
				logger.log(1000, "Failed to close queue file output stream", t);
				failure = new MessagingException("QueueWriteError", "Failed to commit queue file " + file.getFile());
			}
		}
		// Ensure that the map is empty
		getFileOutputs().clear();
		// Every output is tried before a failure is reported.
		if (failure != null) {
			throw failure;
		}
	}

	@Override
	public void rollback() throws MessagingException {
		// Closes and deletes every pending zip; failures are only logged, so rollback itself never
		// throws for them.
		for (OutputFile file : getFileOutputs().values()) {
			try {
				file.getOut().close();
				boolean deleted = file.getFile().delete();
				if(!deleted) {
					logger.log(800, "Could not delete file '" + file + "''");
				}
			} catch (Throwable t) {
				logger.log(1000, "Failed to close queue file output stream", t);
			}
		}
		// Ensure that the map is empty
		getFileOutputs().clear();
	}

	@Override
	public IDataMessage createDataMessage() throws MessagingException {
		return new DataMessage();
	}

	@Override
	public ITextMessage createTextMessage() throws MessagingException {
		// read also uses this to wrap each .msg file it loads.
		return new ZippedTextMessage();
	}

	@Override
	public IReceipt createReceiptMessage() throws MessagingException {
		return new Receipt();
	}
	
	@Override
	public void subscribeToQueue(String queueName) throws MessagingException {
		IDataAccessSession session = null;
		try {
			// An open data-access session is reused; only a session opened here is held in the
			// local variable that finally passes to safeClose.
			if(!DataAccessContext.isSessionOpen()) {
				session = DataAccessContext.openSession();
			}
			IActiveSubscription subscription = (IActiveSubscription) EntityFactory.getInstance().getEntityByName(ActiveSubscription.ENTITY_QNAME);
			subscription.setClientId(getConnection().getClientId());
			subscription.setQueueName(queueName);
			subscription.setSubscriptionDate(DateUtils.getNow());
			IActiveSubscriptionServer server = (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
			// Saving only when the key is absent makes a repeated subscribe for the same client
			// and queue do nothing.
			if(!server.checkExists(subscription.getKey())) { 
				server.save(subscription);
			}
		} catch (Exception e) {
			throw new MessagingException(e);
		} finally {
			DatabaseUtils.safeClose(session);
		}
	}

	@Override
	public void unsubscribeToQueue(String queueName) throws MessagingException {
		IDataAccessSession session = null;
		try {
			if(!DataAccessContext.isSessionOpen()) {
				session = DataAccessContext.openSession();
			}
			// The key is built from the client id and queue name, and delete is called without
			// first checking that the subscription exists.
			IActiveSubscriptionKey key = new ActiveSubscriptionKey(getConnection().getClientId(), queueName);
			IActiveSubscriptionServer server = (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
			server.delete(key);
		} catch (Exception e) {
			throw new MessagingException(e);
		} finally {
			DatabaseUtils.safeClose(session);
		}
	}

	/**
	 * Returns the zip already opened for this queue until commit or rollback clears the map;
	 * otherwise it creates tmp and out, opens a zip under a unique name and registers it.
	 */
	private OutputFile getOutputFile(String queueName) throws MessagingException {
		if (!getFileOutputs().keySet().contains(queueName)) {
			try {
				
				File tmpDir = new File(getQueueDir() + File.separatorChar + queueName + File.separatorChar + TMP_DIR);
				if(!tmpDir.exists()) {
					tmpDir.mkdirs();
				}
				
				File outDir = new File(getQueueDir() + File.separatorChar + queueName + File.separatorChar + OUT_DIR);
				if(!outDir.exists()) {
					outDir.mkdirs();
				}
				
				File tmpFile = new File(tmpDir.getPath() + File.separatorChar + FileUtils.getUniqueFilename("zip"));
				OutputStream fos = new ZipOutputStream(new FileOutputStream(tmpFile));
				
				OutputFile file = new OutputFile(tmpFile, fos);
				
				getFileOutputs().put(queueName, file);
				
				return file;
			} catch (FileNotFoundException e) {
				// Only a failure to open the file is wrapped here; the directory-creation results
				// are not checked.
				throw new MessagingException(e, 
						"QueueWriteError", "Failed to create zip output stream for " + queueName);
			}
		} else {
			return getFileOutputs().get(queueName);
		}
	}

	public void write(IMessage message) throws MessagingException {

		// The destination picks the queue's zip, so nothing this writes reaches out until commit.
		OutputFile file = getOutputFile(message.getDestination());
		
		try {
			OutputStream os = file.getOut();
			if(os instanceof ZipOutputStream) {
				// Each message gets a fresh random UUID; the full string names the zip entry, and
				// its low 64 bits become the message id.
				file.newFileId();
				// The id is set before the bytes are produced, so the serialized form carries it.
				message.setMessageId(file.getShortFileId());
				((ZipOutputStream) os).putNextEntry(new ZipEntry(file.getFileId()));     
				if (message instanceof ITextMessage) {
					// Text messages are stored as their raw UTF-8 text; every other kind goes
					// through MessageSerializer.
					os.write(((ITextMessage) message).getText().getBytes("UTF-8"));
				} else {
					os.write(new MessageSerializer().getBytes(message));
				}
				((ZipOutputStream) os).closeEntry();
			} else {
				// A stream set through setOut that is not a zip receives serialized bytes back to
				// back, with no entry boundaries.
				os.write(new MessageSerializer().getBytes(message));
			}
		} catch (Exception e) {
			throw new MessagingException(e, "QueueWriteError", "Failed to write message to queue "
					+ message.getDestination());
		}
	}

	/**
	 * Moves messages/<id>.msg to processed/<id>.msg; a failed rename is raised as an error, as at
	 * commit, unlike the renames of incoming files, which are only logged.
	 */
	public void acknowledge(final String queueName, final long messageId) throws MessagingException {
		
		// The MessagingException thrown for a failed rename is caught by the catch below and
		// wrapped again, so callers see the acknowledge message.
		try {
			File messagesDir = new File(getQueueDir() + File.separatorChar + queueName + File.separatorChar + MESSAGES_DIR);
			if(!messagesDir.exists()) {
				messagesDir.mkdirs();
			}
			File processedDir = new File(getQueueDir() + File.separatorChar + queueName + File.separatorChar + PROCESSED_DIR);
			if(!processedDir.exists()) {
				processedDir.mkdirs();
			}
			
			File file = new File(messagesDir.getPath() + File.separatorChar + messageId + MESSAGE_EXTENSION);
			File dest = new File(processedDir.getPath() + File.separatorChar + messageId + MESSAGE_EXTENSION);
			boolean renamed = file.renameTo(dest);
			if(!renamed) {
				logger.log(1000, "Could not rename file '" + file + "' to '" + dest + "'");
				throw new MessagingException("QueueWriteError", "Failed to write message with ID '" + messageId + "' on queue '" + queueName + "'");
			}
		} catch (Exception e) {
			throw new MessagingException(e, "QueueWriteError", "Failed to acknowledge written message with ID '" + 
					messageId + "' on queue '" + queueName + "'");
		}
	}

	public IMessage read(String queueName) throws MessagingException {
		try {
			File messagesDir = new File(getQueueDir() + File.separatorChar + queueName + File.separatorChar + MESSAGES_DIR);
			if(!messagesDir.exists()) {
				messagesDir.mkdirs();
			}
			
			File inDir = new File(getQueueDir() + File.separatorChar + queueName + File.separatorChar + IN_DIR);
			if(!inDir.exists()) {
				inDir.mkdirs();
			}
			
			File processedDir = new File(getQueueDir() + File.separatorChar + queueName + File.separatorChar + PROCESSED_DIR);
			if(!processedDir.exists()) {
				processedDir.mkdirs();
			}
			
			// Messages already unpacked are served before any new input file is touched.
			IMessage message = readFromMessages(queueName, messagesDir);
			if(message != null) {
				return message;
			}
			
			// The cache is refilled only when it is empty, so files that arrive in in later are
			// seen only after the cached ones run out.
			if(cachedFiles == null || cachedFiles.isEmpty()) {
				resetQueue(inDir);
			}
			
			if(cachedFiles == null || cachedFiles.isEmpty()) {
				logger.log(300, "No relevant files were found in directory '" + inDir + "'");
			} else {
				// The head is the file with the oldest last-modified time at the moment the list
				// was built.
				File oldestFile = cachedFiles.remove();
				if(oldestFile.exists()) {
					// Found a file - process it now 
					return processFile(queueName, oldestFile, messagesDir, processedDir,
							message);
				} else { // File no longer exists - reset queue
					// A vanished head means the listing is stale, so it is rebuilt once, and the
					// new head goes to processFile without another existence check.
					resetQueue(inDir);
					if(cachedFiles == null || cachedFiles.isEmpty()) {
						logger.log(300, "No relevant files were found in directory '" + inDir + "' after cache refresh");
					} else {
						oldestFile = cachedFiles.remove();
						return processFile(queueName, oldestFile, messagesDir, processedDir,
								message);
					}
				}
			}
			
			// Null means neither messages nor in held anything to read.
			return null;
		} catch (Exception e) {
			throw new MessagingException(e, "QueueWriteError", "Failed to read message from queue " + queueName);
		}
	}

	private IMessage processFile(String queueName, File fileToProcess,
			File messagesDir, File processedDir, IMessage message)
			throws FileNotFoundException, IOException, MessagingException,
			PropertyValidationException {
		// Example: counter 5 and a zip with three entries gives 5.msg, 6.msg and 7.msg, and 8 is
		// written back; a plain .xml becomes 5.msg and 6 is written back.
		long counter = readNextCounter(queueName);
		if(fileToProcess.getName().toUpperCase().endsWith(ZIP_EXTENSION)) {
			counter = preProcessZipInput(counter, messagesDir, processedDir, fileToProcess);
		} else {
			File dest = new File(messagesDir.getPath() + File.separatorChar + counter++ + MESSAGE_EXTENSION);
			// If this rename fails, it is only logged, but the counter has already advanced, so
			// that number is skipped.
			boolean renamed = fileToProcess.renameTo(dest);
			if(!renamed) {
				logger.log(800, "Could not rename file '" + fileToProcess + "' to '" + dest + "'");
			}
		}
		
		writeCounter(queueName, counter);
		
		// The re-read returns the lowest-numbered .msg, which need not be one just created.
		return readFromMessages(queueName, messagesDir);
	}
	
	protected Map<String, OutputFile> getFileOutputs() {
		return fileOutputs;
	}

	protected String getQueueDir() {
		return queueDir;
	}
	
	/**
	 * Copies every zip entry, in 2048-byte chunks, to the next numbered .msg file, then moves the
	 * source zip to processed under its own name and returns the next free number.
	 */
	private long preProcessZipInput(long counter, File messagesDir,
			File processedDir, File file) throws FileNotFoundException,
			IOException {
		ZipInputStream zipIn = null;
		try {
			zipIn = new ZipInputStream(new FileInputStream(file));
			byte[] buffer = new byte[2048];
			while (zipIn.getNextEntry() != null) { 
				FileOutputStream output = null;
				try {
					// Each entry consumes a number, even an empty one, which yields an empty .msg
					// file.
					output = new FileOutputStream(messagesDir.getPath() + File.separatorChar + counter++ + MESSAGE_EXTENSION);
					int len = 0;
					while ((len = zipIn.read(buffer)) > 0) { 
						output.write(buffer, 0, len);
					}
				} finally {
					if(output != null) {
						output.close();
					} 
				}
			}
		} finally {
			if(zipIn != null) {
				zipIn.close();
			}
		}
		
		File dest = new File(processedDir.getPath() + File.separatorChar + file.getName());
		boolean renamed = file.renameTo(dest);
		if(!renamed) {
			logger.log(800, "Could not rename file '" + file + "' to '" + dest + "'");
		}
		return counter;
	}

	/**
	 * Loads the lowest-numbered .msg as a text message whose id is the number, whose correlation
	 * id is the file name and whose sender is the queue name.
	 */
	private IMessage readFromMessages(String queueName, File messagesDir)
			throws IOException, MessagingException, PropertyValidationException {
		BaseFileUtils.ExtensionFileFilter filter = new BaseFileUtils.ExtensionFileFilter(MESSAGE_EXTENSIONS);
		File[] files = messagesDir.listFiles(filter);
		if(files != null) {
			// The sort is numeric on the base name, so 10.msg follows 9.msg; a base name that is
			// not a number makes Long throw NumberFormatException.
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File f1, File f2) {
					return new Long(f1.getName().substring(0, f1.getName().lastIndexOf('.'))).compareTo(
							new Long(f2.getName().substring(0, f2.getName().lastIndexOf('.'))));
				}
				
			});
			if(files.length > 0) {
				String text = FileUtils.loadFromFile(new FileInputStream(files[0]));
				ITextMessage message = createTextMessage();
				message.setMessageId(Long.parseLong(files[0].getName().substring(0, files[0].getName().lastIndexOf('.'))));
				message.setCorrelationId(files[0].getName());
				message.setSender(queueName);
				message.setText(text);
				// Without auto-acknowledge the file stays in messages, and every read returns that
				// same message until acknowledge moves it to processed.
				if (getAcknowledgementMethod() == AcknowledgementMethod.AUTO_ACKNOWLEDGE) {
					acknowledge(queueName, message.getMessageId());
				}
				return message;
			} else {
				return null;
			}
		} else {
			// listFiles returns null when messages cannot be listed, for example when it is
			// missing.
			logger.log(300, "No relevant files were found in directory '" + messagesDir + "'");
		}
		return null;
	}

	private void writeCounter(String queueName, long counter) throws IOException {
		FileOutputStream out = null;
		try {
			// Overwrites <queue>/counter with the bytes that ByteUtils.longToByteArray produces
			// for the next free number.
			out = new FileOutputStream(getQueueDir() + File.separatorChar + queueName + File.separatorChar + "counter");
			out.write(ByteUtils.longToByteArray(counter));
		} finally {
			if(out != null) { 
				out.close();
			}
		}
	}

	private long readNextCounter(String queueName) throws IOException {
		File file = new File(getQueueDir() + File.separatorChar + queueName + File.separatorChar + "counter");
		// The buffer starts zeroed, and up to 64 bytes from the file are decoded by
		// ByteUtils.byteArrayToLong.
		byte[] bytes = new byte[64];
		
		if(file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				in.read(bytes);
				
				return ByteUtils.byteArrayToLong(bytes);
			} finally {
				if(in != null) {
					in.close();
				}
			}
		}
		// With no counter file, numbering starts at 0, so the first message is 0.msg.
		return 0L;
	}

	private void resetQueue(File inDir) {
		cachedFiles = new ConcurrentLinkedQueue<File>();
		// Replaces the cache rather than appending to it; FileUtils orders the files by
		// last-modified time, and its third argument is passed as null.
		cachedFiles.addAll(FileUtils.listFilesSortedByLastModified(inDir, 
				new BaseFileUtils.ExtensionFileFilter(ACCEPTED_EXTENSIONS), null));
	}
	
	/**
	 * Pairs a tmp zip with its open stream and the UUID of the entry being written.
	 */
	public class OutputFile {
		
		private OutputStream out = null;
		private File file = null;
		private UUID fileId = null;
		
		public OutputFile(File file, OutputStream fos) {
			this.file = file;
			this.out = fos;
		}
		
		/**
		 * Must run before getShortFileId or getFileId, which dereference fileId and would throw
		 * NullPointerException while it is null.
		 */
		public void newFileId() {
			fileId = UUID.randomUUID();
		}
		
		public long getShortFileId() {
			return fileId.getLeastSignificantBits();
		}
		
		public String getFileId() {
			return fileId.toString();
		}
		
		public OutputStream getOut() {
			return out;
		}
		
		public void setOut(OutputStream out) {
			this.out = out;
		}
		public File getFile() {
			return file;
		}
		
		public void setFile(File file) {
			this.file = file;
		}
	}
}
