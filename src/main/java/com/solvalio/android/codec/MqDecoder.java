package com.solvalio.android.codec;

public class MqDecoder {

	/**
	 * Offset of the next 4-byte word to ask the reader for; it grows by 4 on each read, starting
	 * at 4 after the constructor reads offset 0.
	 */
	private int bytePosition;
	/**
	 * Bytes of codeValue not yet consumed; when it reaches zero, loadByte reads a fresh word.
	 */
	private int byteCounter;
	private int interval;
	/**
	 * Bits that renormalize may still shift into codeHigh before loadByte must supply another
	 * byte.
	 */
	private int bitCounter;
	/**
	 * Current input word, consumed from its top byte down.
	 */
	private long codeValue;
	/**
	 * Code register; its bits 16 and up are compared with the Qe value in decodeBit.
	 */
	private long codeHigh;
	private DataReader input;
	/**
	 * probability estimation table, indexed by the low 7 bits of a context state
	 */
	private static QeEntry[] qeTable = {
			new QeEntry(0x5601, 1, 129), new QeEntry(0x3401, 3, 7),
			new QeEntry(0x1801, 1, 11), new QeEntry(0x0AC1, 7, 15),
			new QeEntry(0x0521, 1, 25), new QeEntry(0x0221, 35, 36),
			new QeEntry(0x5601, 1, 128), new QeEntry(0x5401, 15, 9),
			new QeEntry(0x4801, 1, 6), new QeEntry(0x3801, 3, 7),
			new QeEntry(0x3001, 1, 27), new QeEntry(0x2401, 7, 25),
			new QeEntry(0x1C01, 1, 24), new QeEntry(0x1601, 16, 24),
			new QeEntry(0x5601, 1, 128), new QeEntry(0x5401, 31, 1),
			new QeEntry(0x5101, 1, 31), new QeEntry(0x4801, 3, 1),
			new QeEntry(0x3801, 1, 3), new QeEntry(0x3401, 7, 1),
			new QeEntry(0x3001, 1, 7), new QeEntry(0x2801, 3, 6),
			new QeEntry(0x2401, 1, 2), new QeEntry(0x2201, 15, 2),
			new QeEntry(0x1C01, 1, 14), new QeEntry(0x1801, 3, 14),
			new QeEntry(0x1601, 1, 2), new QeEntry(0x1401, 7, 2),
			new QeEntry(0x1201, 1, 6), new QeEntry(0x1101, 3, 6),
			new QeEntry(0x0AC1, 1, 2), new QeEntry(0x09C1, 63, 2),
			new QeEntry(0x08A1, 1, 62), new QeEntry(0x0521, 3, 62),
			new QeEntry(0x0441, 1, 2), new QeEntry(0x02A1, 7, 2),
			new QeEntry(0x0221, 1, 6), new QeEntry(0x0141, 3, 6),
			new QeEntry(0x0111, 1, 2), new QeEntry(0x0085, 15, 2),
			new QeEntry(0x0049, 1, 14), new QeEntry(0x0025, 3, 14),
			new QeEntry(0x0015, 1, 2), new QeEntry(0x0009, 7, 2),
			new QeEntry(0x0005, 1, 6), new QeEntry(0x0001, 0, 6),
			new QeEntry(0x5601, 0, 0) };

	/**
	 * The first byte is placed at bits 16-23 and the next byte is loaded, then both are shifted 7
	 * so the decoder starts with the interval at 0x8000.
	 */
	public MqDecoder(DataReader input) {
		this.input = input;
		this.codeValue = input.read(0);
		this.byteCounter = 4;
		this.bytePosition = 4;
		this.codeHigh = (this.codeValue >> 8) & 0x00ff0000;
		loadByte();
		codeHigh <<= 7;
		bitCounter -= 7;
		this.interval = 0x8000;
	}

	/**
	 * Renormalization
	 */
	private void renormalize() {

		// Doubles interval and codeHigh until bit 15 of interval is set, e.g. 0x29FF needs two
		// shifts to reach 0xA7FC, fetching a byte whenever no bits remain.
		do {
			if (bitCounter == 0) {
				loadByte();
			}
			interval <<= 1;
			codeHigh <<= 1;
			bitCounter--;

		} while ((interval & 0x8000) == 0);
	}

