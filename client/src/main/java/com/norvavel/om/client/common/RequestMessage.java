package com.norvavel.om.client.common;

import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.util.CommonUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A request to the agent.
 * <p>
 * Frame on the socket: {@code i32be commandType · i32be bodyLength · body bytes}. setHeader and
 * setCommandType set the same field.
 * <p>
 * Body fields are appended at the write cursor (pos); the body length is the end of the written data, and
 * a caller may skip a zero field by advancing both. Numbers are written in the byte order given to each
 * call. A text field is the UTF-8 bytes of the text, cut to the field size and zero-filled; a byte array
 * field likewise. An IP field is 16 bytes (Constants.IP_LENGTH): the 4 bytes of an IPv4 address in
 * network order, or the 16 bytes of an IPv6 address, reversed when the order is little-endian, then
 * zero-filled. The body buffer starts at Constants.COMMON_MESSAGE_LENGTH bytes and grows as needed.
 */
public class RequestMessage {
    private int commandType;

    private byte[] body = new byte[Constants.COMMON_MESSAGE_LENGTH];

    private int length;

    private int pos;

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public void setHeader(int header) {
        this.commandType = header;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void addIpToMsgBody(String ip, ByteOrder order) {
        byte[] address = addressOf(ip);
        if (order == ByteOrder.LITTLE_ENDIAN) {
            ArrayUtils.reverse(address);
        }
        addByteArrayToMsgBody(address, Constants.IP_LENGTH);
    }

    /**
     * The order has no effect on text; it is taken for symmetry with the number fields.
     */
    public void addStringToMsgBody(String text, int fieldLen, ByteOrder order) {
        addByteArrayToMsgBody(text.getBytes(StandardCharsets.UTF_8), fieldLen);
    }

    public void addByteArrayToMsgBody(byte[] data, int fieldLen) {
        int copied = Math.min(data.length, fieldLen);
        int start = pos;
        nextField(fieldLen);
        System.arraycopy(data, 0, body, start, copied);
        Arrays.fill(body, start + copied, start + fieldLen, (byte) 0);
    }

    public void addLongToMsgBody(long value, ByteOrder order) {
        nextField(Long.BYTES).order(order).putLong(value);
    }

    public void addIntToMsgBody(int value, ByteOrder order) {
        nextField(Integer.BYTES).order(order).putInt(value);
    }

    public void addShortToMsgBody(int value, ByteOrder order) {
        nextField(Short.BYTES).order(order).putShort((short) value);
    }

    public void addByteToMsgBody(int value, ByteOrder order) {
        nextField(Byte.BYTES).put((byte) value);
    }

    /**
     * The whole frame as sent to the agent.
     */
    byte[] toFrame() {
        ByteBuffer frame = ByteBuffer.allocate(2 * Integer.BYTES + length).order(ByteOrder.BIG_ENDIAN);
        frame.putInt(commandType).putInt(length).put(body, 0, Math.min(length, body.length));
        return frame.array();
    }

    private static byte[] addressOf(String ip) {
        try {
            // Only a checked literal reaches InetAddress, so no name is looked up.
            if (CommonUtils.isIpFormat(ip)) {
                return InetAddress.getByName(ip).getAddress();
            }
        } catch (UnknownHostException e) {
            // falls through to the error below
        }
        throw new NorvaVelExcep(NorvaVelError.IP_INVALID_ERROR, "invalid ip: " + ip);
    }

    /**
     * Reserves size bytes at the cursor, moves the cursor past them and returns a view of them.
     */
    private ByteBuffer nextField(int size) {
        if (pos + size > body.length) {
            body = Arrays.copyOf(body, Math.max(pos + size, body.length * 2));
        }
        ByteBuffer field = ByteBuffer.wrap(body, pos, size);
        pos += size;
        length = Math.max(length, pos);
        return field;
    }
}
