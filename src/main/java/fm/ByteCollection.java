/*
 * Keeps the bytes in a backing array that grows by at least doubling. Every insert, remove and
 * copy moves data with System.arraycopy. Each method that takes an index checks its range against
 * the count, not against the array length.
 */
package fm;

/**
 * A growable byte list (C# List<byte>).
 */
public class ByteCollection
{
    /**
     * Slots from _count on are spare capacity and may hold stale bytes after removals.
     */
    private byte[] _items;
    private int _count;

    public ByteCollection()
    {
        _items = new byte[16];
    }

    public ByteCollection(byte[] bytes)
    {
        // Sizes the array to fit the input at once, so addRange does not need to grow it.
        _items = new byte[Math.max(16, bytes.length)];
        addRange(bytes);
    }

    public int getCount()
    {
        return _count;
    }

    public void add(byte value)
    {
        ensureCapacity(_count + 1);
        // ensureCapacity runs first, so the write at _count is in bounds.
        _items[_count++] = value;
    }

    public void add(int value)
    {
        add((byte)value);
    }

    public void addRange(byte[] bytes)
    {
        insertRange(_count, bytes);
    }

    public void insertRange(int index, byte[] bytes)
    {
        if (index < 0 || index > _count)
        {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(_count + bytes.length);
        // Moves the tail right by bytes.length before copying the new bytes in. The regions
        // overlap, and System.arraycopy handles that as if through a temporary copy. Example: with
        // count 3, inserting 2 bytes at 1 moves items 1 and 2 to slots 3 and 4.
        System.arraycopy(_items, index, _items, index + bytes.length, _count - index);
        System.arraycopy(bytes, 0, _items, index, bytes.length);
        _count += bytes.length;
    }

    public void removeRange(int index, int count)
    {
        if (index < 0 || count < 0 || index + count > _count)
        {
            throw new IndexOutOfBoundsException();
        }
        // Shifts the tail left over the removed run; the bytes past the new count are left as they
        // were.
        System.arraycopy(_items, index + count, _items, index, _count - index - count);
        _count -= count;
    }

    public byte[] getRange(int index, int count)
    {
        if (index < 0 || count < 0 || index + count > _count)
        {
            throw new IndexOutOfBoundsException();
        }
        byte[] result = new byte[count];
        System.arraycopy(_items, index, result, 0, count);
        return result;
    }

    /**
     * Returns a copy sized to the count, never the backing array.
     */
    public byte[] toArray()
    {
        return getRange(0, _count);
    }

    private void ensureCapacity(int capacity)
    {
        if (capacity > _items.length)
        {
            // Grows to at least double the old length, so a run of single adds copies the array
            // only a logarithmic number of times.
            byte[] items = new byte[Math.max(capacity, _items.length * 2)];
            System.arraycopy(_items, 0, items, 0, _count);
            _items = items;
        }
    }
}
