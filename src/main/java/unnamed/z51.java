package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class z51 {
    /** contains(char) */
    public static boolean c(CharSequence text, char c) {
        return text.toString().indexOf(c) >= 0;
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
        String s = text.toString();
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (new String(delimiters).indexOf(s.charAt(i)) >= 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }
}
