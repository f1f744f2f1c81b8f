import java.util.Random;

/**
 * Static math and array helpers used by the game.
 */
public final class MathUtil {

	/** Unit x step for the four directions. */
	public static final int[] DX = new int[] { 0, 1, 0, -1 };

	/** Unit y step for the four directions. */
	public static final int[] DY = new int[] { -1, 0, 1, 0 };

	static {
		// These local tables are built but not kept.
		int[] dx8 = { 0, 1, 1, 1, 0, -1, -1, -1 };
		int[] dy8 = { -1, -1, 0, 1, 1, 1, 0, -1 };
	}

	/**
	 * Only static methods; no instances.
	 */
	private MathUtil() {

	}

	/**
	 * Returns minimum value among two values.
	 */
	public static final int min(final int a, final int b) {
		return a < b ? a : b;
	}

	/**
	 * Returns maximum value among two values.
	 */
	public static final int max(final int a, final int b) {
		return a > b ? a : b;
	}

	/**
	 * Returns absolute value of the number.
	 */
	public static final int abs(final int a) {
		return a >= 0 ? a : -a;
	}

	/**
	 * Remainder that is never negative for a positive divisor.
	 */
	public static int positiveMod(final int a, final int b) {
		final int r;
		if ((r = a % b) < 0) {
			return r + b;
		}
		return r;
	}

	/* Fixed-point values use 13 fractional bits ***************************************************/

	/**
	 * Converts a fixed-point value to an int, rounding toward zero.
	 */
	public static final int fixedToInt(final int val) {
		// Negatives are shifted as magnitudes, so -1.5 becomes -1 rather than -2.
		return val < 0 ? -(-val >> 13) : val >> 13;
	}

	/**
	 * Converts an int to a fixed-point value.
	 */
	public static final int intToFixed(final int val) {
		// Overflows silently once the absolute value is 2^18 or more.
		return val < 0 ? -(-val << 13) : val << 13;
	}

	/**
	 * Fills the array with the given value.
	 */
	public static final void fill(final byte[] arr, final byte val) {
		for (int i = 0; i < arr.length; i++) {
			arr[i] = val;
		}
	}

	/**
	 * Sets every element to 0; arrayCount is not used.
	 */
	public static final void clear(final int[] arr, final int arrayCount) {
		for (int i = 0; i < arr.length; i++) {
			arr[i] = 0;
		}
	}

	/* Array sorting methods ***********************************************************************/

	/**
	 * Shuffles the whole array.
	 */
	public static void shuffle(final int[] arr, final Random rand) {
		shuffle(arr, rand, 0, arr.length);
	}

	/**
	 * Shuffles the elements from start (inclusive) to end (exclusive).
	 */
	public static void shuffle(final int[] arr, final Random rand, int start, final int end) {

		while (start < end - 1) {
			// The mask keeps the value non-negative before the modulo. This is a Fisher-Yates
			// shuffle from the front.
			final int pos = start + ((rand.nextInt() & 0x7fffffff) % (end - start));
			final int tmp = arr[start];
			arr[start] = arr[pos];
			arr[pos] = tmp;
			start++;
		}
	}

	/**
	 * Quick sort of arr between left and right (both inclusive); arr2, if not
	 * null, gets the same swaps.
	 */
	public static final void quickSort(final int[] arr, final int[] arr2, final int left, final int right) {

		if (left >= right) {
			return;
		}

		int i = left + 1;
		int j = right;
		// The first element is the pivot, so already sorted input recurses to depth n.
		final int pivot = arr[left];

		for (;;) {
			while (i <= right) {
				if (arr[i] <= pivot) {
					i++;
				} else {
					break;
				}
			}

			while (j > left) {
				if (arr[j] > pivot) {
					j--;
				} else {
					break;
				}
			}

			if (i < j) {
				int tmp = arr[i];
				arr[i] = arr[j];
				arr[j] = tmp;

				if (arr2 != null) {
					tmp = arr2[i];

					arr2[i] = arr2[j];

					arr2[j] = tmp;
				}
			} else {
				break;
			}
		}

		// j ends on the last element that is at most the pivot, which is where the pivot goes.
		arr[left] = arr[j];
		arr[j] = pivot;
		if (arr2 != null) {
			final int swap = arr2[left];
			arr2[left] = arr2[j];
			arr2[j] = swap;
		}

		quickSort(arr, arr2, left, j - 1);
		quickSort(arr, arr2, j + 1, right);
	}

	public static final void sort(final int[] arr, final int arrayCount) {
		// right is inclusive, so the last index is arrayCount - 1.
		quickSort(arr, null, 0, arrayCount - 1);
	}

	/**
	 * Sum of all elements.
	 */
	public static int sum(final int[] arr) {
		int sum = 0;

		int pos = arr.length;
		while (pos-- > 0) {
			sum += arr[pos];
		}

		return sum;
	}
}
