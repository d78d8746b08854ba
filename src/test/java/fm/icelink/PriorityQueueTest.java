/*
 * Checks PriorityQueue, ordered by a comparer the caller supplies, through peek, enqueue, exists
 * and dequeue, with isConsistent checked after every change.
 */
package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.DoubleFunction;

import org.junit.Test;

public class PriorityQueueTest
{
    @Test
    public void dequeuesInTheOrderOfItsComparer()
    {
        // the comparer ranks by the number only, as JitterBuffer ranks by sequence number
        PriorityQueue<int[]> queue = new PriorityQueue<int[]>(new DoubleFunction<int[], int[], CompareResult>()
        {
            public CompareResult invoke(int[] a, int[] b)
            {
                // Smaller first number gives Negative, so the smallest comes out first.
                return a[0] < b[0] ? CompareResult.Negative : a[0] > b[0] ? CompareResult.Positive : CompareResult.Equal;
            }
        });
        assertNull(queue.peek());
        // The duplicate 3 checks that equal keys are both kept and both returned.
        int[] order = { 5, 3, 9, 1, 7, 3, 8, 2 };
        for (int n : order)
        {
            queue.enqueue(new int[] { n });
            assertTrue(queue.isConsistent());
        }
        // A new array with the same number is found, so exists matches by the comparer and not by
        // reference.
        assertTrue(queue.exists(new int[] { 7 }));
        assertFalse(queue.exists(new int[] { 4 }));

        int[] expected = { 1, 2, 3, 3, 5, 7, 8, 9 };
        for (int n : expected)
        {
            assertEquals(n, queue.peek()[0]);
            assertEquals(n, queue.dequeue()[0]);
            assertTrue(queue.isConsistent());
        }
        // Eight items went in and eight came out, which leaves a count of zero.
        assertEquals(0, queue.getCount());
    }
}
