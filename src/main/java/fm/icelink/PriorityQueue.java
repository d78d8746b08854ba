package fm.icelink;

import fm.ArrayListExtensions;
import fm.DoubleFunction;
import fm.Global;

/**
 * Binary min-heap in an array: the children of i sit at 2i+1 and 2i+2, and its parent at (i-1)/2.
 * The item the comparer ranks lowest is at index 0.
 */
class PriorityQueue<T> {

	private java.util.ArrayList<T> _data = new java.util.ArrayList<T>();

	private DoubleFunction<T, T, fm.icelink.CompareResult> _comparer;

	/**
	 * Removes and returns the object at the beginning of the priority queue.
	 *
	 * @return An object that is removed from the beginning of the priority queue.
	 */
	public T dequeue() {
		// Requires a non-empty queue, because with no items get(0) throws. JitterBuffer checks
		// peek() first.
		int lastIndex = ArrayListExtensions.getCount(_data) - 1;
		T frontItem = ArrayListExtensions.getItem(_data).get(0);
		// The last item moves to the root and sifts down. With one item it overwrites itself, is
		// removed, and the loop exits at once.
		ArrayListExtensions.getItem(_data).set(0, ArrayListExtensions.getItem(_data).get(lastIndex));
        ArrayListExtensions.removeAt(_data, lastIndex);

		// Now the index of the last remaining item.
		lastIndex--;
		int parent = 0;
		while (true) {
			int child = parent * 2 + 1;
			if (child > lastIndex) {
				break;
			}

			int rightChild = child + 1;
			// Take the smaller child. On a tie the left one stays.
			if (rightChild <= lastIndex && Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get(rightChild), ArrayListExtensions.getItem(_data).get(child)), CompareResult.Negative)) {
				child = rightChild;
			}

			// Only a strictly larger parent moves down, so equal items stop the sift.
			if (Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get(parent), ArrayListExtensions.getItem(_data).get(child)), CompareResult.Positive)) {
				T tmp = ArrayListExtensions.getItem(_data).get(parent);
                ArrayListExtensions.getItem(_data).set(parent, ArrayListExtensions.getItem(_data).get(child));
                ArrayListExtensions.getItem(_data).set(child, tmp);
				parent = child;
			}
			else {
				break;
			}
		}
		return frontItem;
	}

	/**
	 * Adds an object to the priority queue.
	 *
	 * @param item The object to add to the priority queue.
	 */
	public void enqueue(T item) {
        _data.add(item);
		// Sift up from the new slot. For example, index 5 compares with 2, then with 0.
		int ci = ArrayListExtensions.getCount(_data) - 1;
		while (ci > 0) {
			int pi = (ci - 1) / 2;
			// Only a strictly smaller item moves up. An equal one stays below.
			if (Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get(ci), ArrayListExtensions.getItem(_data).get(pi)), CompareResult.Negative)) {
				T tmp = ArrayListExtensions.getItem(_data).get(ci);
                ArrayListExtensions.getItem(_data).set(ci, ArrayListExtensions.getItem(_data).get(pi));
                ArrayListExtensions.getItem(_data).set(pi, tmp);
				ci = pi;
			}
			else {
				break;
			}
		}
	}

	/**
	 * Linear scan. Equality means the comparer returns Equal, not identity. In the jitter buffer
	 * that means the same sequence number.
	 */
	public boolean exists(T item) {
		for (T itm : _data) {
			if (Global.equals(_comparer.invoke(itm, item), CompareResult.Equal)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Gets the current number of objects in this queue.
	 */
	public int getCount() {
		return ArrayListExtensions.getCount(_data);
	}

	/**
	 * Checks whether the priority queue is in a consistent state.
	 */
	public boolean isConsistent() {
		// Verify that every element is less than (or equal to) its children.
		if (ArrayListExtensions.getCount(_data) != 0) {
			// Returns false at the first parent the comparer ranks above either child. An empty
			// queue counts as consistent.
			int lastIndex = ArrayListExtensions.getCount(_data) - 1;
			for (int parentIndex = 0; parentIndex < ArrayListExtensions.getCount(_data); parentIndex++) {
				int leftChildIndex = 2 * parentIndex + 1;
				int rightChildIndex = 2 * parentIndex + 2;
				if ((leftChildIndex <= lastIndex && Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get(parentIndex), ArrayListExtensions.getItem(_data).get(leftChildIndex)), CompareResult.Positive)) || (rightChildIndex <= lastIndex && Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get(parentIndex), ArrayListExtensions.getItem(_data).get(rightChildIndex)), CompareResult.Positive))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the object at the beginning of the priority queue without removing it.
	 */
	public T peek() {
		// Returns null on an empty queue, unlike dequeue, which throws.
		if (ArrayListExtensions.getCount(_data) == 0) {
			return null;
		}
		return ArrayListExtensions.getItem(_data).get(0);
	}

	/**
	 * Initializes an instance of the PriorityQueue class.
	 *
	 * @param comparer The comparer to use to compare objects.
	 */
	public PriorityQueue(DoubleFunction<T, T, CompareResult> comparer) {
		_comparer = comparer;
	}
}
