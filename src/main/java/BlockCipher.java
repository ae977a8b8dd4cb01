/**
 * Enciphers or deciphers one 8-byte block in place with XTEA. process reads two big-endian words
 * with readInt, runs the rounds and stores the result with writeInt. Decryption starts sum at
 * DELTA times rounds and undoes each encryption step in reverse order, so the same key and round
 * count restore the block. Int arithmetic wraps, as the rounds need.
 */
public class BlockCipher {
	private static final int DELTA = 0x9E3779B9;

	/**
	 * XTEA on the 8 bytes at offset (two big-endian words), rounds cycles;
	 * mode 0 decrypts, 1 encrypts.
	 */
	public static void process(byte[] b, int[] key, int offset, int mode, int rounds) {
		int v0 = readInt(b, offset);
		int v1 = readInt(b, offset + 4);
		if (mode == 1) {
			int sum = 0;
			for (int i = 0; i < rounds; i++) {
				v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
				sum += DELTA;
				v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
			}
		} else {
			int sum = DELTA * rounds;
			for (int i = 0; i < rounds; i++) {
				v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
				sum -= DELTA;
				v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
			}
		}
		writeInt(b, offset, v0);
		writeInt(b, offset + 4, v1);
	}

	private static int readInt(byte[] b, int i) {
		return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
	}

	private static void writeInt(byte[] b, int i, int v) {
		b[i] = (byte) (v >>> 24);
		b[i + 1] = (byte) (v >>> 16);
		b[i + 2] = (byte) (v >>> 8);
		b[i + 3] = (byte) v;
	}
}
