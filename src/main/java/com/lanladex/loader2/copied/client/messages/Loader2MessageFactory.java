/*
 * Turns a received buffer into its message object, choosing by the type byte that peekType reads;
 * the chosen class then parses the buffer itself. Ten types are known, as five ping and pong
 * pairs, and each maps to exactly one class.
 */
package com.lanladex.loader2.copied.client.messages;

import java.nio.ByteBuffer;

public class Loader2MessageFactory {

    public static MarshallableMessage createStatic(ByteBuffer data) {
        byte type = MarshallableMessage.peekType(data);
        switch (type) {
            case ILoader2MessageTypes.FINISHPING:
                return new FinishPing(data);
            case ILoader2MessageTypes.FINISHPONG:
                return new FinishPong(data);
            case ILoader2MessageTypes.GETCLASSESPING:
                return new GetClassesPing(data);
            case ILoader2MessageTypes.GETCLASSESPONG:
                return new GetClassesPong(data);
            case ILoader2MessageTypes.GETVERSIONPING:
                return new GetVersionPing(data);
            case ILoader2MessageTypes.GETVERSIONPONG:
                return new GetVersionPong(data);
            case ILoader2MessageTypes.INITPING:
                return new InitPing(data);
            case ILoader2MessageTypes.INITPONG:
                return new InitPong(data);
            case ILoader2MessageTypes.JUMPTOPING:
                return new JumpToPing(data);
            case ILoader2MessageTypes.JUMPTOPONG:
                return new JumpToPong(data);
            // Any other byte ends in an IllegalArgumentException that names its value, so the
            // caller sees which type was unknown.
            default:
                throw new IllegalArgumentException("Unknown message type " + type);
        }
    }
}
