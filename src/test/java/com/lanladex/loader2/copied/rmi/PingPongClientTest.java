package com.lanladex.loader2.copied.rmi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanladex.loader2.copied.client.ILoader2Server;
import com.lanladex.loader2.copied.client.Loader2Server;
import com.lanladex.loader2.service.ICompilation;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PingPongClientTest {

    private static class Waiting implements ILoader2Server.IGetVersionDispatcher {
        BlockingQueue<IOException> problems = new LinkedBlockingQueue<IOException>();

        public void returnGetVersion(int version) {
            fail("answered " + version);
        }

        public void handleException(Loader2RemoteException remoteException) {
            fail(remoteException.toString());
        }

        public void handleConnectionProblem(IOException connectionProblem) {
            problems.add(connectionProblem);
        }
    }

    private static void assertCouldNotConnect(Waiting dispatcher) throws InterruptedException {
        IOException problem = dispatcher.problems.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(problem), problem instanceof CouldNotConnectException);
    }

    @Test
    public void everyWaitingPingLearnsThatNoServerAnswers() throws Exception {
        // nothing listens on the loopback's ports 443 and 80 during the unit tests
        Loader2Server server = new Loader2Server(new String[] { "127.0.0.1" }, true);
        Waiting first = new Waiting();
        Waiting second = new Waiting();
        server.getVersion(first, ICompilation.LINUX);
        server.getVersion(second, ICompilation.LINUX);
        assertCouldNotConnect(first);
        assertCouldNotConnect(second);
        Waiting later = new Waiting();
        server.getVersion(later, ICompilation.LINUX);
        assertCouldNotConnect(later);
        server.shutdown();
    }
}
