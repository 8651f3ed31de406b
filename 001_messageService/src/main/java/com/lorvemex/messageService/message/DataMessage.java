package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * A message.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataMessage", namespace = "http://www.lorvemex.com/core", propOrder = {"data"})
@XmlRootElement(name = DataMessage.ENTITY_NAME, namespace = "http://www.lorvemex.com/core")
public class DataMessage extends Message implements IDataMessage<IMessageKey> {

	private static final long serialVersionUID = 1L;
	
	public static final String ENTITY_NAME = "dataMessage";
	public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", ENTITY_NAME, "core");
	
	private byte[] data = null;

	/**
	 * Initialise this message to equal otherMessage
	 * This initialises:
	 * - expiryTime
	 * - destination
	 * - sender
	 * - replyTo
	 * - correlationId
	 * - data
	 * @param otherMessage
	 */
	public void initialise(IMessage<IMessageKey> otherMessage) {
		super.initialise(otherMessage);
		// Data is copied only from another data message; otherwise the current data is kept. The
		// array is shared, not cloned.
		if(otherMessage instanceof IDataMessage<?>) {
			this.data = ((IDataMessage<?>)otherMessage).getData();
		}
	}
	
	/**
	 * @see com.lorvemex.messageService.message.IDataMessage#setData(byte[])
	 */
	public void setData(byte[] data) throws PropertyValidationException {
		this.data = data;
	}
	/**
	 * @see com.lorvemex.messageService.message.IDataMessage#getData()
	 */
	public byte[] getData() {
		return this.data;
	}
	@Override
	public QName getEntityQName() {
		return ENTITY_QNAME;
	}
	

	/**
	 * Convert this object to a byte array so it can be sent over a network
	 * @param dos
	 * @throws IOException
	 */
	protected void addBytes(DataOutputStream dos) throws IOException {
		// The layout is the base fields, then a four-byte length, then the bytes; parseBytes must
		// read them in the same order.
		super.addBytes(dos);
		// Data never set is written as no bytes.
		dos.writeInt(this.data == null ? 0 : this.data.length);
		if (this.data != null) {
			dos.write(this.data);
		}
	}
	
	/**
	 * Read data from the input stream and put it into this object
	 * @param dis
	 * @throws IOException
	 */
	protected void parseBytes(DataInputStream dis) throws IOException {
		super.parseBytes(dis);
		// Get data length
		int len = dis.readInt();
		// Read data into array
		this.data = readData(dis, len);
	}

	/**
	 * Read len bytes from the input stream, growing the buffer only as data arrives
	 * @param dis
	 * @param len
	 * @return the bytes read
	 * @throws IOException
	 */
	private static byte[] readData(DataInputStream dis, int len) throws IOException {
		// A negative length can only come from corrupt input, so it is rejected before any
		// allocation.
		if (len < 0) {
			throw new IOException("Invalid data length: " + len);
		}
		// The buffer grows as bytes arrive, so a huge claimed length allocates at most 8192 bytes
		// up front; for example a length of 100 uses a 100-byte buffer.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] buf = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			// A read can return fewer bytes than asked, so the loop runs until the full length is
			// read.
			int n = dis.read(buf, 0, Math.min(remaining, buf.length));
			// A stream that ends early throws, so a short message is never returned.
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

}
