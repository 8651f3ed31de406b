package com.lorvemex.messageService.flatfile;

import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.FileUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.file.FileMessageServiceSession;
import com.lorvemex.messageService.file.IFileMessageServiceConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/**
 * An implementation for communicating with a flat file message service.  This session
 * overrides the standard commit() method to append the contents of each message file
 * to a single batch file in the queue temp dir and then move that file to the out dir.
 */
public class BatchingFlatFileMessageServiceSession extends FlatFileMessageServiceSession {
	
	private static Logger log = Logger.getLogger(BatchingFlatFileMessageServiceSession.class);
	
	private boolean csvFileHasHeader;

	/**
	 * Constructor.
	 * @param connection The file based connection that owns this session.
	 * @param acknowledgmentMethod The acknowledgment method used in file based messages are read.
	 * @throws MessagingException
	 */
	public BatchingFlatFileMessageServiceSession(IFileMessageServiceConnection connection, AcknowledgementMethod acknowledgmentMethod, boolean csvFileHasHeader, String outputExtension) throws MessagingException {
		super(connection, acknowledgmentMethod, outputExtension);
		// Set before the cleanup below runs.
		this.csvFileHasHeader = csvFileHasHeader;
		
		/**
		 * At startup we need to check whether there are any existing temp files which
		 * may have relict from previous run, we should process these.
		 */
		cleanExistingTempFiles();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lorvemex.messageService.flatfile.FlatFileMessageServiceSession#commit()
	 */
	public void commit() throws MessagingException {
		// Append the contents of each message file to a shared batch file in the tmp dir.
		// At the end of the batch the batch file will be moved into the out dir.
		
		Map<String, FileMessageServiceSession.OutputFile> fileOutputs = getFileOutputs();
		File tmpOutFile = null;
		boolean fileProcessed = false;
		
		// entrySet() of a Map is never null, so only a null map takes this branch; an empty map
		// goes to the loop and then falls to the "no files processed" log.
		if (null == fileOutputs || null == fileOutputs.entrySet()) {
			log.log(300, "Null or empty file outputs.");
		} else {
			// Temporary file in the tmp dir to accumulate all messages for the batch.

			for (Map.Entry<String, FileMessageServiceSession.OutputFile> entry : fileOutputs.entrySet()) {
				FileMessageServiceSession.OutputFile file = entry.getValue();
				
				BufferedReader in = null;
				BufferedWriter out = null;
				
				String line = null;
				
				boolean firstFileInBatch = false;
				// Set once all of the file's lines are in the batch file; only then is it deleted.
				boolean copied = false;
				
				try {
					// The per-message stream must be closed so its bytes are on disk before the
					// file is read back.
					file.getOut().close();
					if (file.getFile().exists()) {
						
						// Each queue has a batch file of its own, so one begun for another queue is
						// moved out first.
						if (null != tmpOutFile && !tmpOutFile.getParentFile().equals(file.getFile().getParentFile())) {
							moveFileToOutputDir(tmpOutFile);
							tmpOutFile = null;
						}
						
						if (null == tmpOutFile) {
							// The first time here we create a tmp file in the sub-dir, shared for all of the files
							// written in the batch.
							
							tmpOutFile = new File(file.getFile().getParent() /*tmpDir*/, DateUtils.formatYYYYMMDDhhmmssSSS(getTimestamp()) + "_" + FileUtils.getUniqueFilename(getOutputExtension()));
							tmpOutFile.createNewFile();
							log.log(300, "Writing " + fileOutputs.size() + " files to file '" + tmpOutFile + "'");
							// Marks that the header of this first file is kept; later files drop
							// their first line when csvFileHasHeader is set.
							firstFileInBatch = true;
						}
						
						// Write to tmp file.
						in = new BufferedReader(new FileReader(file.getFile()));
						// Opened in append mode so every message file adds to the same batch file.
						out = new BufferedWriter(new FileWriter(tmpOutFile, true));
						int lineNum = 0;
						
						while ((line = in.readLine()) != null)  {
							lineNum++;
							// If this is a CSV with a header and we are not starting a new file, assume this is the header and do not write it.
							if (csvFileHasHeader && lineNum == 1 && !firstFileInBatch) {
								log.log(300, "Skipping first line, assumed to be CSV header");
							} else {						
								out.write(line);
								out.newLine();
							}
						}
						
						// Closing flushes the batch file, so a failure to write it fails here.
						out.close();
						copied = true;
						// Set only once a file is copied, so a batch whose sources have all
						// vanished is not moved.
						fileProcessed = true;
						log.log(300, "Wrote contents of '" + file.getFile() + "' to '" + tmpOutFile + "'");
					} else {
						log.log(800, "Source file '" + file.getFile() + "' no longer exists");
					}
				} catch (IOException e) {
					log.log(1000, "Exception writing temporary file '" + file.getFile() + "'", e);
					throw new MessagingException(e);
				} finally {
				
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							// Assume handled
						}
					}
					
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							// Assume handled
						}
					}
					
					// The message file is deleted only once its lines are all in the batch file;
					// after an IOException it stays.
					if (copied && file.getFile().exists()) {
						boolean deleted = file.getFile().delete();
						if (!deleted) {
							log.log(800, "Could not delete temporary file " + file.getFile());
						}
					}
				}
			}
	
			// Clearing after the loop means the next commit starts a new batch file.
			fileOutputs.clear();
		}
		
		// Move batched file to output dir.
		if (null != tmpOutFile && fileProcessed) {
			moveFileToOutputDir(tmpOutFile);
		} else {
			if (fileProcessed) {
				log.log(1000, "No output file defined.");
				throw new MessagingException("QueueWriteError", "Output file '" + tmpOutFile + "' was not created.");
			} else {
				log.log(300, "No files processed, not writing output file");
			}
		}
	}

	/**
	 * At startup we need to check whether there are any existing temp files which
	 * may have relict from previous run, we should process these.
	 */
	private void cleanExistingTempFiles() throws MessagingException {
		// The temp dir is set only once getOutputFile has run, so for a new session it is null and
		// this branch logs and does nothing.
		if (this.getTempDir() == null || !this.getTempDir().exists()) {
			log.log(800, "Temporary directory " + this.getTempDir() + " could not be found or does not exist.");
		} else if (null == this.getTempDir().listFiles() || this.getTempDir().listFiles().length <= 0) {
			log.log(300, "Temporary directory " + this.getTempDir() + " has no files to clean up.");
		} else {
			// Read temp files from queue temp dir and process them.
			for (File tmpFile : this.getTempDir().listFiles()) {
				// Move files into out dir, the next thread to pick up the output messages should process them.
				if (null != tmpFile && tmpFile.isFile()) {
					log.log(600, "Moving temporary file " + tmpFile + " to output directory.");
					// A move failure throws from here and so from the constructor.
					moveFileToOutputDir(tmpFile);
				}
			}
		}
	}

	/**
	 * Once the message file has been batched into the temp dir, we need to move it
	 * to the out dir.
	 * @param tmpOutFile The temp file to rename.
	 * @return true if successful.
	 * @throws MessagingException 
	 */
	private boolean moveFileToOutputDir(File tmpOutFile) throws MessagingException {
		if (null != tmpOutFile) {
			// Moves from <queue>/tmp to the sibling <queue>/out, e.g. q/tmp/a.txt to q/out/a.txt,
			// keeping the file name.
			File outFile = new File(tmpOutFile.getParentFile().getParent() + File.separatorChar + "out" + File.separatorChar + tmpOutFile.getName());
			
			boolean fileMoved = false;
			
			// Temp file renamed to output file.
			fileMoved = tmpOutFile.renameTo(outFile);
			if (!fileMoved) {
				log.log(300, "Could not move batched message file '" + tmpOutFile + "' to '" + outFile + "' - will retry in 50ms");
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Assume handled
				}
				// Try 1 more time, if this fails we really have a problem.
				fileMoved = tmpOutFile.renameTo(outFile);
			}
			
			if (!fileMoved) {
				log.log(1000, "Could not move batched message file '" + tmpOutFile + "' to '" + outFile + "'");
				throw new MessagingException("QueueWriteError", "Could not move batched message file '" + tmpOutFile + "' to '" + outFile + "'");
			} else {
				log.log(300, "Batched message file '" + tmpOutFile + "' moved to '" + outFile + "'");
				return fileMoved;
			}
		} else {
			return false;
		}
	}
	
}
