// Stand-in for a runtime helper: a mutable boolean holder shared between calls.
package k0;

public final class DetectionFlag {
    public boolean value;
}
