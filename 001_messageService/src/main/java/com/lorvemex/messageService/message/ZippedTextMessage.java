/*
 * Carries a text payload on top of the retry message fields and writes it to a binary stream,
 * compressing it only when it is long. addBytes and parseBytes must keep the same field order:
 * inherited fields first, then an optional version int, then a flag long, then either a plain
 * string or compressed UTF-8 bytes. The class is also mapped to XML through JAXB, with text as the
 * one field it declares for mapping.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.utilities.SerializationFunctions;
import com.lorvemex.core.utilities.ZipUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "ZippedTextMessage",
    namespace = "http://www.lorvemex.com/core",
    propOrder = { "text" })
@XmlRootElement(
    name = "textMessage",
    namespace = "http://www.lorvemex.com/core")
public class ZippedTextMessage extends RetryMessage implements IZippedTextMessage<IMessageKey> {

    static final private long serialVersionUID = 1L;
    // Counts UTF-16 chars, not encoded bytes, so a 200-char text goes out plain and a 201-char
    // text is compressed, whatever its UTF-8 size.
    static private final int COMPRESSION_THRESHOLD = 200;

    static final public String ENTITY_NAME = "zippedText";
    static final public QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", "zippedText", "core");

    // Written after the inherited fields, but only when the compatibility format is above format
    // 0.
    private static final int MESSAGE_VERSION = 1;

    // Stays null until initialise, setText or parseBytes sets it.
    private String text = null;

    @Override
    public void initialise(IMessage<IMessageKey> otherMessage) {
        // Inherited fields are copied first; the text is taken only from text messages, and
        // otherwise keeps whatever value this message already had.
        super.initialise(otherMessage);

        // if other message has a text as well then pick it up
        if (otherMessage instanceof ITextMessage) {
            this.text = ((ITextMessage<?>)otherMessage).getText();
        }
    }

    // Stores any value, null included; nothing here raises the declared exception.
    @Override
    public void setText(String text) throws PropertyValidationException {
        this.text = text;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    protected void addBytes(DataOutputStream dos) throws IOException {
        // Inherited fields must come first, because parseBytes reads them back through
        // super.parseBytes before it reads this class's fields.
        super.addBytes(dos);

        if (getMessageCompatibilityFormat() > COMPATIBILITY_FORMAT_0) {
            dos.writeInt(ZippedTextMessage.MESSAGE_VERSION);
        }

        byte[] zipped;

        // A null text is written as a plain string.
        if (getText() != null && getText().length() > COMPRESSION_THRESHOLD) {
            // special value of 1 indicates zipped format

            // write zippedText
            SerializationFunctions.writeLengthAndLong(dos, ZIPPED);

            // Encoded as UTF-8 so that parseBytes can rebuild the same string with the matching
            // charset.
            zipped = ZipUtil.compress(getText().getBytes("UTF-8"));

            SerializationFunctions.writeLengthAndBytes(dos, zipped);
        } else {
            // write non-zipped version, flagged with special value of 0
            SerializationFunctions.writeLengthAndLong(dos, UNCOMPRESSED);
            SerializationFunctions.writeLengthAndString(dos, getText());
        }
    }

    @Override
    protected void parseBytes(DataInputStream dis) throws IOException {
        super.parseBytes(dis);

        int version = 0;

        // A version int is read only when the root version is not format 0; reading it when the
        // writer left it out would shift every later field by four bytes.
        if (this.getRootVersion() != COMPATIBILITY_FORMAT_0) {
            // a message version is only present when the root version is set
            version = dis.readInt();
        }

        long type = SerializationFunctions.readLengthAndLong(dis);

        // Any flag value other than UNCOMPRESSED is treated as compressed bytes.
        if (type == UNCOMPRESSED) {
            text = SerializationFunctions.readLengthAndString(dis);
        } else {
            byte[] bytes = SerializationFunctions.readLengthAndBytes(dis);
            this.text = new String(ZipUtil.decompress(bytes), "UTF-8");
        }
    }

    @Override
    public QName getEntityQName() {
        return ENTITY_QNAME;
    }
}
