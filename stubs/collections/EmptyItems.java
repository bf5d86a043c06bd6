// Stand-in for a runtime helper: the shared empty, read-only list.
package collections;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class EmptyItems extends AbstractList<Object> implements RandomAccess {
    public static final EmptyItems INSTANCE = new EmptyItems();

    private EmptyItems() {}

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list has no element at " + index);
    }

    @Override
    public int size() {
        return 0;
    }
}
