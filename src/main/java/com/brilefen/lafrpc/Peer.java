/*
 * Runs one end of an RPC link over a DataChannel. The constructor starts a thread in handlePacket
 * that reads packets: each incoming Request gets its own thread through handleRequest,
 * lookupMethodAndCall and packResponse, and each Response wakes the Event that call() registered
 * under the request id in waiters. close() marks the peer broken, wakes every pending call with
 * null, closes the channel and removes the peer from its Rpc. The lock guards broken, waiters and
 * properties. A UseStream argument or result gets a virtual sub-channel and, if preferred and
 * available, a raw socket, set up before its packet is sent.
 */
package com.brilefen.lafrpc;

import com.brilefen.lafrpc.impl.Request;
import com.brilefen.lafrpc.impl.Response;
import com.brilefen.network.DataChannel;
import com.brilefen.network.VirtualDataChannel;
import com.brilefen.utils.Event;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Timeout;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Peer extends RegisterServiceMixin implements Closeable {

    private static final Logger logger = Logger.getLogger(Peer.class.getName());

    /**
     * Held weakly; once the Rpc is collected isOk() turns false and the peer acts as disconnected.
     */
    private final WeakReference<Rpc> rpcRef;
    private final DataChannel channel;
    private String name;
    private final Thread serveThread;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Set once by close() and never cleared; read and written under lock.
     */
    private boolean broken;
    /**
     * Maps a request id to the Event its calling thread is blocked on.
     */
    private final Map<String, Event<Response>> waiters = new HashMap<>();
    /**
     * Sorted by name; accessed only under lock.
     */
    private final Map<String, Object> properties = new TreeMap<>();
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Peer(String name, DataChannel channel, Rpc rpc) {
        this.name = name;
        this.channel = channel;
        this.rpcRef = new WeakReference<>(rpc);
        // Reads incoming packets until the channel fails or delivers an empty packet.
        this.serveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                handlePacket();
            }
        });
        this.serveThread.start();
    }

    @Override
    public void close() {
        lock.lock();
        try {
            // Makes close idempotent: only the first caller runs the teardown.
            if (broken)
                return;
            broken = true;
            // Sending null unblocks each waiting call(), which then sees a null response and
            // throws RpcDisconnectedException.
            for (Event<Response> waiter : waiters.values())
                waiter.send(null);
            waiters.clear();
        } finally {
            lock.unlock();
        }
        // These steps run after the lock is released, so handlePacket can also call close() from
        // its own thread on a failed read.
        channel.close();
        serveThread.interrupt();
        clearServices();
        if (rpcRef.get() != null) {
            rpcRef.get().removePeer(this);
        }
    }

    public boolean isOk() {
        lock.lock();
        try {
            return !broken && rpcRef.get() != null;
        } finally {
            lock.unlock();
        }
    }

    public boolean isActive() {
        lock.lock();
        try {
            // True while at least one call is still waiting for its response.
            return !waiters.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    public Object call(String name, Object... args) throws RpcException, InterruptedException {
        // Varargs form with no keyword arguments.
        return call(name, Arrays.asList(args), new HashMap<>());
    }

    public Object call(String name, List<Object> args, Map<String, Object> kwargs) throws RpcException, InterruptedException {
        if (!isOk())
            throw new RpcDisconnectedException();
        Socket rawStream = null;
        UseStream stream = null;
        // At most one UseStream may appear across args and kwargs together; a second one raises
        // RpcInternalException.
        for (Object arg : args) {
            if (arg instanceof UseStream) {
                if (stream != null)
                    throw new RpcInternalException();
                stream = (UseStream)arg;
            }
        }
        for (Object arg : kwargs.values()) {
            if (arg instanceof UseStream) {
                if (stream != null)
                    throw new RpcInternalException();
                stream = (UseStream)arg;
            }
        }
        Request request = new Request();
        request.setId(IoUtils.createUuidStr());
        request.setMethodName(name);
        request.setArgs(args);
        request.setKwargs(kwargs);
        {
            // Headers are built per method name, and isOk is checked again because the peer may
            // have closed while the callback ran.
            HeaderCallback headerCallback = rpcRef.get().getHeaderCallback();
            if (headerCallback != null)
            {
                request.setHeaders(headerCallback.make(name));
                if (!isOk())
                    throw new RpcDisconnectedException();
            }
        }
        if (stream != null) {
            // The sub-channel number travels in the request so the remote side can find the
            // channel with getChannel.
            VirtualDataChannel channel = this.channel.makeChannel();
            if (!isOk() || channel == null)
                throw new RpcDisconnectedException("rpc is gone.");
            request.setChannel(channel.getChannelNumber());
            Socket requestRawStream = null;
            // A raw socket is optional: when makeRawSocket returns null the stream is initialised
            // with only the virtual channel.
            if (stream.preferRawSocket) {
                RawSocket rawSocket = rpcRef.get().makeRawSocket(this.name);
                if (rawSocket != null) {
                    request.setRawSocket(rawSocket.getConnectionId());
                    requestRawStream = rawSocket.getStream();
                }
                if (!isOk())
                    throw new RpcDisconnectedException("rpc is gone.");
            }
            stream.init(rpcRef.get(), 6, channel, requestRawStream);
        }
        byte[] packet = packRequest(rpcRef.get().getSerialization(), request);
        // An empty packet means serialization produced nothing.
        if (IoUtils.isEmpty(packet))
            throw new RpcSerializationException();
        // The waiter is registered before the request goes out, since the response may arrive
        // at once.
        Event<Response> response = new Event<>();
        lock.lock();
        try {
            waiters.put(request.getId(), response);
        } finally {
            lock.unlock();
        }
        if (!this.channel.sendPacket(packet))
            throw new RpcDisconnectedException();
        if (!isOk())
            throw new RpcDisconnectedException();
        if (stream != null)
            stream.setReady();
        if (!isOk())
            throw new RpcDisconnectedException();
        // The configured timeout is in seconds and is scaled to milliseconds, e.g. 2.5 becomes
        // 2500; the timer is cancelled in finally whatever the outcome.
        Timeout timeout = new Timeout(rpcRef.get().getTimer(), (long)(rpcRef.get().getTimeout() * 1000));
        Response ret;
        try {
            // Blocks until handlePacket delivers the matching response or close() sends null.
            ret = response.take();
        }
        finally {
            timeout.cancel();
            lock.lock();
            try {
                // Removed in finally so the entry never outlives the call, even if take() is
                // interrupted.
                waiters.remove(request.getId());
            } finally {
                lock.unlock();
            }
        }
        if (ret == null || !isOk()) {
            throw new RpcDisconnectedException();
        }
        if (!ret.isOk()) {
            throw new RpcInternalException();
        }
        // An exception raised on the remote side is rethrown here in the caller.
        if (ret.getException() != null)
            throw ret.getException();
        if (ret.getResult() instanceof UseStream) {
            UseStream resultStream = (UseStream) ret.getResult();
            // A stream result needs a channel chosen by the remote side; 0 means none was sent.
            if (ret.getChannel() == 0)
                throw new RpcInternalException();
            VirtualDataChannel channel = this.channel.getChannel(ret.getChannel());
            if (channel == null)
                throw new RpcRemoteException("the server returns a channel, but gone.");
            // A missing raw socket is only logged; the stream then works over the virtual channel
            // alone.
            if (!IoUtils.isEmpty(ret.getRawSocket())) {
                RawSocket rawSocket = rpcRef.get().getRawSocket(this.name, ret.getRawSocket());
                if (rawSocket != null)
                    rawStream = rawSocket.getStream();
                else
                    logger.fine("the response of " + name + "returns a raw socket, but gone.");
            }
            resultStream.init(rpcRef.get(), 10, channel, rawStream);
            resultStream.setReady();
        }
        return ret.getResult();
    }

    /**
     * Ends by closing the peer when a read throws or returns an empty packet, and returns without
     * closing once the peer is already broken.
     */
    private void handlePacket() {
        if (!isOk())
            return;
        while (true) {
            byte[] packet;
            try {
                packet = channel.recvPacket();
            } catch (RpcException e) {
                // socket is closed.
                logger.log(Level.FINE, "connection close.", e);
                close();
                break;
            }
            if (IoUtils.isEmpty(packet)) {
                // socket is closed.
                close();
                break;
            }
            if (!isOk())
                return;
            Object request = unpackRequestOrResponse(rpcRef.get().getSerialization(), packet);
            // Undecodable packets are skipped and reading goes on.
            if (request == null) {
                logger.warning("can not handle packet.");
                continue;
            }
            if (request instanceof Request) {
                Request requestObj = (Request) request;
                // Each request runs on its own thread, so a slow method does not hold up the
                // reading of further responses.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleRequest(requestObj);
                    }
                });
                t.start();
            } else if (request instanceof Response) {
                Event<Response> waiter;
                Response response = (Response) request;
                lock.lock();
                try {
                    waiter = waiters.get(response.getId());
                } finally {
                    lock.unlock();
                }
                // A response with no registered waiter, for example one arriving after its call
                // has already returned, is dropped.
                if (waiter == null) {
                    logger.warning("waiter is gone.");
                    continue;
                }
                waiter.send(response);
            } else {
                logger.warning("not request or response.");
            }
        }
    }

    /**
     * Serves one incoming request: authenticates it, sets up any stream argument, invokes the
     * method and sends back a response with the same id.
     */
    private void handleRequest(Request request) {
        if (!isOk())
            return;
        {
            HeaderCallback headerCallback = rpcRef.get().getHeaderCallback();
            if (headerCallback != null)
            {
                if (!headerCallback.auth(request.getMethodName(), request.getHeaders()))
                {
                    logger.warning("not authed.");
                    // A failed auth sends no response at all.
                    return;
                }
                if (!isOk())
                    return;
            }
        }
        UseStream stream = null;
        Socket rawStream = null;
        // Takes the first UseStream in args, else the first in kwargs; unlike call(), a second one
        // is not rejected.
        for (Object arg : request.getArgs()) {
            if (arg instanceof UseStream) {
                stream = (UseStream) arg;
                break;
            }
        }
        if (stream == null) {
            for (Object arg : request.getKwargs().values()) {
                if (arg instanceof UseStream) {
                    stream = (UseStream) arg;
                    break;
                }
            }
        }
        Response response = new Response();
        response.setId(request.getId());
        if (stream != null)
        {
            // Channel 0 means the caller sent no sub-channel for its stream.
            if (request.getChannel() == 0)
            {
                logger.warning("the request of " + request.getMethodName() + " pass an use-stream argument, but sent no channel.");
                response.setException(new RpcRemoteException());
            }
            else {
                try {
                    // An RpcException from this setup is caught below and turned into a remote
                    // exception in the response.
                    VirtualDataChannel channel = this.channel.getChannel(request.getChannel());
                    if (!IoUtils.isEmpty(request.getRawSocket())) {
                        if (!stream.preferRawSocket)
                            logger.warning(request.getMethodName() + " sent an raw socket, but do not prefer raw socket.");
                        RawSocket rawSocket = rpcRef.get().getRawSocket(name, request.getRawSocket());
                        if (rawSocket != null) {
                            rawStream = rawSocket.getStream();
                        } else {
                            logger.warning(request.getMethodName() + " sent an raw socket, but gone.");
                        }
                    }
                    stream.init(rpcRef.get(), 5, channel, rawStream);
                } catch (RpcException e) {
                    logger.warning("the request of " + request.getMethodName() + " sent a channel, but gone.");
                    response.setException(new RpcRemoteException());
                }
            }
        }
        // The method is invoked only if stream setup succeeded, and the stream is made ready
        // before the invocation.
        if (response.getException() == null) {
            if (stream != null)
                stream.setReady();
            try {
                response.setResult(lookupMethodAndCall(request.getMethodName(), request.getArgs(), request.getKwargs()));
                response.setException(null);
            } catch (RpcRemoteException e) {
                response.setResult(null);
                response.setException(e);
            } catch (Exception e)
            {
                response.setResult(null);
                response.setException(new RpcRemoteException("unknown exception caught."));
            }
        }
        if (!isOk())
            return;
        UseStream resultStream = null;
        // A stream result gets a new sub-channel from this side, and its number goes in the
        // response.
        if (response.getException() == null && response.getResult() != null && response.getResult() instanceof UseStream) {
            resultStream = (UseStream) response.getResult();
            try {
                VirtualDataChannel responseDataChannel = channel.makeChannel();
                response.setChannel(responseDataChannel.getChannelNumber());
                if (!isOk())
                    return;
                Socket responseRawStream = null;
                if (resultStream.preferRawSocket) {
                    RawSocket responseRawSocket = rpcRef.get().makeRawSocket(name);
                    if (!isOk())
                        return;
                    if (responseRawSocket != null) {
                        response.setRawSocket(responseRawSocket.getConnectionId());
                        responseRawStream = responseRawSocket.getStream();
                    } else {
                        logger.fine("can not make raw socket to " + name + " for " + request.getMethodName());
                    }
                }
                resultStream.init(rpcRef.get(), 9, responseDataChannel, responseRawStream);
            }
            catch (RpcException e)
            {
                logger.warning("can not make channel for the response of " + request.getMethodName());
                response.setException(new RpcRemoteException());
            } catch (InterruptedException e) {
                // On interruption no response is sent.
                return;
            }
        }
        // A result is never sent alongside an exception.
        if (response.getException() != null)
            response.setResult(null);
        if (!isOk())
            return;
        byte[] packet;
        try {
            packet = packResponse(rpcRef.get().getSerialization(), response);
        } catch (RpcSerializationException e) {
            logger.warning("can not serialize response.");
            return;
        }
        try {
            if (!channel.sendPacket(packet))
                return;
        } catch (RpcException e) {
            return;
        } catch (InterruptedException e) {
            return;
        }
        if (!isOk())
            return;
        // The result stream is marked ready only after the response has been sent.
        if (response.getResult() != null && resultStream != null)
            resultStream.setReady();
    }

    /**
     * Resolves "service.method" and invokes it reflectively with the positional args only; kwargs
     * are not passed to the method.
     */
    private Object lookupMethodAndCall(String methodName, List<Object> args, Map<String, Object> kwargs)
            throws RpcException {
        // Only the first two parts are used, e.g. "svc.run.x" calls run on svc; "svc" alone is
        // rejected.
        String[] splits = methodName.split("\\.");
        if (splits.length < 2) {
            logger.warning("method " + methodName + " is not exists.");
            throw new RpcRemoteException();
        }
        String serviceName = splits[0];
        String simpleMethodName = splits[1];
        // Services registered on this peer take precedence over those registered on the Rpc.
        Object service = getService(serviceName);
        if (service == null && rpcRef.get() != null)
            service = rpcRef.get().getService(serviceName);
        if (service == null) {
            logger.warning("service " + serviceName + " is not exists.");
            throw new RpcRemoteException();
        }
        if (!isOk())
            throw new RpcDisconnectedException();
        Method targetMethod = null;
        boolean foundButIsNotExported = false;
        // Matches by name only among public methods; the first one carrying Exported is used,
        // whatever its parameter types.
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(simpleMethodName)) {
                if (method.isAnnotationPresent(Exported.class)) {
                    targetMethod = method;
                    break;
                } else {
                    foundButIsNotExported = true;
                }
            }
        }
        if (targetMethod == null) {
            if (foundButIsNotExported)
                logger.warning(methodName + " is exists, but is not not exported.");
            else
                logger.warning("can not found " + methodName);
            throw new RpcRemoteException();
        }
        Object ret;
        // The current peer is recorded through Rpc for the duration of the invoke and removed in
        // finally, even if the invoke throws.
        Rpc.setCurrentPeerAndHeader(this, null);
        try {
            ret = targetMethod.invoke(service, args.toArray());
        } catch (IllegalAccessException e) {
            logger.warning("can not invoke method: " + methodName);
            throw new RpcRemoteException();
        } catch (InvocationTargetException e) {
            logger.warning("can not invoke method: " + methodName);
            throw new RpcRemoteException();
        } finally {
            Rpc.deleteCurrentPeerAndHeader();
        }
        return ret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getProperty(String name) {
        lock.lock();
        try {
            return properties.get(name);
        } finally {
            lock.unlock();
        }
    }

    public void setProperty(String name, Object value) {
        lock.lock();
        try {
            properties.put(name, value);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Packs eight items with a leading tag of 1; unpackRequestOrResponse recognises a request by
     * list size 8 and that tag.
     */
    private byte[] packRequest(Serialization serialization, Request request) throws RpcSerializationException {
        List<Object> items = new ArrayList<>();
        items.add(1);
        try {
            items.add(request.getId().getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RpcSerializationException("utf-8 encoding is not supported?");
        }
        items.add(request.getMethodName());
        items.add(request.getArgs());
        items.add(request.getKwargs());
        items.add(request.getHeaders());
        items.add(request.getChannel());
        items.add(request.getRawSocket());
        return serialization.pack(items);
    }

    /**
     * Packs six items with a leading tag of 2, matching the response branch of the decoder.
     */
    private byte[] packResponse(Serialization serialization, Response response) throws RpcSerializationException {
        List<Object> items = new ArrayList<>();
        items.add(2);
        try {
            items.add(response.getId().getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RpcSerializationException("utf-8 encoding is not supported?");
        }
        items.add(response.getResult());
        items.add(response.getException());
        items.add(response.getChannel());
        items.add(response.getRawSocket());
        return serialization.pack(items);
    }

    private Object unpackRequestOrResponse(Serialization serialization, byte[] data) {
        Object packet;
        try {
            packet = serialization.unpack(data);
        } catch (RpcSerializationException e) {
            logger.warning("not valid request or response. can not unpack.");
            return null;
        }
        if (!(packet instanceof List<?>)) {
            logger.warning("not valid request or response. not list.");
            return null;
        }
        List<?> list = (List<?>) packet;
        // Dispatches on list size: 8 for a request, 6 for a response, anything else is rejected.
        if (list.size() == 8) {
            Request request = new Request();
            try {
                // Integers come back from unpack as long, so the tag and the channel are cast via
                // long, and the channel is then narrowed to int.
                if ((long) list.get(0) != 1L) {
                    logger.warning("not valid request. class id is not 1.");
                    return null;
                }
                byte[] requestId = (byte[])list.get(1);
                if (requestId == null || requestId.length == 0) {
                    logger.warning("got invalid request. emtpy id.");
                    return null;
                }
                try {
                    request.setId(new String(requestId, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    logger.warning("utf-8 encoding is not supported?");
                    return null;
                }
                request.setMethodName((String) list.get(2));
                request.setArgs((List<Object>) list.get(3));
                request.setKwargs((Map<String, Object>) list.get(4));
                request.setHeaders((Map) list.get(5));
                request.setChannel((int) (long) list.get(6));
                request.setRawSocket((byte[])list.get(7));
                if (!request.isOk()) {
                    logger.warning("not valid request. not ok.");
                    return null;
                } else {
                    return request;
                }
            } catch (ClassCastException e) {
                logger.warning("not valid request. can not do class cast.");
                return null;
            }
        } else if (list.size() == 6) {
            Response response = new Response();
            try {
                if ((long) list.get(0) != 2L) {
                    logger.warning("not valid response. class id is not 2.");
                    return null;
                }
                byte[] requestId = (byte[])list.get(1);
                if (requestId == null || requestId.length == 0) {
                    logger.warning("got invalid response. empty id.");
                    return null;
                }
                try {
                    response.setId(new String(requestId, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    logger.warning("utf-8 encoding is not supported?");
                    return null;
                }
                response.setResult(list.get(2));
                response.setException((RpcRemoteException)list.get(3));
                response.setChannel((int) (long) list.get(4));
                response.setRawSocket((byte[])list.get(5));
                if (!response.isOk()) {
                    logger.warning("not valid response, not ok.");
                    return null;
                } else {
                    return response;
                }
            } catch (ClassCastException e) {
                logger.warning("not valid response. can not do class cast.");
                return null;
            }
        } else {
            logger.warning("not valid request or response. list size is " + list.size());
            return null;
        }
    }

}
