/*
 * Checked I/O error for a failed or blocked connection attempt, keeping the wrapped exception's
 * message and cause.
 */
package com.lanladex.loader2.copied.rmi;

import java.io.IOException;

public class CouldNotConnectException extends IOException {

    private static final long serialVersionUID = 1L;

    public CouldNotConnectException(String msg) {
        super(msg);
    }

    public CouldNotConnectException(Exception e) {
        super(e.getMessage());
        this.initCause(e);
    }
}
