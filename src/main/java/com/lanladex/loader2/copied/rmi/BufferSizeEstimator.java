/*
 * Sizes scratch buffers for messages whose encoded length is not known in advance.
 * repeatUntilException serializes a message into a buffer sized from a running average, and on
 * overflow doubles the size and starts over. Each success feeds the written length back into that
 * average, so later buffers follow typical message sizes.
 */
package com.lanladex.loader2.copied.rmi;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/** We do not know in advance, how big must a buffer be to store a message.
 */
public class BufferSizeEstimator {

    private int averageSize = 1024;

    public BufferSizeEstimator(int initialSize) {
        averageSize = initialSize;
    }

    /**
     * Twice the average, but at least 100 bytes: an average of 1024 gives 2048, and an average of
     * 10 gives 100.
     */
    private int getRecommendedBufferSize() {
        return Math.max(averageSize * 2, 100);
    }

    /**
     * Moving average that weights the old value three to one: an average of 1024 and a 200-byte
     * message give (3072 + 200) / 4 = 818.
     */
    private void reportBufferSize(int len) {
        averageSize = (3 * averageSize + len) / 4;
    }

    public ByteBuffer repeatUntilException(IBytable user) {
        return repeatUntilException(user, null);
    }

    public ByteBuffer repeatUntilException(IBytable user, ByteBuffer otherBufferThatMightOverflow) {
        boolean tryAgain = false;
        int size = getRecommendedBufferSize();
        int position = otherBufferThatMightOverflow == null ? 0 : otherBufferThatMightOverflow.position();
        int otherCap = otherBufferThatMightOverflow == null ? 0 : otherBufferThatMightOverflow.remaining();
        ByteBuffer helper = ByteBuffer.allocate(size);
        do {
            try {
                user.toBytes(helper);
                reportBufferSize(helper.position());
                tryAgain = false;
            } catch (BufferOverflowException e) {
                if (otherBufferThatMightOverflow != null) {
                    // With a second buffer, the overflow propagates instead of retrying in two
                    // cases: that buffer now has less room than the helper has left, or the helper
                    // has grown past the room it had at the start.
                    if (otherBufferThatMightOverflow.remaining() < helper.remaining() || size > otherCap) {
                        throw e;
                    }
                }
                size *= 2;
                helper = ByteBuffer.allocate(size);
                tryAgain = true;
                if (otherBufferThatMightOverflow != null) {
                    // Restores the second buffer's position as captured before the first attempt,
                    // so each retry starts from the same place.
                    otherBufferThatMightOverflow.position(position);
                }
            }
        } while (tryAgain);
        return helper;
    }

    public interface IBytable {

        public void toBytes(ByteBuffer buffer);
    }
}
