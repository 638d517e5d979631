package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class z51 {
    /** contains(char) */
    public static boolean c(CharSequence text, char c) {
        return StringsKt.contains(text, c);
    }

    /** indexOf(char, startIndex); the mask marks the defaulted arguments (ignoreCase stays false). */
    public static int g(CharSequence text, char c, int startIndex, int mask) {
        return text.toString().indexOf(c, (mask & 2) != 0 ? 0 : startIndex);
    }

    /** split(delimiter): every piece, empty ones included. */
    public static List<String> o(CharSequence text, String delimiter) {
        String s = text.toString();
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(delimiter); i >= 0; i = s.indexOf(delimiter, start)) {
            parts.add(s.substring(start, i));
            start = i + delimiter.length();
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** split(delimiters): every piece between any of the chars, empty ones included. */
    public static List<String> p(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters);
    }
}
