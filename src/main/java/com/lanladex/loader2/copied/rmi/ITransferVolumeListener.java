/*
 * Told the byte count of each socket read and write.
 */
package com.lanladex.loader2.copied.rmi;

public interface ITransferVolumeListener {

    void notifyRead(int read);

    void notifySent(int sent);
}
