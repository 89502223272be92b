/*
 * Client stub for the loader service. Each interface method wraps its arguments in the matching
 * ping and posts it, with the caller's dispatcher, to the inherited ping-pong machinery, which
 * later hands the decoded pong to that dispatcher. Replies are decoded through the shared message
 * factory. The queue of waiting dispatchers is inherited and guarded by locking on it. A
 * LoaderServerSession dispatcher stays at the head of that queue until it reports finished.
 */
package com.lanladex.loader2.copied.client;

import com.lanladex.loader2.copied.client.messages.FinishPing;
import com.lanladex.loader2.copied.client.messages.GetClassesPing;
import com.lanladex.loader2.copied.client.messages.GetVersionPing;
import com.lanladex.loader2.copied.client.messages.InitPing;
import com.lanladex.loader2.copied.client.messages.JumpToPing;
import com.lanladex.loader2.copied.client.messages.Loader2MessageFactory;
import com.lanladex.loader2.copied.client.messages.Pong;
import com.lanladex.loader2.copied.rmi.ChannelManager;
import com.lanladex.loader2.copied.rmi.CouldNotConnectException;
import com.lanladex.loader2.copied.rmi.IDispatcher;
import com.lanladex.loader2.copied.rmi.PingPongClient;
import com.lanladex.loader2.loader.domain.LoaderServerSession;

import java.nio.ByteBuffer;

public class Loader2Server extends PingPongClient implements ILoader2Server {
    private boolean encrypt;
    private String[] addresses;

    /**
     * addrs and encrypt are only stored here and used when the base class opens the connection.
     */
    public Loader2Server(String[] addrs, boolean encrypt) {
        super("Loader2 Server Socket");
        this.encrypt = encrypt;
        this.addresses = addrs;
    }

    @Override
    public Pong createPong(ByteBuffer rawAnswer) {
        // The factory result is cast to Pong, so a reply that decodes to a ping type raises
        // ClassCastException here.
        return (Pong)Loader2MessageFactory.createStatic(rawAnswer);
    }

    @Override
    public void getClasses(IGetClassesDispatcher dispatcher) {
        this.post(new GetClassesPing(), dispatcher);
    }

    @Override
    public void init(IInitDispatcher dispatcher, byte kind, int localVersion, int build, boolean getUpdate) {
        this.post(new InitPing(kind, localVersion, build, getUpdate), dispatcher);
    }

    @Override
    public void getVersion(IGetVersionDispatcher dispatcher, byte kind) {
        this.post(new GetVersionPing(kind), dispatcher);
    }

    @Override
    public void finish(IFinishDispatcher dispatcher) {
        this.post(new FinishPing(), dispatcher);
    }

    @Override
    public void jumpTo(IJumpToDispatcher dispatcher, String target) {
        this.post(new JumpToPing(target), dispatcher);
    }

    @Override
    protected void openConnection(ChannelManager channelManager) throws CouldNotConnectException {
        channelManager.openChannel(this, addresses, encrypt);
    }

    @Override
    public boolean hasMoreDispatchers() {
        synchronized (pongDispatchers) {
            // This loop drops finished sessions from the head until it finds a dispatcher that
            // still expects replies, or the queue is empty. For example, a queue of [finished
            // session, open session] loses its first entry, and the method returns true.
            while (true) {
                if (pongDispatchers.isEmpty()) return false;
                IDispatcher next = pongDispatchers.getFirst();
                if (!(next instanceof LoaderServerSession))  return true;
                if (!((LoaderServerSession)next).isFinished()) return true;
                pongDispatchers.removeFirst();
                // otherwise, we remove it.
            }
        }
    }

    @Override
    public IDispatcher consumeNextDispatcher(short seqNum) {
        synchronized (pongDispatchers) {
            // Replies are matched by queue order, and seqNum is ignored. A plain dispatcher is
            // used once and removed. A LoaderServerSession stays at the head so it can take
            // several pongs, and it is dropped only by hasMoreDispatchers once it reports
            // finished.
            IDispatcher next = pongDispatchers.getFirst();
            if (!(next instanceof LoaderServerSession)) {
                pongDispatchers.removeFirst();
            }
            return next;
        }
    }
}
