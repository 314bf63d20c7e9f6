package com.solvalio.android.codec;

/**
 * Coded data for the decoder, read as big-endian 32-bit words
 */
public class DataReader {

	private byte[] data;

	public DataReader(byte[] data) {
		this.data = data;
	}

	/**
	 * Read a word of the coded data
	 * 
	 * @param position
	 *            index of the first byte of the word
	 * @return the four bytes from position on as an unsigned word, the first in bits 24-31.
	 *         Bytes past the end of the data read as 0xFF, so the end meets the decoder as a
	 *         marker.
	 */
	public long read(int position) {
		long word = 0;
		for (int i = position; i < position + 4; i++) {
			word = (word << 8) | (i < data.length ? data[i] & 0xff : 0xff);
		}
		return word;
	}
}
