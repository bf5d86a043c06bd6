// Stand-in for a runtime helper: a mutable int holder shared between calls.
package k0;

public final class WindowOrigin {
    public int value;
}
