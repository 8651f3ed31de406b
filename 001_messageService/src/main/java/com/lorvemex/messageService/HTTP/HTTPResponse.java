/*
 * Writes and reads a response's code as an extra header field placed after the base message
 * header. The field is a 4-byte length followed by the enum name in UTF-8, and a null code is
 * written as length 0.
 */
package com.lorvemex.messageService.HTTP;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The definition for an HTTP protocol response.
 */
public class HTTPResponse extends HTTPMessage
{
    private static final long serialVersionUID = 1L;
    
    /**
     * A parsed header with length 0 leaves the code unchanged, so a new object keeps NONE rather
     * than null.
     */
    private ResponseCode responseCode = ResponseCode.NONE;
    
    public ResponseCode getResponseCode()
    {
        return responseCode;
    }
    
    public void setResponseCode(ResponseCode responseCode)
    {
        this.responseCode = responseCode;
    }
    
    @Override
    protected void addHeaderBytes(DataOutputStream dos) throws IOException
    {
        super.addHeaderBytes(dos);
        
        if (responseCode != null)
        {
            byte[] responseCodeBytes = responseCode.name().getBytes("UTF-8");
            dos.writeInt(responseCodeBytes.length);
            dos.write(responseCodeBytes);
        }
        else
            dos.writeInt(0);
    }
    
    @Override
    protected void parseHeaderBytes(DataInputStream dis) throws IOException
    {
        super.parseHeaderBytes(dis);
        
        int length = dis.readInt();
        // The limit is the longest ResponseCode name, 7 bytes for SUCCESS and NO_DATA. For
        // example, a length of 8 throws IOException before any name bytes are read.
        if (length > maxResponseCodeNameLength())
            throw new IOException("Invalid response code length: " + length);
        if (length > 0)
        {
            byte[] responseCodeBytes = new byte[length];
            dis.readFully(responseCodeBytes);
            responseCode = ResponseCode.valueOf(new String(responseCodeBytes, "UTF-8"));
        }
    }
    
    private static int maxResponseCodeNameLength() throws IOException
    {
        int max = 0;
        for (ResponseCode code : ResponseCode.values())
            max = Math.max(max, code.name().getBytes("UTF-8").length);
        return max;
    }
}
