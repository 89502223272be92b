/*
 * Unchecked error carrying a remote failure, its cause and the sequence number of the request it
 * answers. isTreatAsConnectionProblem uses the cause's type, or marker text in the message, to
 * decide whether the connection is gone rather than just the request having failed.
 */
package com.lanladex.loader2.copied.rmi;

import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.rmi.RemoteException;

public class Loader2RemoteException extends RuntimeException {

    public final static transient String CONNECTION_PROBLEM = "CONNECTIONPROBLEM";
    private static final long serialVersionUID = 1L;
    /**
     * Reader matches this against the dispatcher waiting for the answer.
     */
    public short sequenceNumber;

    public Loader2RemoteException(Throwable wrapped) {
        this(wrapped.toString(), wrapped);
    }

    /**
     * A null message becomes "no message". With assertions on, the cause must be non-null and must
     * not be a RemoteException.
     */
    public Loader2RemoteException(String message, Throwable wrapped) {
        super(message == null ? "no message" : message, wrapped);
        assert !(wrapped instanceof RemoteException);
        assert wrapped != null;
    }

    public Loader2RemoteException(String string) {
        super(string);
        assert string != null;
    }

    public static RemoteException wrap(Throwable t) {
        return new RemoteException(t.toString(), t);
    }

    public Throwable unwrap() {
        return getCause();
    }

    public boolean isTreatAsConnectionProblem() {
        return guessIsConnectionProblem(getCause(), getMessage());
    }

    /**
     * Interrupts, closed channels and thread death count by their type. Otherwise a message
     * containing CONNECTIONPROBLEM or one of two other markers counts, so "CONNECTIONPROBLEM:
     * reset" gives true.
     */
    private static boolean guessIsConnectionProblem(Throwable cause, String msg) {
        if (cause instanceof InterruptedException) {
            return true;
        }
        if (cause instanceof ClosedByInterruptException) {
            return true;
        }
        if (cause instanceof ClosedChannelException) {
            return true;
        }
        if (cause instanceof ThreadDeath) {
            return true;
        }
        if (msg != null) {
            if (msg.contains(CONNECTION_PROBLEM)) {
                return true;
            }
            if (msg.contains("DbState.CLOSED")) {
                return true;
            }
            if (msg.contains("non-open Environment")) {
                return true;
            }
        }
        return false;
    }
}
