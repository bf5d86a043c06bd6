// Stand-in for a runtime helper: a callback that takes one value.
package callbacks;

public interface ValueConsumer<T> {
    void accept(T value);
}