	/**
	 * Move pointer to another byte in the stream
	 */
	private void loadByte() {
		long cv = this.codeValue;

		// After a 0xFF byte, a following byte above 0x8F is not consumed: 0xff00 and 8 bits are
		// granted and the word is kept, so later calls keep feeding ones.
		if (((cv >> 24) & 0xFF) == 0xFF) {
			// With one byte left, the byte after 0xFF lies in the next word, which must be read
			// first.
			if (this.byteCounter == 1) {
				this.codeValue = this.input.read(this.bytePosition);
				this.bytePosition += 4;
				int bval = (int) ((this.codeValue >> 24) & 0xFF);
				if (bval > 0x8F) {
					codeHigh += 0xff00;
					bitCounter = 8;
					this.codeValue = (0xff00 | bval) << 16;
					this.byteCounter = 2;
				} else {
					// After 0xFF only 7 bits of the byte are used, hence the shift of 9 and a
					// count of 7.
					codeHigh += bval << 9;
					bitCounter = 7;
					this.byteCounter = 4;
				}
			} else {
				int bval = (int) ((cv >> 16) & 0xFF);
				if (bval > 0x8F) {
					codeHigh += 0xff00;
					bitCounter = 8;
				} else {
					byteCounter--;
					this.codeValue = (cv << 8);
					codeHigh += (bval << 9);
					bitCounter = 7;
				}
			}
		} else {
			// Ordinary byte: shift it out, refilling the word when all four are used, and add the
			// new top byte at bits 8-15.
			bitCounter = 8;
			this.codeValue = (cv << 8) & 0xFFFFFFFFL;
			this.byteCounter--;
			if (this.byteCounter == 0) {
				this.codeValue = this.input.read(this.bytePosition);
				this.bytePosition += 4;
				this.byteCounter = 4;
			}
			int bval = (int) ((this.codeValue >> 24) & 0xFF);
			codeHigh += bval << 8;
		}

	}

	/**
	 * Offset of the next unread word, which can be ahead of the bytes actually consumed.
	 */
	public int getPosition() {
		return this.bytePosition;
	}

	/**
	 * Decode a bit from the stream
	 * 
	 * @param cx
	 *            context table that is allocated for the specific call of
	 *            arithmetic decoder
	 * @param cxPos
	 *            allocated byte in the context table for storing the context state
	 * @return the decoded bit
	 */
	public boolean decodeBit(byte[] cx, int cxPos) {
		// Bit 7 of the context byte is the MPS value, and its low 7 bits select the table entry.
		int cxValue = cx[cxPos] & 0xff;
		QeEntry it = qeTable[cx[cxPos] & 0x7f];

		interval -= it.qeValue;

		if ((codeHigh >> 16) >= it.qeValue) {
			codeHigh -= it.qeValue << 16;
			// With bit 15 still set, the MPS is returned with no renormalization and no state
			// change.
			if ((interval & 0x8000) == 0) {
				// For example, interval 0x8000 minus 0x5601 leaves 0x29FF, which is below 0x5601,
				// so the LPS is decoded instead.
				if (interval < it.qeValue) {
					boolean d = (1 - (cxValue >> 7)) != 0;
					cx[cxPos] ^= it.nextLps;
					renormalize();
					return d;
				} else {
					boolean d = (cxValue >> 7) != 0;
					cx[cxPos] ^= it.nextMps;
					renormalize();
					return d;
				}
			} else
				return ((cxValue >> 7) != 0);
		} else {
			// Code below Qe: the interval becomes Qe, and a smaller remaining interval swaps the
			// outcome to MPS.
			if (interval < it.qeValue) {
				interval = it.qeValue;
				boolean d = (cxValue >> 7) != 0;
				cx[cxPos] ^= it.nextMps;
				renormalize();
				return d;
			} else {
				interval = it.qeValue;
				boolean d = (1 - (cxValue >> 7)) != 0;
				cx[cxPos] ^= it.nextLps;
				renormalize();
				return d;
			}
		}
	}

	/**
	 * Holds a Qe value and two masks that are XORed into the context byte after an MPS or LPS
	 * decision.
	 */
	private static class QeEntry {
		int qeValue;
		byte nextMps;
		byte nextLps;

		public QeEntry(int qe, int nmps, int nlps) {
			this.qeValue = qe;
			this.nextMps = (byte) nmps;
			this.nextLps = (byte) nlps;
		}
	}
}
