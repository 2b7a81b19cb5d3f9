/**
 * Fixed-point math helpers built on two lookup tables filled by initTables: a square-root seed
 * table and a cosine table covering a full turn in 1024 steps, with values scaled to plus or minus
 * 1023. sqrt fills the tables on first use, but sin, cos and atan2 read cosTable directly, so
 * initTables must run before them. Also provides a per-channel color blend and an integer estimate
 * of vector length.
 */
public class FixedMath {
	private static short[] sqrtTable;
	private static short[] cosTable;

	public static final void initTables() {
		int i;
		if (sqrtTable == null) {
			sqrtTable = new short[256];

			// Entry j is floor(sqrt(j*256)), i.e. sqrt(j) times 16, found bit by bit; e.g. j 100
			// gives 160.
			for (int j = 0; j < 256; ++j) {
				i = j << 8;
				int estimate = 0;

				for (int bitmask = 256; bitmask != 0; bitmask >>= 1) {
					estimate ^= bitmask;
					if (estimate * estimate > i) {
						estimate ^= bitmask;
					}
				}

				sqrtTable[j] = (short) estimate;
			}
		}

		if (cosTable == null) {
			cosTable = new short[1024];
			int sin = 0;
			// Sine and cosine start at 0 and 1.0 in 32768 scale; rate 201 is about 2*pi/1024 in
			// that scale, so each step rotates by one table unit.
			int cos = 32768;
			int rate = 201;

			// 1024 steps per full turn, filled one quarter at a time by rotation
			for (int n = 1; n <= 1024 >> 2; ++n) {
				i = (rate * cos >> 15);
				sin += i;
				i = (rate * sin >> 15);
				cos -= i;
				// Shifting right by 5 takes the 32768 scale down to 1024, clamped to 1023.
				short val = (short) (sin >> 5);
				if (val > 1023) {
					val = 1023;
				}

				cosTable[256 - n] = val;
				cosTable[767 + n] = val;
				cosTable[255 + n] = (short) (-val);

				if (val > 1023) {
					val = 1023;
				}

				cosTable[256 - n] = val;
				cosTable[767 + n] = val;
				cosTable[255 + n] = (short) (-val);
				cosTable[768 - n] = (short) (-val);
			}

			// The four quarter-turn points are set exactly after the loop.
			cosTable[0] = 1023;
			cosTable[256] = 0;
			cosTable[512] = -1023;
			cosTable[768] = 0;
		}
	}

	public static final int sin(int angle) {
		// sin(angle) = cos(256 - angle), a quarter turn shift.
		return cosTable[256 - angle & 1023];
	}

	public static final int cos(int angle) {
		return cosTable[angle & 1023];
	}

	public static final int sqrt(int value) {
		// Negative input returns 1, not an error.
		if (value < 0) {
			return 1;
		} else {
			if (sqrtTable == null) {
				initTables();
			}

			short[] table = sqrtTable;
			int root;
			// Larger inputs index the table with a right shift, then Newton steps refine; e.g.
			// 65536 gives table[64]<<1 = 256 and one step keeps 256.
			if (value >= 256 << 8) {
				if (value >= 256 << 16) {
					if (value >= 268435456) {
						if (value >= 1073741824) {
							root = table[value >> 24] << 8;
						} else {
							root = table[value >> 22] << 7;
						}
					} else if (value >= 67108864) {
						root = table[value >> 20] << 6;
					} else {
						root = table[value >> 18] << 5;
					}

					root = root + 1 + value / root >> 1;
					root = root + 1 + value / root >> 1;
					if (root * root > value) {
						--root;
					}

					return root;
				} else {
					if (value >= 1048576) {
						if (value >= 4194304) {
							root = table[value >> 16] << 4;
						} else {
							root = table[value >> 14] << 3;
						}
					} else if (value >= 262144) {
						root = table[value >> 12] << 2;
					} else {
						root = table[value >> 10] << 1;
					}

					root = root + 1 + value / root >> 1;
					if (root * root > value) {
						--root;
					}

					return root;
				}
			} else if (value >= 256) {
				if (value >= 4096) {
					if (value >= 16384) {
						root = table[value >> 8] + 1;
					} else {
						root = (table[value >> 6] >> 1) + 1;
					}
				} else if (value >= 1024) {
					root = (table[value >> 4] >> 2) + 1;
				} else {
					root = (table[value >> 2] >> 3) + 1;
				}

				if (root * root > value) {
					--root;
				}

				return root;
			} else {
				// Small inputs index the table directly; e.g. 100 gives 160 >> 4 = 10.
				return table[value] >> 4;
			}
		}
	}

	public static final int atan2(int x, int y) {
		// d is the normalized x scaled to 1024, then found in the cosine table by binary search
		// over the first quarter.
		int d = (x << 10) / (sqrt(x * x + y * y) | 1);
		// Keeps the largest angle whose cosine is at least d; e.g. x 0, y 5 gives d 0 and an angle
		// of 256, a quarter turn. Negative y mirrors the result.
		int angle = 0;

		for (int bit = 256; bit != 0; bit >>= 1) {
			angle ^= bit;
			if (cosTable[angle] < d) {
				angle ^= bit;
			}
		}

		if (y < 0) {
			angle = -angle;
		}

		return angle & 1023;
	}

	/**
	 * Blends each RGB channel by value/scale and drops alpha; e.g. red 0 to 255 with scale 4 and
	 * value 1 gives 63.
	 */
	public static int lerpColor(int c1, int c2, int scale, int value) {
		int r1 = c1 >> 16 & 255;
		int r = r1 + ((c2 >> 16 & 255) - r1) * value / scale;
		int g1 = c1 >> 8 & 255;
		int g = g1 + ((c2 >> 8 & 255) - g1) * value / scale;
		int b1 = c1 & 255;
		return r << 16 | g << 8 | b1 + ((c2 & 255) - b1) * value / scale;
	}

	public static final int approxHypot(int x, int y) {
		if (0 > x) {
			x = -x;
		}

		if (0 > y) {
			y = -y;
		}

		int min;
		int max;
		if (x < y) {
			min = x;
			max = y;
		} else {
			min = y;
			max = x;
		}

		// Computes max*248/256 plus min*96/256; e.g. 3 and 4 give (992+288)>>8 = 5.
		max = (max << 8) - (max << 3) + (min << 7) - (min << 5) >> 8;
		return max;
	}
}
