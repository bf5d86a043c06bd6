// Stand-in for a runtime helper: a mutable Object holder shared between calls.
package k0;

public final class PendingTap {
    public Object value;
}
