/*
 * For id 2, finds the earliest position at which any listed delimiter occurs, scanning left to
 * right; any other id throws.
 */
package unnamed;

import java.util.List;

/** Merged delimiter finders, chosen by number. */
public final class DelimiterMatcher {
    public final int id;
    public final List<String> delimiters;

    public DelimiterMatcher(int id, List<String> delimiters) {
        this.id = id;
        this.delimiters = delimiters;
    }

    /** The first delimiter occurrence at or after start: {index, length}, or null. */
    public int[] find(CharSequence text, int start) {
        switch (id) {
            case 2:
                // i goes up to text.length() inclusive, so an empty delimiter still matches at the
                // end, and a negative start is clamped to 0.
                for (int i = Math.max(start, 0); i <= text.length(); i++) {
                    // At one position, list order decides: delimiters "ab","a" on "xab" give {1,
                    // 2}.
                    for (String delimiter : delimiters) {
                        if (text.toString().regionMatches(i, delimiter, 0, delimiter.length())) {
                            return new int[]{i, delimiter.length()};
                        }
                    }
                }
                return null;
            default:
                throw new IllegalArgumentException("unknown delimiter matcher " + id);
        }
    }
}
