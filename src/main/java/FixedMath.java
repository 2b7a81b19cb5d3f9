/**
 * Fixed point helpers: angles use 1024 steps per turn and sin/cos return values scaled to 1023.
 */
public class FixedMath {
	private static short[] sqrtTable;
	private static short[] sinTable;

	public static final void initTables() {
		int i;
		if (sqrtTable == null) {
			// Entry j holds the integer square root of j*256, i.e. sqrt(j) with 4 fractional bits.
			sqrtTable = new short[256];

			for (int j = 0; j < 256; ++j) {
				i = j << 8;
				int estimate = 0;

				// Builds the root bit by bit from the top, keeping a bit only if its square stays
				// at or below the target.
				for (int bitmask = 256; bitmask != 0; bitmask >>= 1) {
					estimate ^= bitmask;
					if (estimate * estimate > i) {
						estimate ^= bitmask;
					}
				}

				sqrtTable[j] = (short) estimate;
			}
		}

		if (sinTable == null) {
			sinTable = new short[1024];
			int sin = 0;
			int cos = 32768;
			// 201/32768 approximates 2*pi/1024, the angle of one table step.
			int rate = 201;

			// 1024 steps per full turn, filled one quarter at a time by rotation
			for (int n = 1; n <= 1024 >> 2; ++n) {
				i = (rate * cos >> 15);
				sin += i;
				i = (rate * sin >> 15);
				cos -= i;
				short val = (short) (sin >> 5);
				if (val > 1023) {
					val = 1023;
				}

				sinTable[256 - n] = val;
				sinTable[767 + n] = val;
				sinTable[255 + n] = (short) (-val);

				if (val > 1023) {
					val = 1023;
				}

				sinTable[256 - n] = val;
				sinTable[767 + n] = val;
				sinTable[255 + n] = (short) (-val);
				sinTable[768 - n] = (short) (-val);
			}

			// Exact values at the quarter turns override drift from the incremental rotation.
			sinTable[0] = 1023;
			sinTable[256] = 0;
			sinTable[512] = -1023;
			sinTable[768] = 0;
		}
	}

	public static final int cos(int n) {
		// cos(n) = sin(256 - n), a quarter turn shift.
		return sinTable[256 - n & 1023];
	}

	public static final int sin(int n) {
		return sinTable[n & 1023];
	}

	public static final int sqrt(int n) {
		if (n < 0) {
			// Negative input returns 1 instead of failing.
			return 1;
		} else {
			if (sqrtTable == null) {
				initTables();
			}

			short[] estimate = sqrtTable;
			int mix;
			// Larger inputs index the table with a right shift, then Newton steps refine; e.g.
			// 65536 gives estimate[4]<<1 = 256 and one step keeps 256.
			if (n >= 256 << 8) {
				if (n >= 256 << 16) {
					if (n >= 268435456) {
						if (n >= 1073741824) {
							mix = estimate[n >> 24] << 8;
						} else {
							mix = estimate[n >> 22] << 7;
						}
					} else if (n >= 67108864) {
						mix = estimate[n >> 20] << 6;
					} else {
						mix = estimate[n >> 18] << 5;
					}

					mix = mix + 1 + n / mix >> 1;
					mix = mix + 1 + n / mix >> 1;
					if (mix * mix > n) {
						--mix;
					}

					return mix;
				} else {
					if (n >= 1048576) {
						if (n >= 4194304) {
							mix = estimate[n >> 16] << 4;
						} else {
							mix = estimate[n >> 14] << 3;
						}
					} else if (n >= 262144) {
						mix = estimate[n >> 12] << 2;
					} else {
						mix = estimate[n >> 10] << 1;
					}

					mix = mix + 1 + n / mix >> 1;
					if (mix * mix > n) {
						--mix;
					}

					return mix;
				}
			} else if (n >= 256) {
				if (n >= 4096) {
					if (n >= 16384) {
						mix = estimate[n >> 8] + 1;
					} else {
						mix = (estimate[n >> 6] >> 1) + 1;
					}
				} else if (n >= 1024) {
					mix = (estimate[n >> 4] >> 2) + 1;
				} else {
					mix = (estimate[n >> 2] >> 3) + 1;
				}

				if (mix * mix > n) {
					--mix;
				}

				return mix;
			} else {
				// Below 256 the table value carries 4 fractional bits, so shifting them off gives
				// the integer root.
				return estimate[n] >> 4;
			}
		}
	}

	public static final int atan2(int x, int y) {
		// d is the normalized x scaled to 1024, then found in the sine table by binary search over
		// the first quarter.
		int d = (x << 10) / (sqrt(x * x + y * y) | 1);
		int a = 0;

		for (int bit = 256; bit != 0; bit >>= 1) {
			a ^= bit;
			if (sinTable[a] < d) {
				a ^= bit;
			}
		}

		if (y < 0) {
			a = -a;
		}

		return a & 1023;
	}

	public static int lerpColor(int c1, int c2, int scale, int value) {
		int r1 = c1 >> 16 & 255;
		int h = r1 + ((c2 >> 16 & 255) - r1) * value / scale;
		int g1 = c1 >> 8 & 255;
		int s = g1 + ((c2 >> 8 & 255) - g1) * value / scale;
		int v = c1 & 255;
		return h << 16 | s << 8 | v + ((c2 & 255) - v) * value / scale;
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

		// Approximates max*0.969 + min*0.375; e.g. 3,4 gives (1024-32+384-96)>>8 = 5.
		max = (max << 8) - (max << 3) + (min << 7) - (min << 5) >> 8;
		return max;
	}
}
