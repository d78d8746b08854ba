package fm.icelink;

import fm.DoubleFunction;

import java.util.ArrayList;

/**
 * Sorting with a comparer callback.
 */
public class Sort {

	/**
	 * Sorts a list in place into the order the comparer gives (Negative puts the first item
	 * before the second). The sort is not stable.
	 */
	public static <T> void quickSort(ArrayList<T> list, DoubleFunction<T, T, CompareResult> comparer) {
		quickSort(list, comparer, 0, list.size() - 1);
	}

	private static <T> void quickSort(ArrayList<T> list, DoubleFunction<T, T, CompareResult> comparer, int low, int high) {
		while (low < high) {
			T pivot = list.get((low + high) >>> 1);
			int i = low;
			int j = high;
			while (i <= j) {
				while (comparer.invoke(list.get(i), pivot) == CompareResult.Negative) {
					i++;
				}
				while (comparer.invoke(list.get(j), pivot) == CompareResult.Positive) {
					j--;
				}
				if (i <= j) {
					T swap = list.get(i);
					list.set(i, list.get(j));
					list.set(j, swap);
					i++;
					j--;
				}
			}
			// Recurses into the smaller part and loops on the larger one.
			if (j - low < high - i) {
				quickSort(list, comparer, low, j);
				low = i;
			}
			else {
				quickSort(list, comparer, i, high);
				high = j;
			}
		}
	}
}
