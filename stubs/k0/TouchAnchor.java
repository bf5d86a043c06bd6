// Stand-in for a runtime helper: a mutable float holder shared between calls.
package k0;

public final class TouchAnchor {
    public float value;
}
