/*
 * Checks the decoder against a fixed pair of coded and decoded bytes, reading bits under one
 * context and packing them first-bit-highest into bytes. One test decodes everything and checks
 * the final position; the other truncates the coded data to 20 bytes and expects the first 25
 * decoded bytes unchanged, relying on the reader's 0xFF padding.
 */
package com.solvalio.android.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The test sequence of the arithmetic coder in ITU-T T.88, Annex H.2
 */
public class MqDecoderTest {

	private static final byte[] CODED = bytes("84C73BFCE1A1430402200000410DBB86F4317FFF88FF37471ADB6ADFFFAC");
	private static final byte[] DECODED = bytes("00020051000000C00352872AAAAAAAAA82C02000FCD79EF6BF7FED904F46A3BF");

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static byte[] decode(MqDecoder decoder, int count) {
		// The same one-byte context array is passed to every decodeBit call.
		byte[] cx = new byte[1];
		byte[] out = new byte[count];
		for (int i = 0; i < count * 8; i++) {
			if (decoder.decodeBit(cx, 0)) {
				// Bit i sets mask 0x80 >> (i % 8) in byte i / 8; for example, i = 9 sets 0x40 in
				// out[1].
				out[i / 8] |= 0x80 >> (i % 8);
			}
		}
		return out;
	}

	@Test
	public void decodesTheTestSequence() {
		MqDecoder decoder = new MqDecoder(new DataReader(CODED));
		assertArrayEquals(DECODED, decode(decoder, DECODED.length));
		assertEquals(32, decoder.getPosition());
	}

	@Test
	public void bytesPastTheEndReadAsAMarker() {
		MqDecoder decoder = new MqDecoder(new DataReader(Arrays.copyOf(CODED, 20)));
		assertArrayEquals(Arrays.copyOf(DECODED, 25), decode(decoder, 25));
	}
}
