/*
 * Writes and reads a request's operation as an extra header field placed after the base message
 * header. The field is a 4-byte length followed by the enum name in UTF-8, and length 0 stands for
 * no operation.
 */
package com.lorvemex.messageService.HTTP;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The definition for an HTTP protocol request.
 */
public class HTTPRequest extends HTTPMessage
{
    private static final long serialVersionUID = 1L;
    
    private Operation operation = null;
    
    public Operation getOperation()
    {
        return operation;
    }
    
    public void setOperation(Operation operation)
    {
        this.operation = operation;
    }
    
    @Override
    protected void addHeaderBytes(DataOutputStream dos) throws IOException
    {
        super.addHeaderBytes(dos);
        
        if (operation != null)
        {
            byte[] operationBytes = operation.name().getBytes("UTF-8");
            dos.writeInt(operationBytes.length);
            dos.write(operationBytes);
        }
        else
            dos.writeInt(0);
    }
    
    @Override
    protected void parseHeaderBytes(DataInputStream dis) throws IOException
    {
        // The base header is read first, matching the order in which addHeaderBytes writes it, so
        // the length read next is the operation field.
        super.parseHeaderBytes(dis);
        
        // Lengths above the longest Operation name (11 bytes, for UNSUBSCRIBE) are rejected before
        // any buffer is allocated. A name of valid length that matches no constant makes valueOf
        // throw IllegalArgumentException.
        int length = dis.readInt();
        if (length > maxOperationNameLength())
            throw new IOException("Invalid operation length: " + length);
        if (length > 0)
        {
            byte[] operationBytes = new byte[length];
            dis.readFully(operationBytes);
            operation = Operation.valueOf(new String(operationBytes, "UTF-8"));
        }
    }
    
    private static int maxOperationNameLength() throws IOException
    {
        int max = 0;
        for (Operation op : Operation.values())
            max = Math.max(max, op.name().getBytes("UTF-8").length);
        return max;
    }
}
