package com.lorvemex.messageService.flatfile;

import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.FileUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.file.FileMessageServiceSession;
import com.lorvemex.messageService.file.IFileMessageServiceConnection;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessageSerializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An implementation for communicating with a flat file message service.
 */
public class FlatFileMessageServiceSession extends FileMessageServiceSession {
	
	private static Logger log = Logger.getLogger(FlatFileMessageServiceSession.class);
	
	/**
	 * Numbers output files within this session so keys and file names stay distinct for writes in
	 * the same millisecond.
	 */
	private AtomicInteger fileCount = new AtomicInteger(0);
	/**
	 * Fixed at creation, so every file of the session carries the same timestamp prefix.
	 */
	private Date timestamp = DateUtils.getNow();
	
	private String outputExtension;
	
	private File tmpDir = null;
	
	/**
	 * Constructor.
	 * @param connection The file based connection that owns this session.
	 * @param acknowledgmentMethod The acknowledgment method used in file based messages are read.
	 * @throws MessagingException
	 */
	public FlatFileMessageServiceSession(IFileMessageServiceConnection connection, AcknowledgementMethod acknowledgmentMethod, String outputExtension) throws MessagingException {
		super(connection, acknowledgmentMethod);
		
		this.outputExtension = outputExtension;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lorvemex.messageService.file.FileMessageServiceSession#commit()
	 */
	public void commit() throws MessagingException {
		Map<String, OutputFile> fileOutputs = getFileOutputs();
		
		// Each message file is moved to out on its own; a failure part way leaves earlier files
		// already moved and the map not cleared.
		for (Map.Entry<String, OutputFile> entry : fileOutputs.entrySet()) {
			OutputFile file = entry.getValue();
			try {
				file.getOut().close();
				
				// Rename temp file and move to out dir.
				File outFile = new File(file.getFile().getParentFile().getParent() + File.separatorChar + "out" + File.separatorChar + file.getFile().getName());
				if (!file.getFile().renameTo(outFile)) {
					// Try again after 50 millis
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
						// Assume handled
					}
					// A second failed rename after 50 ms raises an IOException, which becomes a
					// MessagingException.
					if (!file.getFile().renameTo(outFile)) {
						throw new IOException("Failed to rename temporary file: " + file.getFile() + " to: " + outFile);
					}
				}
			} catch (IOException t) {
				throw new MessagingException(t);
			}
		}

		fileOutputs.clear();			
	}

	/**
	 * Creates a new temporary output file for the given queue and registers it in the file outputs.
	 */
	private OutputFile getOutputFile(String queueName) throws MessagingException {
		// Get a new output file
		int n = this.fileCount.incrementAndGet();
		// Each write gets a new key, so one file per message; the map never returns an existing
		// file.
		String keyName = queueName + "_" + n;
		
		try {
			// Write to a tmp file in the tmp dir until the transaction is committed and then
			// move the file to the out dir.
			
			tmpDir = new File(this.getQueueDir() + File.separatorChar + queueName + File.separatorChar + "tmp");
			
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			
			File outDir = new File(this.getQueueDir() + File.separatorChar + queueName + File.separatorChar + "out");
			
			// out is created here so the rename at commit has a target.
			if (!outDir.exists()) {
				outDir.mkdirs();
			}
			
			// Name is timestamp, counter, then a unique name, e.g.
			// 20240101120000000_3_<unique>.txt.
			File tmpFile = new File(tmpDir.getPath() + File.separatorChar + DateUtils.formatYYYYMMDDhhmmssSSS(getTimestamp()) + "_" + n + "_" + FileUtils.getUniqueFilename(getOutputExtension()));
			OutputStream fos = new FileOutputStream(tmpFile);
			
			OutputFile file = new OutputFile(tmpFile, fos);
			
			getFileOutputs().put(keyName, file);
	
			return file;
		} catch (FileNotFoundException e) {
			throw new MessagingException(e, "QueueWriteError", "Failed to create file output stream for " + queueName);
		}
	}

	/**
	 * @see com.lorvemex.messageService.file.FileMessageServiceSession#write(com.lorvemex.messageService.message.IMessage)
	 */
	@Override
	public void write(IMessage message) throws MessagingException {
		OutputFile file = getOutputFile(message.getDestination());
		try {		
			OutputStream os = file.getOut();
			byte[] bytes = null;
			if (message instanceof ITextMessage) {
				// Text messages are written as UTF-8 text; others use MessageSerializer bytes.
				bytes = ((ITextMessage) message).getText().getBytes("UTF-8");
			} else {
				bytes = new MessageSerializer().getBytes(message);
			}
			if (bytes != null && bytes.length > 0) {
				os.write(bytes);
			} else {
				// The output stream was opened, but no data written, remove the reference to the file.
				os.close();
				if (file.getFile().exists()) {
					file.getFile().delete();
				}
				getFileOutputs().values().remove(file);
			}
		} catch (IOException e) {
			throw new MessagingException(e, "QueueWriteError", "Failed to write message to queue " + message.getDestination());
		}
	}

	/**
	 * @return the outputExtension
	 */
	public String getOutputExtension() {
		return outputExtension;
	}

	/**
	 * @return the timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the tmpDir
	 */
	public File getTempDir() {
		return tmpDir;
	}

}
