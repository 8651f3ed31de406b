/*
 * Writes each message as raw bytes onto the end of a per-queue file named by the current date, and
 * keeps one open stream per queue until the transaction ends. getOutputFile opens that stream on
 * the first write to a queue and records the file's length at that moment in startLengths. write
 * then appends the bytes: text messages as UTF-8, any other message in serialized form. commit
 * only closes the streams, because the bytes were appended as they were written; rollback
 * truncates each file back to its recorded length. Both methods empty the stream map, so the next
 * write reopens the file and records a fresh start length.
 */
package com.lorvemex.messageService.append;

import com.lorvemex.core.utilities.DateUtils;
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
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class AppendFileMessageServiceSession extends FileMessageServiceSession
{
    private static Logger log = Logger.getLogger(AppendFileMessageServiceSession.class);
    /**
     * Holds each queue's file length from the moment its stream was opened, keyed like the stream
     * map. Example: a file holds 500 bytes, this transaction appends 120, and rollback sets the
     * file back to 500 bytes.
     */
    private Map<String, Long> startLengths = new HashMap<String, Long>();

    /**
     * @param connection
     * @param acknowledgmentMethod
     * @throws MessagingException
     */
    public AppendFileMessageServiceSession(IFileMessageServiceConnection connection,
            AcknowledgementMethod acknowledgmentMethod) throws MessagingException
    {
        super(connection, acknowledgmentMethod);
        
    }
    
    /**
     * @see com.lorvemex.messageService.file.FileMessageServiceSession#commit()
     */
    public void commit() throws MessagingException 
    {
        // Commit only closes the open streams; the bytes are already appended.
        Map<String, FileMessageServiceSession.OutputFile> fileOutputs = getFileOutputs();

        for (Map.Entry<String, FileMessageServiceSession.OutputFile> entry : fileOutputs.entrySet())
        {
            FileMessageServiceSession.OutputFile file = entry.getValue();
            
            try
            {
                // A close failure is logged rather than thrown, so the remaining streams are still
                // closed and the map is still cleared.
                file.getOut().close();
            } 
            catch (Throwable t)
            {
                log.log(1000, "Failed to close queue file output stream", t);
            }
        }
        // With the map cleared, the next write opens the file again, and if the date has changed
        // by then it picks a new file name.
        fileOutputs.clear();
    }

    /**
     * Cuts each file back to its length before this transaction's first write, so what earlier
     * commits appended stays.
     */
    public void rollback() throws MessagingException
    {
        for (Map.Entry<String, FileMessageServiceSession.OutputFile> entry : getFileOutputs().entrySet())
        {
            try
            {
                // The stream is closed before the length is changed, so it no longer holds the
                // file open when it is truncated.
                entry.getValue().getOut().close();
                RandomAccessFile raf = new RandomAccessFile(entry.getValue().getFile(), "rw");
                // Mode rw allows setLength to shrink the file to the length recorded when this
                // transaction first wrote to it.
                raf.setLength(startLengths.get(entry.getKey()));
                raf.close();
            } 
            catch (Throwable t)
            {
                log.log(1000, "Failed to roll back queue file " + entry.getValue().getFile(), t);
            }
        }
        getFileOutputs().clear();
    }

    private FileMessageServiceSession.OutputFile getOutputFile(String queueName) throws MessagingException
    {
        FileMessageServiceSession.OutputFile file;
        String keyName = queueName;
        
        // Only the first write to a queue in a transaction opens a stream; later writes to that
        // queue reuse the stored one.
        if (!getFileOutputs().keySet().contains(keyName))
        {
            File outFile = null;
            OutputStream fos = null;
        
            try
            {
                File outDir = new File(getQueueDir() + File.separatorChar + queueName + File.separatorChar + "out");
                
                if(!outDir.exists())
                {
                    outDir.mkdirs();
                }

                outFile = new File(outDir.getPath() + File.separatorChar + DateUtils.formatYYYYMMDD(DateUtils.getNow()) + ".txt");
                // The length is read before the stream opens. A file that does not exist yet
                // reports 0, so rollback empties the file that the stream created.
                startLengths.put(keyName, outFile.length());
                // Append mode keeps the existing content and puts new bytes at the end.
                fos = new FileOutputStream(outFile,true);
                file = new FileMessageServiceSession.OutputFile(outFile, fos);
                getFileOutputs().put(keyName, file);
            } 
            catch (FileNotFoundException e)
            {
                throw new MessagingException(e, "QueueWriteError",
                        "Failed to create file output stream for " + queueName);
            }
        } else
        {
            file = getFileOutputs().get(keyName);
        }
        return file;
    }
    
    public void write(IMessage message) throws MessagingException
    {
        FileMessageServiceSession.OutputFile file = getOutputFile(message.getDestination());
    
        try 
        {
            OutputStream os = file.getOut();
            
            if (message instanceof ITextMessage)
            {
                String text = ((ITextMessage)message).getText();
                // No separator is written between messages, so successive messages sit back to
                // back in the file.
                os.write(text.getBytes("UTF-8"));
            } else
            {
                os.write(new MessageSerializer().getBytes(message));
            } 
        } catch (Exception e)
        {
            throw new MessagingException(e, "QueueWriteError",
                    "Failed to write message to queue " + message.getDestination());
        }
    }
}
