/*
 * Type bytes written first in every marshalled message. Each ping has an even code, and its pong
 * uses the next odd value.
 */
package com.lanladex.loader2.copied.client.messages;

public interface ILoader2MessageTypes {
    public byte FINISHPING = 0;
    public byte FINISHPONG = 1;
    public byte GETCLASSESPING = 2;
    public byte GETCLASSESPONG = 3;
    public byte GETVERSIONPING = 4;
    public byte GETVERSIONPONG = 5;
    public byte INITPING = 6;
    public byte INITPONG = 7;
    public byte JUMPTOPING = 8;
    public byte JUMPTOPONG = 9;
}
