/*
 * Carries a queue name, a client id and a byte payload, and converts them to and from a
 * length-prefixed binary frame. writeBytes writes an int header length, then the header bytes
 * built by addHeaderBytes, then an int payload length and the payload. readBytes consumes the same
 * layout in the same order, so both ends must agree on it. The header is cut out by its length
 * prefix and parsed from an in-memory copy, and the two header methods are protected so subclasses
 * can override them to add fields. For example, queue "q", no client id and data {1,2} give int 9,
 * then int 1, 'q', int 0, then int 2, 1, 2.
 */
package com.lorvemex.messageService.HTTP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HTTPMessage {
	
	private static final long serialVersionUID = 1L;

	private String queueName = null;
	private String clientId = null;
	private byte[] data = null;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}



	public String getQueueName() {
		return queueName;
	}
	
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
    public void readBytes(DataInputStream in) throws IOException {
    	readHeader(in);
    	readData(in);
    }
    
	public void writeBytes(DataOutputStream out) throws IOException {
		writeHeader(out);
		writeData(out);
	}


	/**
	 * The length prefix only chooses between null and a payload. The bytes are gathered in 1 KB
	 * reads until the stream reports end of input, so everything after the prefix becomes the
	 * data.
	 */
	private void readData(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length > 0) {
		    byte[] bytes = new byte[1024];
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    int len = in.read(bytes);
		    while (len != -1) {
		        bos.write(bytes, 0, len);
		        len = in.read(bytes);
		    }			
			this.data = bos.toByteArray();
		} else {
			this.data = null;
		}
	}

	/**
	 * A negative length, or a header shorter than announced, fails with IOException before any
	 * field is parsed.
	 */
	private void readHeader(DataInputStream in) throws IOException {
		int headerLength = in.readInt();
		if (headerLength < 0) {
			throw new IOException("Invalid header length " + headerLength + ".");
		}
		byte[] header = readUpTo(in, headerLength);
		int read = header.length;
		if (read != headerLength) {
			throw new IOException("Incomplete data sent. Header should be " + headerLength + "bytes but " + read + "bytes were read.");
		}
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(header));
		parseHeaderBytes(dis);
	}

	/**
	 * Returns up to length bytes, and fewer only if the stream ends first. Each read asks for at
	 * most min(1024, remaining), so 2500 bytes take at least three reads: 1024, 1024 and 452.
	 */
	private static byte[] readUpTo(DataInputStream in, int length) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 1024));
		byte[] buffer = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			int len = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (len == -1) {
				break;
			}
			bos.write(buffer, 0, len);
			remaining -= len;
		}
		return bos.toByteArray();
	}


	private void writeData(DataOutputStream out) throws IOException {
		if (this.data == null) {
			out.writeInt(0);
		} else {
			out.writeInt(this.data.length);
			out.write(this.data);
		}
	}


	/**
	 * The header is built in a buffer first because its byte count must be written ahead of it.
	 */
	private void writeHeader(DataOutputStream out) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		addHeaderBytes(dos);
		byte[] headerBytes = bos.toByteArray();
		out.writeInt(headerBytes.length);
		out.write(headerBytes);
	}

	/**
	 * Each string is written as an int UTF-8 byte count followed by its bytes. A null string is
	 * written as a count of 0, which reads back as no value.
	 */
	protected void addHeaderBytes(DataOutputStream dos) throws IOException {
		if (queueName != null) {
			byte[] queueNameBytes = queueName.getBytes("UTF-8");
			dos.writeInt(queueNameBytes.length);
			dos.write(queueNameBytes);
		} else {
			dos.writeInt(0);
		}

		if (clientId != null) {
			byte[] clientIdBytes = clientId.getBytes("UTF-8");
			dos.writeInt(clientIdBytes.length);
			dos.write(clientIdBytes);
		} else {
			dos.writeInt(0);
		}		
	}
	
	/**
	 * available() on the header copy is the number of header bytes left, so a field length that
	 * runs past the end of the header is refused. A length of 0 or less leaves the field
	 * unchanged.
	 */
	protected void parseHeaderBytes(DataInputStream dis) throws IOException {
		int queueNameLength = dis.readInt();
		if(queueNameLength > 0) {
			if (queueNameLength > dis.available()) {
				throw new IOException("Invalid queue name length " + queueNameLength + ".");
			}
			byte[] queueNameBytes = new byte[queueNameLength];
			dis.read(queueNameBytes);
			queueName = new String(queueNameBytes, "UTF-8");
		}
		
		int clientIdLength = dis.readInt();
		if(clientIdLength > 0) {
			if (clientIdLength > dis.available()) {
				throw new IOException("Invalid client id length " + clientIdLength + ".");
			}
			byte[] clientIdBytes = new byte[clientIdLength];
			dis.read(clientIdBytes);
			clientId = new String(clientIdBytes, "UTF-8");
		}
	}
}
