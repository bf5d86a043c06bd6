// Stand-in for a runtime string helper.
package n0;

public final class StringUtils {
    private StringUtils() {}

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
