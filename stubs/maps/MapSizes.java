// Stand-in for a runtime helper: hash map capacity for an expected number of entries.
package maps;

public final class MapSizes {
    private MapSizes() {}

    public static int capacityFor(int expectedSize) {
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1);
    }
}
