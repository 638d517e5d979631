/*
 * Char helpers over CharSequence: last-character and containment tests, search from an index, and
 * splitting on any of several delimiter chars.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class StringsKt {
    public static boolean endsWith(CharSequence text, char c) {
        return text.length() > 0 && text.charAt(text.length() - 1) == c;
    }

    public static boolean contains(CharSequence text, char c) {
        return text.toString().indexOf(c) >= 0;
    }

    public static int indexOf(CharSequence text, char c, int startIndex) {
        // A startIndex beyond the end gives -1, as String.indexOf does.
        return text.toString().indexOf(c, startIndex);
    }

    /** Splits at every delimiter; with no delimiters the whole text is the one part. */
    public static List<String> split(CharSequence text, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // Example: "a,b;" split on ',' and ';' gives "a", "b", ""; a trailing delimiter leaves an
        // empty last part, and empty text gives one empty part.
        for (int i = 0; i < text.length(); i++) {
            for (char delimiter : delimiters) {
                if (text.charAt(i) == delimiter) {
                    parts.add(text.subSequence(start, i).toString());
                    start = i + 1;
                    break;
                }
            }
        }
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }
}
