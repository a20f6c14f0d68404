package com.norvavel.om.client.common;

import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelExcep;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * Sends requests to the agents, one connection per request, over TLS when NorvaVelSSLContext says so.
 * <p>
 * The IPs are tried in order. A failure to connect or to talk to an agent becomes a NorvaVelExcep code:
 * SOCKET_CONNECT_TIMEOUT, AGENT_CONNECT_ERROR (refused, unreachable), SOCKET_READ_TIMEOUT,
 * COMMUNICATE_AGENT_ERROR (any other I/O failure, TLS handshake included) or MSG_FROM_AGENT_INCORRECT
 * (a truncated or malformed reply). The next IP is tried when isNeedRetryCode accepts the code, else the
 * code is thrown at once; when no IP answers, the last code is thrown. A reply is returned whatever its
 * header says.
 */
public final class MessageDispatcher {
    private static final Logger LOGGER = Logger.getLogger(MessageDispatcher.class);

    private static final MessageDispatcher INSTANCE = new MessageDispatcher();

    private static final Set<NorvaVelErrorCode> RETRY_CODES = EnumSet.of(NorvaVelErrorCode.SOCKET_CONNECT_TIMEOUT,
            NorvaVelErrorCode.AGENT_CONNECT_ERROR, NorvaVelErrorCode.SOCKET_READ_TIMEOUT,
            NorvaVelErrorCode.COMMUNICATE_AGENT_ERROR);

    private volatile int port = Constants.API_PORT;

    private MessageDispatcher() {
    }

    public static MessageDispatcher getInstance() {
        return INSTANCE;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param ips     agent IPs, tried in order
     * @param request the request
     * @return the first reply received
     */
    public ResponseMessage sendMessageToAgent(String[] ips, RequestMessage request) {
        byte[] frame = request.toFrame();
        // An empty IP list sends nothing and fails with this code.
        int lastError = NorvaVelError.IP_INVALID_ERROR;
        for (String ip : ips) {
            try {
                return send(ip, frame);
            } catch (NorvaVelExcep e) {
                lastError = e.getError();
                LOGGER.error("send message to agent " + ip + ":" + port + " failed, error code:" + lastError);
                if (!isNeedRetryCode(NorvaVelErrorCode.toEnum(lastError))) {
                    throw e;
                }
            }
        }
        throw new NorvaVelExcep(lastError, "no agent answered");
    }

    /**
     * True for the connection-level codes, after which another agent may answer.
     */
    public boolean isNeedRetryCode(NorvaVelErrorCode errorCode) {
        return RETRY_CODES.contains(errorCode);
    }

    private ResponseMessage send(String ip, byte[] frame) {
        try (Socket socket = newSocket()) {
            try {
                socket.connect(new InetSocketAddress(ip, port), Constants.CHANNEL_TIME_OUT);
            } catch (SocketTimeoutException e) {
                throw new NorvaVelExcep(NorvaVelError.SOCKET_CONNECT_TIMEOUT, e, "connect timeout");
            } catch (IOException e) {
                throw new NorvaVelExcep(NorvaVelError.AGENT_CONNECT_ERROR, e, "connect failed");
            }
            socket.setSoTimeout(Constants.CHANNEL_READ_TIME_OUT);
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();
            return ResponseMessage.readFrom(socket.getInputStream());
        } catch (SocketTimeoutException e) {
            throw new NorvaVelExcep(NorvaVelError.SOCKET_READ_TIMEOUT, e, "read timeout");
        } catch (EOFException e) {
            throw new NorvaVelExcep(NorvaVelError.MSG_FROM_AGENT_INCORRECT, e, "reply ends early");
        } catch (IOException e) {
            throw new NorvaVelExcep(NorvaVelError.COMMUNICATE_AGENT_ERROR, e, "communicate with agent failed");
        }
    }

    private static Socket newSocket() throws IOException {
        NorvaVelSSLContext sslContext = NorvaVelSSLContext.getInstance();
        if (!sslContext.isUseSSL()) {
            return new Socket();
        }
        SSLContext context = sslContext.getSslContext();
        if (context == null) {
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR, "ssl context is not loaded");
        }
        return context.getSocketFactory().createSocket();
    }
}
