/*
 * Runs a message session over SFTP in which each queue is a remote directory tree under a root
 * queue directory, with in, messages, processed, tmp and out folders and a counter file. Writes
 * for a queue go into one zip upload in tmp, opened on first write and kept in a map keyed by
 * queue name; commit renames each zip into out, and rollback deletes it. A read returns the
 * lowest-numbered .msg file in messages. If there is none, it first moves or unpacks the oldest
 * XML or ZIP file from in into numbered .msg files, using the counter file. Acknowledging moves a
 * .msg file into processed. Each remote step opens its own sftp channel from the shared SSH
 * session, and subscriptions are stored as entities through a data access session.
 */
package com.lorvemex.messageService.sftp;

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
import com.lorvemex.core.utilities.Logger;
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
import com.lorvemex.messageService.message.DataMessage;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessageSerializer;
import com.lorvemex.messageService.message.Receipt;
import com.lorvemex.messageService.message.ZippedTextMessage;
import com.lorvemex.messageService.sftp.queues.SFTPMessageQueueReader;
import com.lorvemex.messageService.sftp.queues.SFTPMessageQueueWriter;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SFTPMessageServiceSession extends BaseMessageServiceSession implements ISFTPMessageServiceSession {

    /**
     * Suffix that marks queued message files in the messages folder; it is compared against the
     * upper-cased file extension, so ".msg" written by this class matches.
     */
    private static final String[] MESSAGE_EXTENSIONS = { "MSG"};
    /**
     * Input files picked up from in: an XML file is moved as one message, and a ZIP file is
     * unpacked into one message per entry.
     */
    private static final String[] ACCEPTED_EXTENSIONS = { "XML", "ZIP" };
    /**
     * Checked against the upper-cased file name, so "a.zip" and "A.Zip" are both unpacked.
     */
    private static final String ZIP_EXTENSION = ".ZIP";

    protected static final String OUT_DIR = "out";
    protected static final String TMP_DIR = "tmp";
    protected static final String IN_DIR = "in";
    protected static final String MESSAGES_DIR = "messages";
    protected static final String MESSAGE_EXTENSION = ".msg";
    protected static final String PROCESSED_DIR = "processed";

    protected static final String SFTP_PATH_SEPARATOR = "/";

    /**
     * Open zip uploads keyed by queue name, which is the message destination. Each one keeps its
     * sftp channel connected until commit or rollback, and both of those empty the map.
     */
    private Map<String, SFTPOutputFile> sftpFileOutputs = new HashMap<String, SFTPOutputFile>();
    /**
     * SSH session taken from the connection; every sftp channel is opened on it through
     * openCommand.
     */
    private Session session;
    private String remoteQueueDirectory;

    private static Logger log = Logger.getLogger(SFTPMessageServiceSession.class);

    /**
     * The SSH session and the remote root directory are read from the connection once here and
     * reused by every later call.
     */
    public SFTPMessageServiceSession(ISFTPMessageServiceConnection connection,
                                     AcknowledgementMethod acknowledgmentMethod) throws MessagingException {
        super(connection, acknowledgmentMethod);
        this.session = connection.getSFTPSession();
        this.remoteQueueDirectory = connection.getRemoteQueueDirectory();
    }

    @Override
    public IMessageReader<IMessage> getQueueReader(String queueName) throws QueueException
    {
        // Each call builds a new reader bound to this session and the given queue.
        return new SFTPMessageQueueReader(this, queueName);
    }

    @Override
    public IMessageWriter<IMessage> getQueueWriter(String queueName) throws QueueException
    {
        // Each call builds a new writer bound to this session and the given queue.
        return new SFTPMessageQueueWriter(this, queueName);
    }

    @Override
    public void commit() throws MessagingException
    {
        // Holds only the most recent failure; earlier failures in the same loop are only logged.
        MessagingException failure = null;
        for (SFTPOutputFile sftpFile : getSFTPFileOutputs().values()) {
            try {
                ChannelSftp command = sftpFile.getCommand();
                // Closing the ZipOutputStream writes the zip's central directory and closes the
                // upload stream, so the file is complete before it is renamed into out.
                sftpFile.getOut().close();
                String tmpFilePath = sftpFile.getRemoteTmpFilePath();
                // Only the last '/tmp/' segment (the one before the file name) becomes '/out/'.
                String outFilePath = tmpFilePath.replaceFirst(SFTP_PATH_SEPARATOR + TMP_DIR + SFTP_PATH_SEPARATOR + "(?=[^/]*$)", SFTP_PATH_SEPARATOR + OUT_DIR + SFTP_PATH_SEPARATOR);
                // Example: with root "/q/tmp" and queue "orders", "/q/tmp/orders/tmp/x.zip"
                // becomes "/q/tmp/orders/out/x.zip", and the root's own "tmp" is left unchanged.
                command.rename(tmpFilePath, outFilePath);  // move file from tmp
                command.disconnect();
            }
            catch (Throwable t)
            {
                log.log(1000, "Failed to close queue file output stream", t);
                // The channel is still disconnected after a failure; the remote tmp file stays
                // where it is.
                sftpFile.getCommand().disconnect();
                failure = new MessagingException("QueueWriteError", "Failed to commit queue file " + sftpFile.getRemoteTmpFilePath());
            }
        }
        // Cleared even when some outputs failed, so a later commit or rollback does not touch
        // these files again.
        getSFTPFileOutputs().clear();
        // Every output is tried before a failure is reported.
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void rollback() throws MessagingException
    {
        // Closes each zip and deletes its tmp file, so nothing reaches out. Errors are logged and
        // swallowed, and unlike commit this method throws nothing for them.
        for (SFTPOutputFile sftpFile : getSFTPFileOutputs().values()) {
            try {
                ChannelSftp command = sftpFile.getCommand();
                sftpFile.getOut().close();
                command.rm(sftpFile.getRemoteTmpFilePath());  // remove file on rollback
                command.disconnect();
            }
            catch (Throwable t)
            {
                log.log(1000, "Failed to close queue file output stream", t);
                sftpFile.getCommand().disconnect();
            }
        }
        getSFTPFileOutputs().clear();
    }

    /**
     * Moves "<messageId>.msg" from messages to processed on a fresh channel. The id must match a
     * file name produced by read, such as 12 for "12.msg". If that file is missing, the rename
     * fails and the error is wrapped in a MessagingException.
     */
    public void acknowledge(String queueName, long messageId) throws MessagingException {
        String remoteProcessedDirectoryPath = remoteQueueDirectory + SFTP_PATH_SEPARATOR + queueName + SFTP_PATH_SEPARATOR + PROCESSED_DIR;

        String remoteMessagesDirectoryPath = remoteQueueDirectory + SFTP_PATH_SEPARATOR + queueName + SFTP_PATH_SEPARATOR + MESSAGES_DIR;

        ChannelSftp command = null;
        try {
            command = openCommand();

            // create folders if not exist
            if(!exists(command, remoteProcessedDirectoryPath)) {
                createRemoteDirectories(command, remoteProcessedDirectoryPath);
            }
            if(!exists(command, remoteMessagesDirectoryPath)) {
                createRemoteDirectories(command, remoteMessagesDirectoryPath);
            }

            // move message from 'messages' to 'processed' folder
            command.rename(remoteMessagesDirectoryPath + "/"+ messageId + MESSAGE_EXTENSION,
                    remoteProcessedDirectoryPath + "/" + messageId + MESSAGE_EXTENSION);

        } catch (Exception ce) {
            throw new MessagingException(ce);
        } finally {
            if(command != null) {
                command.disconnect();
            }
        }
    }

    /**
     * Returns null when neither messages nor in holds a matching file. The channel opened here is
     * disconnected in finally, on early returns as well.
     */
    public IMessage read(String queueName) throws MessagingException {
        // 1. return the first message in the 'messages' folder if there is one
        // 2. otherwise move the oldest input file from 'in' into 'messages', numbered by the 'counter' file
        // 3. return the first message in the 'messages' folder

        String remoteInDirectoryPath = remoteQueueDirectory + SFTP_PATH_SEPARATOR + queueName + SFTP_PATH_SEPARATOR + IN_DIR;
        String remoteProcessedDirectoryPath = remoteQueueDirectory + SFTP_PATH_SEPARATOR + queueName + SFTP_PATH_SEPARATOR + PROCESSED_DIR;
        String remoteMessagesDirectoryPath = remoteQueueDirectory + SFTP_PATH_SEPARATOR + queueName + SFTP_PATH_SEPARATOR + MESSAGES_DIR;

        ChannelSftp command = null;
        try {
            command = openCommand();

            // create folders if not exist
            if(!exists(command, remoteInDirectoryPath)) {
                createRemoteDirectories(command, remoteInDirectoryPath);
            }
            if(!exists(command, remoteProcessedDirectoryPath)) {
                createRemoteDirectories(command, remoteProcessedDirectoryPath);
            }
            if(!exists(command, remoteMessagesDirectoryPath)) {
                createRemoteDirectories(command, remoteMessagesDirectoryPath);
            }

            // Read before messages is checked, although it is only used when an input file is
            // moved. A missing counter file gives 0, so the first message becomes "0.msg".
            long counter = readNextCounter(queueName, command);

            // list all messages 'messages' folder
            IMessage message = readFromMessages(queueName, remoteMessagesDirectoryPath, command);
            if (message != null) {
                return message;
            }

            // list all files 'in' folder
            List<LsEntry> inDirEntries = filterFilesByExtension(command, remoteInDirectoryPath, Arrays.asList(ACCEPTED_EXTENSIONS));
            // Sorts oldest first by modification time. Collections.sort is stable, so files with
            // equal times keep their listing order.
            Collections.sort(inDirEntries, new Comparator<LsEntry>() {
                public int compare(LsEntry o1, LsEntry o2) {
                    return Long.valueOf(o1.getAttrs().getMTime())
                            .compareTo(Long.valueOf(o2.getAttrs().getMTime()));
                }
            });

            // Reached only when messages was empty, so an empty in folder means the queue is
            // empty.
            if(inDirEntries.size() <= 0) {
                // no messages available
                return null;
            }

            // get first input file - oldest
            String remoteInFileName = inDirEntries.get(0).getFilename();

            if(remoteInFileName.toUpperCase().endsWith(ZIP_EXTENSION)) {
                // pre process zip input file
                counter = preProcessZipInput(counter, remoteMessagesDirectoryPath, remoteProcessedDirectoryPath, remoteInDirectoryPath, remoteInFileName, command);
            } else {
                // move single message from 'in' to 'messages' folder
                String in = remoteInDirectoryPath + "/" + inDirEntries.get(0).getFilename();
                // Post-increment: with counter 7 the file becomes "7.msg", and 8 is written back
                // afterwards.
                command.rename(in, remoteMessagesDirectoryPath + "/" + (counter++) + MESSAGE_EXTENSION);
            }

            // Written only after the move or unpack has succeeded; if either throws, the stored
            // counter is unchanged.
            writeCounter(queueName, counter, command);

            // read updated messages list
            message = readFromMessages(queueName, remoteMessagesDirectoryPath, command);
            if (message != null) {
                return message;
            }

        }  catch (Exception ce) {
            throw new MessagingException(ce);
        } finally {
            if(command != null) {
                command.disconnect();
            }
        }

        return null;
    }

    /**
     * Returns the zip upload for a queue, creating it on first use: it makes the tmp and out
     * folders, starts an upload of a new zip file into tmp and registers it in the map. On success
     * the channel is left connected, because commit or rollback closes it.
     */
    private SFTPOutputFile getSFTPOutputFile(String queueName) throws MessagingException
    {
        String remoteTmpDirectoryPath = remoteQueueDirectory + SFTP_PATH_SEPARATOR + queueName + SFTP_PATH_SEPARATOR + TMP_DIR;
        String remoteOutDirectoryPath = remoteQueueDirectory + SFTP_PATH_SEPARATOR + queueName + SFTP_PATH_SEPARATOR + OUT_DIR;

        if (!getSFTPFileOutputs().keySet().contains(queueName)) {
            ChannelSftp command = null;
            try {

                command = openCommand();

                // create tmp and out folders if not exist
                if(!exists(command, remoteTmpDirectoryPath)) {
                    createRemoteDirectories(command, remoteTmpDirectoryPath);
                }
                if(!exists(command, remoteOutDirectoryPath)) {
                    createRemoteDirectories(command, remoteOutDirectoryPath);
                }

                String tmpFile = remoteTmpDirectoryPath + SFTP_PATH_SEPARATOR + BaseFileUtils.getUniqueFilename("zip");
                OutputStream os = command.put(tmpFile);
                // Each message becomes one entry of this zip, added by write.
                OutputStream out = new ZipOutputStream(os);

                SFTPOutputFile sftpFile = new SFTPOutputFile(tmpFile, out, command);
                getSFTPFileOutputs().put(queueName, sftpFile);
                return sftpFile;
            }
            catch (Exception e)
            {
                // The channel is disconnected here only on failure, because nothing else will
                // reach it.
                if (command != null) {
                    command.disconnect();
                }
                throw new MessagingException(e, "QueueWriteError", "Failed to create zip output stream for " + queueName);
            }
        }

        return getSFTPFileOutputs().get(queueName);
    }

    /**
     * Adds the message as a new entry in its destination queue's zip. Nothing appears in out until
     * commit renames the zip. Any failure, including one while opening the zip, is wrapped with
     * the destination in the message.
     */
    public void write(IMessage message) throws MessagingException
    {
        try
        {
            SFTPOutputFile sftpFile = getSFTPOutputFile(message.getDestination());
            OutputStream out = sftpFile.getOut();
            if (out instanceof ZipOutputStream)
            {
                // getShortFileId and getFileId read the UUID set here, so this call must come
                // first. Before any call they would throw a NullPointerException.
                sftpFile.newFileId();
                // The message id is the low 64 bits of the entry's random UUID, and the entry name
                // is the full UUID string, so the two stay linked.
                message.setMessageId(sftpFile.getShortFileId());
                ((ZipOutputStream)out).putNextEntry(new ZipEntry(sftpFile.getFileId()));
                if (message instanceof ITextMessage)
                {
                    // A text message stores only its text as UTF-8 bytes; any other message is
                    // stored as its MessageSerializer bytes.
                    out.write(((ITextMessage)message).getText().getBytes("UTF-8"));
                }
                else
                {
                    out.write(new MessageSerializer().getBytes(message));
                }
                ((ZipOutputStream)out).closeEntry();
            }
            else
            {
                out.write(new MessageSerializer().getBytes(message));
            }
        }
        catch (Exception e)
        {
            throw new MessagingException(e, "QueueWriteError", "Failed to write message to queue " + message.getDestination());
        }
    }

    @Override
    public void subscribeToQueue(String queueName) throws MessagingException
    {
        IDataAccessSession session = null;
        try
        {
            // A session is opened only when none is open in the context. Otherwise session stays
            // null, so only a session opened here is passed to safeClose.
            if (!DataAccessContext.isSessionOpen())
            {
                session = DataAccessContext.openSession();
            }

            IActiveSubscription subscription = (IActiveSubscription)EntityFactory.getInstance().getEntityByName(ActiveSubscription.ENTITY_QNAME);
            subscription.setClientId(getConnection().getClientId());
            subscription.setQueueName(queueName);
            subscription.setSubscriptionDate(DateUtils.getNow());

            IActiveSubscriptionServer server = (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);

            // Saved only when no subscription with the same key exists, so subscribing twice
            // leaves a single record.
            if (!server.checkExists(subscription.getKey()))
            {
                server.save(subscription);
            }
        }
        catch (Exception e)
        {
            throw new MessagingException(e);
        }
        finally
        {
            DatabaseUtils.safeClose(session);
        }
    }

    @Override
    public void unsubscribeToQueue(String queueName) throws MessagingException
    {
        IDataAccessSession session = null;
        try
        {
            // Same rule as subscribeToQueue: only a session opened here is passed for closing.
            if (!DataAccessContext.isSessionOpen())
            {
                session = DataAccessContext.openSession();
            }

            // The key is built from the connection's client id and the queue name, then deleted
            // through the entity server.
            IActiveSubscriptionKey key = new ActiveSubscriptionKey(getConnection().getClientId(), queueName);
            IActiveSubscriptionServer server = (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
            server.delete(key);
        }
        catch (Exception e)
        {
            throw new MessagingException(e);
        }
        finally
        {
            DatabaseUtils.safeClose(session);
        }
    }

    @Override
    public IDataMessage createDataMessage() throws MessagingException
    {
        return new DataMessage();
    }

    @Override
    public ITextMessage createTextMessage() throws MessagingException
    {
        // read builds its messages through this method, so messages it returns are
        // ZippedTextMessage instances.
        return new ZippedTextMessage();
    }

    @Override
    public IReceipt createReceiptMessage() throws MessagingException
    {
        return new Receipt();
    }

    protected Map<String, SFTPOutputFile> getSFTPFileOutputs()
    {
        return this.sftpFileOutputs;
    }

    /**
     * Decodes the counter file with ByteUtils.byteArrayToLong, while writeCounter encodes it with
     * longToByteArray, so the two formats must stay paired. A missing file yields 0.
     */
    private long readNextCounter(String queueName, ChannelSftp command) throws SftpException, IOException {
        long counter = 0;
        String counterPath = remoteQueueDirectory + SFTP_PATH_SEPARATOR + queueName + SFTP_PATH_SEPARATOR + "counter";
        byte[] bytes = new byte[64];
        if(exists(command, counterPath)) {
            InputStream inputStream = command.get(counterPath);

            inputStream.read(bytes);
            counter = ByteUtils.byteArrayToLong(bytes);
            inputStream.close();
        }

        return counter;
    }

    /**
     * Overwrites the counter file with the encoded value. The upload stream is closed in finally,
     * even when the write throws.
     */
    private void writeCounter(String queueName, long counter, ChannelSftp command) throws IOException, SftpException {
        String counterPath = remoteQueueDirectory + SFTP_PATH_SEPARATOR + queueName + SFTP_PATH_SEPARATOR + "counter";
        OutputStream out = null;

        try {
            out = command.put(counterPath);
            out.write(ByteUtils.longToByteArray(counter));
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Takes the lowest-numbered .msg file and loads its text into a new text message. For "12.msg"
     * the id is 12, the correlation id is "12.msg" and the sender is the queue name. A .msg name
     * whose stem is not a number makes Long.valueOf throw NumberFormatException while sorting.
     */
    private IMessage readFromMessages(String queueName, String messagesDir, ChannelSftp command) throws IOException, MessagingException, PropertyValidationException, SftpException {
        List<LsEntry> fileNameList = filterFilesByExtension(command, messagesDir, Arrays.asList(MESSAGE_EXTENSIONS));
            if (fileNameList.size() > 0) {
                // Names are compared by their number, so "9.msg" sorts before "10.msg".
                Collections.sort(fileNameList, new Comparator<LsEntry>() {
                    public int compare(LsEntry o1, LsEntry o2) {
                        return Long.valueOf(o1.getFilename().substring(0, o1.getFilename().lastIndexOf('.')))
                                .compareTo(Long.valueOf(o2.getFilename().substring(0, o2.getFilename().lastIndexOf('.'))));
                    }
                });

                String firstFileName = fileNameList.get(0).getFilename();
                String text = BaseFileUtils.loadFromFile(command.get(messagesDir + "/" + firstFileName));
                ITextMessage message = createTextMessage();
                message.setMessageId(Long.parseLong(firstFileName.substring(0, firstFileName.lastIndexOf('.'))));
                message.setCorrelationId(firstFileName);
                message.setSender(queueName);
                message.setText(text);
                // Under auto-acknowledge the file goes to processed before returning, through
                // acknowledge on its own channel. Otherwise it stays in messages, and each read
                // returns it again until acknowledge is called.
                if (getAcknowledgementMethod() == AcknowledgementMethod.AUTO_ACKNOWLEDGE) {
                    acknowledge(queueName, message.getMessageId());
                }

                return message;
            }
            return null;
    }

    /**
     * Writes each zip entry to its own numbered .msg file in messages, then moves the zip to
     * processed and returns the next free number. Example: counter 5 and three entries give
     * "5.msg", "6.msg" and "7.msg", and 8 is returned. The download stream stays open on command
     * the whole time, so the files are written through a second channel.
     */
    private long preProcessZipInput(long counter, String messagesDir, String processedDir, String inDir, String fileName, ChannelSftp command) throws FileNotFoundException, IOException, SftpException, JSchException {
        ZipInputStream zipIn = null;
        ChannelSftp writeCommand = null;
        try {
            zipIn = new ZipInputStream(command.get(inDir + "/" + fileName));
            ZipEntry entry = null;
            byte[] buffer = new byte[2048];
            writeCommand = openCommand();
            // Entry names are ignored, and each entry yields one file in order. A directory entry
            // has no data, so it produces an empty .msg file.
            while ((entry = zipIn.getNextEntry()) != null) {

                OutputStream output = null;
                try {
                    output = writeCommand.put(messagesDir + "/" + (counter++) + MESSAGE_EXTENSION);

                    int len = 0;
                    while ((len = zipIn.read(buffer)) > 0) {
                        output.write(buffer, 0, len);
                    }
                }
                finally {
                    if(output != null) {
                        output.close();
                    }
                }
            }
        } finally {
            if(zipIn != null) {
                zipIn.close();
            }
            if(writeCommand != null) {
                writeCommand.disconnect();
            }
        }

        // move input file to processed folder
        command.rename(inDir + "/" + fileName, processedDir + "/" + fileName);

        return counter;
    }

    /**
     * Lists a folder and keeps the non-directory entries whose last extension, upper-cased, is in
     * the given list. Names without a dot are dropped.
     */
    private List<LsEntry> filterFilesByExtension(ChannelSftp command, String folderPath, List<String> extensions) throws SftpException {
        // ls returns a raw Vector, so elements that are not LsEntry are skipped below.
        Vector ls = command.ls(folderPath);

        List<LsEntry> filteredFileNameList = new ArrayList<LsEntry>();
        for (Object lsEntry : ls) {
            if (lsEntry instanceof LsEntry) {
                LsEntry entry = (LsEntry) lsEntry;
                if (!entry.getAttrs().isDir()) {
                    // Only the text after the last dot is checked, so "a.b.xml" counts as XML and
                    // "a.xml.zip" as ZIP.
                    String[] splitFileName = entry.getFilename().split("\\.");

                    if (splitFileName.length > 1 && extensions.contains(splitFileName[splitFileName.length - 1].toUpperCase())) {
                        filteredFileNameList.add(entry);
                    }
                }
            }
        }

        return filteredFileNameList;
    }

    /**
     * Walks the path one segment at a time, listing each parent and creating the next folder only
     * if no directory of that name is listed. Example: "/q/orders/in" splits into "", "q",
     * "orders", "in"; "/" is checked for q, "/q/" for orders and "/q/orders/" for in.
     */
    private void createRemoteDirectories(ChannelSftp command, String path) throws SftpException {

        String[] folders = path.split(SFTP_PATH_SEPARATOR);
        if(folders[0].isEmpty()) {
            folders[0] = SFTP_PATH_SEPARATOR;
        } else {
            // A relative path is built up from the working directory, as "./a/", "./a/b/".
            folders = ("." + SFTP_PATH_SEPARATOR + path).split(SFTP_PATH_SEPARATOR);
            folders[0] = "." + SFTP_PATH_SEPARATOR;
        }
        String fullPath = folders[0];
        for (int i = 1; i< folders.length; i++) {
            Vector ls = command.ls(fullPath);
            boolean isExist = false;
            for (Object lsEntry : ls) {
                if (lsEntry instanceof LsEntry) {
                    LsEntry e = (LsEntry) lsEntry;
                    if (e.getAttrs().isDir() && e.getFilename().equals(folders[i])) {
                        isExist = true;
                    }
                }
            }
            // Empty segments, such as those from a doubled or trailing slash, are appended to the
            // path but never passed to mkdir.
            if(!isExist && !folders[i].isEmpty()) {
                command.mkdir(fullPath + folders[i]);
            }
            fullPath = fullPath + folders[i] + SFTP_PATH_SEPARATOR;
        }
    }

    //Checking remote file existance. If remote file exist, return true.
    private boolean exists(ChannelSftp channelSftp, String path) throws SftpException
    {
        Vector res = null;
        try
        {
            res = channelSftp.ls(path);
        }
        catch (SftpException e)
        {
            // Any other SFTP error is rethrown.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
            {   //File doesn't exist
                return false;
            }
            throw e;
        }
        // A path counts as existing only when ls succeeds with a non-empty listing; an empty
        // listing is treated as absent.
        return res != null && !res.isEmpty();
    }

    /**
     * Holds one queue's open zip upload: its tmp path, the stream, the channel carrying it, and
     * the UUID of the current entry, which newFileId replaces for each message.
     */
    public class SFTPOutputFile
    {
        private OutputStream out = null;
        private UUID fileId = null;
        private String remoteTmpFilePath = null;
        private ChannelSftp command = null;
        public SFTPOutputFile(String remoteFilePath, OutputStream fos, ChannelSftp command) {
            this.remoteTmpFilePath = remoteFilePath;
            this.command = command;
            this.out = fos;
        }

        public void newFileId()
        {
            this.fileId = UUID.randomUUID();
        }

        public long getShortFileId()
        {
            // The low 64 bits of the UUID, which can be negative.
            return this.fileId.getLeastSignificantBits();
        }

        public String getFileId()
        {
            return this.fileId.toString();
        }

        public OutputStream getOut() {
            return out;
        }

        public void setOut(OutputStream out) {
            this.out = out;
        }

        public String getRemoteTmpFilePath() {
            return remoteTmpFilePath;
        }

        public void setRemoteTmpFilePath(String remoteTmpFilePath) {
            this.remoteTmpFilePath = remoteTmpFilePath;
        }

        public ChannelSftp getCommand() {
            return command;
        }

        public void setCommand(ChannelSftp command) {
            this.command = command;
        }
    }

    /**
     * Opens and connects a new sftp channel on the shared session on every call. The caller owns
     * the channel and must disconnect it.
     */
    private ChannelSftp openCommand() throws JSchException {
        Channel channel = session.openChannel("sftp");
        channel.connect();
        return (ChannelSftp) channel;
    }
}
