/*
 * Builds and checks wrap tokens. wrap lays out a constant prefix, a per-token header, an 8-byte
 * random confounder, the message and a trailing flag byte. It takes an 8-byte HMAC checksum over
 * that buffer, protects the sequence number with the checksum, and ciphers everything past the
 * first 12 bytes under a key derived from a bit-masked session key. unwrap strips the outer
 * framing, parses the inner token, recovers the sequence number and deciphers or copies the
 * payload by seal algorithm. It then rebuilds the same buffer to recheck the checksum and returns
 * a new instance in mode 3 holding the message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken extends Krb5Token
{

	private static final byte TOKEN_FLAG = (byte) 0x01;

	private static final int TOKEN_VERSION = 1;

	private static final int CONFOUNDER_LENGTH = 8;

	private static final byte KEY_XOR_MASK = (byte) 0xf0;

	/**
	 * Fetched once in the static block and placed first in every buffer that wrap and unwrapToken
	 * hash, so both sides checksum identical bytes.
	 */
	private static final byte[] tokenHeader;

	/**
	 * After the data constructor, dataOffset is 0 and data.length equals dataLength, which wrap
	 * relies on when it sizes buffers from data.length.
	 */
	private byte[] data;

	private int dataOffset;

	private int dataLength;

	/**
	 * Filled only by the data constructor in mode 3 and returned by getPayload.
	 */
	private byte[] payload;

	private Debug debug = new Debug();

	private static final String messages[];

	static
	{

		// Every message and debug string is looked up by its index here, so reordering entries
		// changes which text each failure reports.
		String[] encoded = new String[] {
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""
		};

		String[] decoded = new String[encoded.length];

		for (int i = 0; i < encoded.length; i++)
		{

			decoded[i] = decode(encoded[i]);

		}
		messages = decoded;

		tokenHeader = CryptoUtils.getConstant(13);

	}

	// Reverses the character masking applied to the message strings
	private static String decode(String encoded)
	{

		char[] chars = encoded.toCharArray();

		for (int i = 0; i < chars.length; i++)
		{

			int mask;

			// The mask repeats every five characters by position; for example, index 7 gives 7 % 5
			// = 2 and uses mask 20.
			switch (i % 5)
			{
				case 0:
					mask = 19;
					break;
				case 1:
					mask = 38;
					break;
				case 2:
					mask = 20;
					break;
				case 3:
					mask = 22;
					break;
				default:
					mask = 119;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);

		}
		return new String(chars).intern();
	}

	protected Krb5WrapToken(int mode,
			byte[] data,
			int offset,
			int length,
			MessageProp msgProp,
			int seqNum,
			boolean initiator,
			EncryptionKey sessionKey,
			Krb5Context context)
			throws GSSException
	{

		super(mode, msgProp, seqNum, initiator, sessionKey, context);

		// Rejects null before the copy logic below reads data.length.
		if (data == null)
		{

			I18NException.throwGSSException(GSSException.FAILURE,
			0,
			messages[0]);

		}
		try
		{

			this.data = data;

			this.dataOffset = offset;

			this.dataLength = length;

			/*
			 * Make a copy of the data if the sub-array requested for is not the
			 * entire array.
			 */
			if (offset != 0
					|| (data.length - offset != length))
			{

				// Rejects a range that runs past the array; for example, length 10, offset 4 and
				// length 8 give 6 < 8 and fail.
				if (data.length - offset < length)
				{

					I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[1],
					new Integer[] {
							new Integer(data.length),
							new Integer(offset),
							new Integer(length)
					});

				}
				// Copying normalises the range to offset 0, so later code can treat the whole
				// array as the message.
				byte[] newData = new byte[length];

				System.arraycopy(data, offset, newData, 0, length);

				this.data = newData;

				this.dataOffset = 0;

			}
			// mode 3: token produced by unwrapping
			if (mode == 3)
			{

				/*
				 * Store an internal copy of the payload.
				 */
				payload = new byte[dataLength];

				// Reads from this.data, which is already the trimmed copy when a sub-range was
				// passed.
				System.arraycopy(this.data, dataOffset, payload, 0, dataLength);

			}
		}
		catch (GSSException gse)
		{
			throw gse;
		}
	}

	protected Krb5WrapToken(int mode,
			MessageProp msgProp,
			int seqNum,
			boolean initiator,
			EncryptionKey sessionKey,
			Krb5Context context)
			throws GSSException
	{

		super(mode,
				msgProp,
				seqNum,
				initiator,
				sessionKey,
				context);
	}

	@Override
	byte[] getPayload() throws GSSException
	{

		// Only a token produced by unwrapToken carries a payload; any other variant raises
		// FAILURE.
		if (variant == 3)
		{

			return payload;

		}
		I18NException.throwGSSException(GSSException.FAILURE,
		0,
		messages[15],
		new Integer[] {
			new Integer(variant)
		});
		return null;
	}

	@Override
	byte[] wrap() throws GSSException
	{

		// Make sure we are in wrapping mode
		if (variant != 1)
		{

			I18NException.throwGSSException(GSSException.FAILURE,
			0,
			messages[10],
			new Integer[] {
				new Integer(variant)
			});
			return null;

		}
		try
		{

			if (debug.on(Debug.OPTS_CAT_MARSHAL))
			{

				debug.out(Debug.OPTS_CAT_MARSHAL,
				messages[9] + dataLength + messages[13] + dataOffset + messages[14]);

				debug.out(Debug.OPTS_CAT_MARSHAL, data);

			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			byte header[] = buildHeader();

			// Layout is prefix, header, confounder, message, flag; the extra 1 is the flag byte.
			byte plaintext[] = new byte[tokenHeader.length
			+ header.length
			+ CONFOUNDER_LENGTH
			+ data.length
			+ 1];

			System.arraycopy(tokenHeader, 0, plaintext, 0, tokenHeader.length);

			System.arraycopy(header,
					0,
					plaintext,
					tokenHeader.length,
					header.length);

			System.arraycopy(Confounder.bytes(CONFOUNDER_LENGTH),
					0,
					plaintext,
					tokenHeader.length + header.length,
					CONFOUNDER_LENGTH);

			System.arraycopy(data,
					dataOffset,
					plaintext,
					tokenHeader.length + header.length + CONFOUNDER_LENGTH,
					dataLength);

			plaintext[tokenHeader.length
					+ header.length
					+ CONFOUNDER_LENGTH
					+ dataLength] = TOKEN_FLAG;

			// The checksum covers the prefix and the random confounder and is taken before
			// ciphering, so unwrapToken must rebuild this exact buffer to match it.
			byte[] checksum = computeHmacChecksum(sessionKey, plaintext);
			// The sequence number is protected using the checksum, so the checksum has to exist
			// first.
			byte[] seqBytes = new SequenceNumberCipher().encryptSeqNumber(seqNumber, initiator,
									checksum,
									sessionKey);

			byte[] encrypted = null;


			boolean is2478Behavior = false;

			// By default the sealing key derives from the 4 big-endian bytes of seqNumber; in 2478
			// behaviour it derives from the protected sequence bytes. unwrapToken makes the same
			// choice.
			is2478Behavior = GSSUtil.is2478Behavior();


			if (!is2478Behavior)
			{
				byte[] derivationSource = new byte[4];

				Krb5TokenBase.writeIntBigEndian(seqNumber,derivationSource);

				encrypted = decryptPrivacy(sessionKey,
				derivationSource,
				plaintext,
				messageProp.getPrivacy());
			} else {

				encrypted = decryptPrivacy(sessionKey,seqBytes,plaintext,messageProp.getPrivacy());
			}


			// decryptPrivacy drops 12 leading bytes, so this passes only when prefix and header
			// together are exactly 12 bytes; for example, a 10-byte message must yield 8 + 10 + 1
			// = 19.
			int expectedEncryptedLength = CONFOUNDER_LENGTH + data.length + 1;

			if (encrypted.length != expectedEncryptedLength)
			{

				I18NException.throwGSSException(GSSException.FAILURE,
				0,
				messages[11],
				new Integer[] {
						new Integer(encrypted.length),
						new Integer(expectedEncryptedLength)
				});

			}
			// Body order is header, protected sequence number, checksum, then ciphered data,
			// before wrapToken adds the outer framing.
			bout.write(header);
			bout.write(seqBytes);
			bout.write(checksum);
			bout.write(encrypted);
			return wrapToken(bout.toByteArray());
		}
		catch (GSSException gse)
		{

			throw gse;
		}
		catch (Exception e)
		{

			// Any non-GSS failure, including I/O or crypto errors, is reported as FAILURE carrying
			// the exception text.
			I18NException.throwGSSException(GSSException.FAILURE,
			0,
			messages[12],
			new String[] {
				e.toString()
			});

		}
		return null;
	}

	@Override
	Krb5TokenBase unwrap() throws GSSException
	{

		// Make sure we are in unwrapping mode
		if (variant != 2)
		{

			I18NException.throwGSSException(GSSException.FAILURE,
			0,
			messages[6],
			new Integer[] {
				new Integer(variant)
			});

		}
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
		{

			debug.out(Debug.OPTS_CAT_UNMARSHAL,
			messages[5] + dataLength + messages[7] + dataOffset + messages[8]);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, data);

		}
		// The first call strips the outer framing from the raw range, and the second parses and
		// verifies the inner token.
		byte[] unwrappedData = unwrapToken(data, dataOffset, dataLength);

		return unwrapToken(unwrappedData);

	}

	protected Krb5TokenBase unwrapToken(byte[] token)
			throws GSSException
	{

		try
		{

			ParsedToken2 krbToken = parseToken(token);

			SequenceNumberCipher seqCipher = new SequenceNumberCipher();

			// The sequence number is recovered with the received checksum before that checksum has
			// been verified.
			int seqNum = seqCipher.decryptSeqNumber(krbToken.getSeqNumber(), initiator, krbToken.getChecksum(), sessionKey);

			// temp vars to hold the results of parsing
			byte[] rawData;
			boolean privacy = true;
			int tokenID = krbToken.getSealAlgorithm();

			byte[] decrypted = null;
			// assign based on token type: 7 is encrypted, 9 is unencrypted
			if (tokenID == 7)
			{

				privacy = true;

				boolean is2478Behavior = false;

				is2478Behavior = GSSUtil.is2478Behavior();


				if (!is2478Behavior)
				{
					byte[] derivationSource = new byte[4];

					Krb5TokenBase.writeIntBigEndian(seqNum,derivationSource);

					decrypted = decryptChecksum(sessionKey,
					derivationSource,
					krbToken.getPayload());
				} else {

					decrypted = decryptChecksum(sessionKey, krbToken.getSeqNumber(), krbToken.getPayload());

				}

			}
			else if (tokenID == 9)
			{

				// An unsealed payload is used as is; it still carries the confounder and flag
				// byte, which are trimmed below.
				decrypted = krbToken.getPayload();

				privacy = false;

			}
			else
			{

				I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[18],
				new Integer[] {
					new Integer(tokenID)
				});

			}
			// Drops the confounder and the flag byte; for example, 24 decrypted bytes leave 24 - 8
			// - 1 = 15 message bytes.
			rawData = new byte[decrypted.length - CONFOUNDER_LENGTH - 1];

			System.arraycopy(decrypted,
					CONFOUNDER_LENGTH,
					rawData,
					0,
					rawData.length);
			byte[] header = krbToken.getHeader();

			// Rebuilds the wrap-side buffer with the confounder and flag still in place, so the
			// recomputed checksum covers the same bytes.
			byte[] plaintext = new byte[tokenHeader.length
			+ header.length
			+ decrypted.length];

			System.arraycopy(tokenHeader, 0, plaintext, 0, tokenHeader.length);

			System.arraycopy(header,
					0,
					plaintext,
					tokenHeader.length,
					header.length);

			System.arraycopy(decrypted,
					0,
					plaintext,
					tokenHeader.length + header.length,
					decrypted.length);
			byte[] calculatedChecksum = computeHmacChecksum(sessionKey, plaintext);

			// A mismatch raises BAD_MIC; no message is returned unless every checksum byte
			// matches.
			if (!MessageDigest.isEqual(calculatedChecksum, krbToken.getChecksum()))
			{

				I18NException.throwGSSException(GSSException.BAD_MIC,
				0,
				messages[16]);
			}

			// Privacy reflects the seal algorithm: true for 7, false for 9.
			MessageProp msgProp = new MessageProp(false);

			msgProp.setPrivacy(privacy);

			// Mode 3 makes the constructor copy rawData into payload for getPayload.
			return new Krb5WrapToken(3,
			rawData, 0,
			rawData.length,
			msgProp,
			seqNum,
			initiator,
			sessionKey,
			selectAlgorithm(tokenID, sessionKey));
		}
		catch (GSSException gse)
		{

			throw gse;
		}
		catch (Exception e)
		{

			I18NException.throwGSSException(GSSException.FAILURE,
			0,
			messages[17],
			new String[] {
				e.toString()
			});

		}
		return null;
	}

	private byte[] decryptPrivacy(EncryptionKey key,
			byte[] derivationSource,
			byte [] msg,
			boolean privacy)
					throws Exception
	{

		// skip the leading 12 bytes of token header
		byte[] data = new byte[msg.length
		- 12];

		try
		{

			// Skips the leading 12 bytes; without privacy the remainder is returned unciphered, so
			// wrap still sends it in the clear.
			System.arraycopy(msg,
					12,
					data,
					0,
					data.length);

			if (!privacy)
			{

				return data;

			}
		}
		catch (Exception e)
		{
			throw e;
		}
		byte[] derivedKey = deriveSealingKey(key,derivationSource);

		return CryptoUtils.cipher(derivedKey,
									data,
									0, data.length,
									true);

	}

	private byte[] decryptChecksum(EncryptionKey key,
			byte[] checksumSource,
			byte [] msg)
					throws Exception
	{

		byte[] derivedKey = deriveSealingKey(key,checksumSource);

		byte [] checksum = 
		CryptoUtils.cipher(derivedKey,
									msg,0, 
		msg.length,
		false);

		// Requires at least confounder plus flag, so the message length computed in unwrapToken is
		// never negative for seal algorithm 7.
		if (checksum.length < (8 + 1))
		{

			I18NException.throwGSSException(GSSException.FAILURE,
			0,
			messages[19],
			new Integer[] {
					new Integer(checksum.length),
					new Integer(8 + 1)
			});

		}
		return checksum;
	}

	private byte[] deriveSealingKey(EncryptionKey key,byte[] source) throws Exception
	{

		byte []keyBytes = key.getBytes();

		byte []toConvert = new byte[keyBytes.length];
		try
		{

			for (int i = 0;i < keyBytes.length;i++)
			{

				// Flips the upper four bits of each key byte; for example, 0x12 becomes 0x12 ^
				// 0xf0 = 0xe2.
				toConvert[i] = (byte)((keyBytes[i] ^ KEY_XOR_MASK) & 0xff);

			}
		}
		catch (Exception e)
		{
			throw e;
		}
		// The masked key keeps the original key type and version number.
		EncryptionKey mod = new EncryptionKey(toConvert,
		key.getKeyType(),
		key.getKeyVersionNumber());

		KeyedCipher encoder = new KeyedCipher(mod, source, 0);

		byte [] derivedKey = encoder.derive();

		return derivedKey;
	}

	private byte[] computeHmacChecksum(EncryptionKey key,
			byte[] msg)
					throws Exception
	{

		byte[] compatible = null;

		MessageDigest digester = MessageDigest.getInstance(messages[3]);

		byte[] digest = digester.digest(msg);

		Mac mac = Mac.getInstance(messages[4]);

		// Two-step keying: an HMAC of the signing constant under the session key gives a signing
		// key, which then MACs the digest of msg.
		byte[] keyBytes = CryptoUtils.hmac(mac,
					key.getBytes(),
					CryptoUtils.SIGNING_CONSTANT);

		byte[] checksum = CryptoUtils.hmac(mac,keyBytes,digest);

		/*
		 * Only the first 8 bytes of the HMAC are kept
		 */
		if (checksum.length > 8)
		{

			// Truncates longer output; for example, a 20-byte HMAC keeps only its first 8 bytes.
			compatible = new byte[8];

			System.arraycopy(checksum, 0, compatible, 0, 8);

		}
		else
		{

			compatible = checksum;

			// Output shorter than 8 bytes is rejected rather than padded.
			if (compatible.length != 8)
			{
				I18NException.throwGSSException(GSSException.FAILURE,
				0,
				messages[2],
				new Integer[] {
						new Integer(compatible.length),
						new Integer(8)
				});

			}
		}
		return compatible;
	}
}
