// Stand-in for a runtime helper: the single "no value" marker.
package lang;

public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {}
}
