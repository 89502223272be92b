/*
 * Callback that receives a remote exception or a connection failure for a request.
 */
package com.lanladex.loader2.copied.rmi;

import java.io.IOException;

public interface IDispatcher {

    public void handleException(Loader2RemoteException remoteException);

    public void handleConnectionProblem(IOException connectionProblem);
}
