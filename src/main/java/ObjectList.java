/**
 * A growable list of objects (MapUnits, Tiles, byte[] entries). The game reads and writes the backing
 * array and the element count directly, so both are public: the elements are items[0 .. size-1].
 * Elements are compared by identity.
 */
public class ObjectList {

    /** The backing array; items[size..] are unused (null). */
    public Object[] items;

    /** The number of elements. */
    public int size;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int capacity) {
        // A capacity of 0 or less still gets one slot, so the array is never empty and doubling in
        // ensureCapacity always makes it larger.
        items = new Object[capacity > 0 ? capacity : 1];
    }

    /** Grows the backing array so that it holds at least minCapacity elements. */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > items.length) {
            // Doubling keeps repeated add cheap. From 10 slots, an eleventh element gives 20, then
            // 40. A larger minCapacity is taken as it is.
            int newCapacity = items.length * 2;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            Object[] grown = new Object[newCapacity];
            // Only items[0..size-1] are copied; the new slots past them start null.
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
    }

    /** Appends the object at the end. */
    public void add(Object o) {
        ensureCapacity(size + 1);
        items[size++] = o;
    }

    /** Returns element i. */
    public Object get(int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return items[i];
    }

    /** Replaces element index with o. */
    public void set(Object o, int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        items[index] = o;
    }

    /** Index of the first occurrence of o at or after start, -1 if there is none. */
    public int indexOf(Object o, int start) {
        for (int i = start < 0 ? 0 : start; i < size; i++) {
            // Elements are compared by identity, not equals, so an equal but distinct object is
            // not found. A stored null is found by indexOf(null, ...).
            if (items[i] == o) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(Object o) {
        return indexOf(o, 0) != -1;
    }

    /** Removes element index; the elements after it move down one place (the order is kept). */
    public void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        int moved = size - index - 1;
        if (moved > 0) {
            System.arraycopy(items, index + 1, items, index, moved);
        }
        // Nulling the freed last slot keeps items[size..] null and releases the removed object.
        items[--size] = null;
    }

    /** Removes the first occurrence of o, keeping the order of the others; nothing if absent. */
    public void remove(Object o) {
        int i = indexOf(o, 0);
        if (i != -1) {
            removeAt(i);
        }
    }

    /** Empties the list (and drops the references it held). */
    public void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }

    /**
     * Shrinks the backing array to the element count, keeping the elements. The game calls it on the
     * planned path when the view scrolls; the path itself stays as it is.
     */
    public void trimToSize() {
        if (items.length > size) {
            // An empty list keeps one slot rather than none.
            Object[] trimmed = new Object[size > 0 ? size : 1];
            System.arraycopy(items, 0, trimmed, 0, size);
            items = trimmed;
        }
    }

    /** Makes dst hold the elements of src, in the same order (src is unchanged). */
    public static void copy(ObjectList src, ObjectList dst) {
        // With src == dst, the clear below would empty the source before the copy.
        if (src == dst) {
            return;
        }
        dst.clear();
        dst.ensureCapacity(src.size);
        // The element references are shared, so both lists then hold the same objects.
        System.arraycopy(src.items, 0, dst.items, 0, src.size);
        dst.size = src.size;
    }
}
