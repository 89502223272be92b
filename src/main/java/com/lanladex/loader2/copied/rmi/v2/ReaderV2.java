/*
 * Reads version-2 frames: each 7-byte header gives a type byte, a short sequence number and an int
 * body length. The body is decrypted with the session key if one is set, inflated if it is
 * STANDARD and compression is on, then passed to the base Reader. The type and sequence number
 * from readMessageLength stay in fields. They are used as the decryption iv and stamped on the
 * Pong or remote exception built from the body, so they always describe the most recently read
 * header.
 */
package com.lanladex.loader2.copied.rmi.v2;

import com.lanladex.loader2.copied.client.messages.Pong;
import com.lanladex.loader2.copied.rmi.CouldNotConnectException;
import com.lanladex.loader2.copied.rmi.DeflatedMessage;
import com.lanladex.loader2.copied.rmi.Loader2RemoteException;
import com.lanladex.loader2.copied.rmi.PingPongClient;
import com.lanladex.loader2.copied.rmi.Reader;
import com.lanladex.loader2.crypto.SymmetricKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

public class ReaderV2 extends Reader {

	/**
	 * Type byte of the current header, STANDARD or EXCEPTION; it decides both whether the body is
	 * inflated and whether the base class reads it as an exception.
	 */
	private byte type;
	private short seqNum;
	/**
	 * Counts bodies passed to dispatchAnswer, including ones that then fail to decrypt; it is only
	 * used in the decryption error message.
	 */
	private int packetCount = 0;
	private boolean compress;
	/**
	 * Null until initEncryption is called; while null, bodies are passed on as received.
	 */
	private SymmetricKey encKey;

	public ReaderV2(PingPongClient client, boolean compress) {
		super(client);
		this.compress = compress;
	}

	@Override
	protected int getHeaderSize() {
		return ProtocolV2.HEADER_SIZE;
	}

	/**
	 * @param encKey
	 *            the encKey to set
	 */
	public void initEncryption(SymmetricKey encKey) {
		this.encKey = encKey;
	}

	@Override
	protected int readMessageLength(ByteBuffer header) throws IOException {
		type = header.get();
		// Any other type byte means the stream is out of step or not this protocol, so reading
		// stops rather than taking the next four bytes as a length.
		if (type != ProtocolV2.STANDARD && type != ProtocolV2.EXCEPTION) {
			throw new IOException("Invalid protocol: " + type);
		}
		seqNum = header.getShort();
		return header.getInt();
	}

	/**
	 * decrypts and decompresses the message body if needed, then dispatches it
	 * 
	 * @param bb
	 * @param readingException
	 * @throws CouldNotConnectException
	 */
	@Override
	protected void dispatchAnswer(ByteBuffer bb, boolean readingException)
			throws CouldNotConnectException {
		++packetCount;
		if (encKey != null) {
			try {
				// The header's sequence number is passed as the iv, matching WriterV2, which
				// encrypts each body with its ping's sequence number.
				bb = encKey.decrypt(bb, seqNum);
			} catch (RuntimeException e) {
				// throw our own exception to get better debug messages.
				throw new RuntimeException("Could not decrypt packet "
						+ packetCount + ", " + seqNum + ", " + bb, e);
			}
		}

		// Exception bodies are never inflated, and STANDARD ones only when this reader was built
		// with compress set.
		if (compress && type == ProtocolV2.STANDARD) {
			try {
				bb = DeflatedMessage.createFromData(bb, bb.remaining());
			} catch (DataFormatException e) {
				throw new RuntimeException(e);
			}
		}
		// The readingException argument is replaced by what the header's type byte says.
		super.dispatchAnswer(bb, type == ProtocolV2.EXCEPTION);
	}

	/**
	 * @param answer
	 */
	@Override
	protected void dispatch(Pong answer) {
		// The Pong carries the sequence number of the frame it arrived in.
		answer.sequenceNumber = seqNum;
		super.dispatch(answer);
	}

	/**
	 * @param buffer
	 */
	@Override
	protected Loader2RemoteException readException(ByteBuffer buffer)
			 {
		Loader2RemoteException l2re = super.readException(buffer);
		// Remote exceptions get the same sequence number stamping as Pongs.
		l2re.sequenceNumber = seqNum;
		return l2re;
	}

}
