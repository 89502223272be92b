/*
 * Enumerates connecting, online and partially online server states.
 */
package com.lanladex.loader2.copied.rmi;

public enum EServerState {

    CONNECTING,
    ONLINE,
    PARTIALLY_ONLINE;
}
