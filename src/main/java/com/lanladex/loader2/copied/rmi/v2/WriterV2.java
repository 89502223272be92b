/*
 * Turns each queued ping into one version-2 frame, deflating it if compress is set and, once
 * initEncryption has given a key, encrypting the body with the ping's sequence number. When the
 * frame does not fit, fillBuffer retries with a buffer four times larger. The caller must
 * therefore use the buffer it returns, not the one it passed in.
 */
package com.lanladex.loader2.copied.rmi.v2;

import com.lanladex.loader2.copied.client.messages.Ping;
import com.lanladex.loader2.copied.rmi.BufferSizeEstimator;
import com.lanladex.loader2.copied.rmi.DeflatedMessage;
import com.lanladex.loader2.copied.rmi.Writer;
import com.lanladex.loader2.crypto.SymmetricKey;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class WriterV2 extends Writer {

	private boolean compress;
	private SymmetricKey encKey;

	public WriterV2(LinkedList<BufferSizeEstimator.IBytable> pingQueue, boolean compress) {
		super(pingQueue);
		this.compress = compress;
	}

	/**
	 * @param encKey
	 *            the encKey to set
	 */
	public void initEncryption(SymmetricKey encKey) {
		this.encKey = encKey;
	}

	@Override
	protected ByteBuffer fillBuffer(ByteBuffer bb, BufferSizeEstimator.IBytable msg) {
		// Every message on this writer's queue must be a Ping; anything else fails this cast.
		short seqNum = ((Ping) msg).sequenceNumber;
		while (true) {
			try {
				// clear restarts each attempt from the header, discarding any partial frame left
				// by an earlier write.
				bb.clear();
				BufferSizeEstimator.IBytable toWrite = msg;
				if (compress) {
					toWrite = new DeflatedMessage(msg);
				}
				if (encKey == null) {
					ProtocolV2.writePing(bb, toWrite, seqNum);
				} else {
					ProtocolV2.writePing(bb, toWrite, seqNum, encKey);
				}
				bb.flip();
				break;
			} catch (BufferOverflowException boe) {
				// Deflation and encryption are redone on every attempt; for example, a 1024-byte
				// buffer that overflows becomes 4096 bytes, then 16384, until the whole frame
				// fits.
				bb = ByteBuffer.allocate(bb.capacity() * 4);
			}
		}
		return bb;
	}

}
