package com.norvavel.om.client.common;

import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.util.ServiceUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A reply from the agent.
 * <p>
 * Frame on the socket: {@code i32be header · i32be result · i32be bodyLength · body bytes}. The header is
 * the agent's return code (0 = ok) and the result a second status field; neither is part of the body.
 * <p>
 * The body is read with a cursor that starts at 0. Numbers are read in the byte order given to each call;
 * a text field of n bytes gives the UTF-8 text up to its first NUL. Reading past the end of the body
 * throws NorvaVelExcep(MSG_FROM_AGENT_INCORRECT), except getByteFromMsgBody, which returns null there.
 */
public class ResponseMessage {
    private final int header;

    private final int result;

    private final byte[] msgBody;

    private int pos;

    ResponseMessage(int header, int result, byte[] msgBody) {
        this.header = header;
        this.result = result;
        this.msgBody = msgBody;
    }

    /**
     * Reads one frame. A negative body length throws NorvaVelExcep(MSG_FROM_AGENT_INCORRECT); a stream
     * that ends early throws EOFException.
     */
    static ResponseMessage readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int header = data.readInt();
        int result = data.readInt();
        int bodyLength = data.readInt();
        if (bodyLength < 0) {
            throw new NorvaVelExcep(NorvaVelError.MSG_FROM_AGENT_INCORRECT, "negative body length " + bodyLength);
        }
        byte[] body = new byte[bodyLength];
        data.readFully(body);
        return new ResponseMessage(header, result, body);
    }

    public int getHeader() {
        return header;
    }

    public int getResult() {
        return result;
    }

    public byte[] getMsgBody() {
        return msgBody;
    }

    public int getPos() {
        return pos;
    }

    public int getLength() {
        return msgBody.length;
    }

    public int getIntegerFromMsgBody(ByteOrder order) {
        return nextField(Integer.BYTES).order(order).getInt();
    }

    public short getShortFromMsgBody(ByteOrder order) {
        return nextField(Short.BYTES).order(order).getShort();
    }

    public long getLongFromMsgBody(ByteOrder order) {
        return nextField(Long.BYTES).order(order).getLong();
    }

    /**
     * Null at the end of the body.
     */
    public Byte getByteFromMsgBody(ByteOrder order) {
        return pos < msgBody.length ? nextField(Byte.BYTES).get() : null;
    }

    public String getStringFromMsgBody(int fieldLen, ByteOrder order) {
        return ServiceUtils.getString(nextField(fieldLen), fieldLen);
    }

    @Override
    public String toString() {
        return "ResponseMessage{header=" + header + ", result=" + result + ", length=" + msgBody.length + "}";
    }

    /**
     * Moves the cursor past size bytes and returns a view of them.
     */
    private ByteBuffer nextField(int size) {
        if (size < 0 || pos + size > msgBody.length) {
            throw new NorvaVelExcep(NorvaVelError.MSG_FROM_AGENT_INCORRECT,
                    "read of " + size + " bytes at " + pos + " passes the body end " + msgBody.length);
        }
        ByteBuffer field = ByteBuffer.wrap(msgBody, pos, size);
        pos += size;
        return field;
    }
}
