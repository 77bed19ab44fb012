// Stand-in for the Android support library's ArraySet: a small-memory Set, handed on to the
// framework's android.util.ArraySet (which is final, so it is held rather than extended).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {

    /**
     * Needs the framework class, present from API 23; the library keeps its own arrays and runs
     * earlier.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E e) {
        return this.set.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return this.set.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return this.set.remove(o);
    }

    @Override
    public Iterator<E> iterator() {
        return this.set.iterator();
    }

    @Override
    public int size() {
        return this.set.size();
    }
}
