// Stand-in for a runtime helper: a mutable long holder shared between calls.
package k0;

public final class TapTimer {
    public long value;
}
