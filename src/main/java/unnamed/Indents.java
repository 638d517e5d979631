/*
 * Splits text on newlines, drops blank edge lines, measures the smallest leading-whitespace width
 * of the non-blank lines, and cuts that width from each of them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class Indents {
    /**
     * Drops a blank first and last line and the indent that all non-blank lines share.
     */
    public static String trimIndent(String text) {
        List<String> lines = new ArrayList<>(StringsKt.split(text, new char[]{'\n'}));
        // The last line is removed before the first, so text holding only a single blank line ends
        // up empty.
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) {
            lines.remove(lines.size() - 1);
        }
        if (!lines.isEmpty() && lines.get(0).isBlank()) {
            lines.remove(0);
        }
        // If every line is blank, indent stays at MAX_VALUE, but it is never applied because blank
        // lines are written out empty.
        int indent = Integer.MAX_VALUE;
        for (String line : lines) {
            if (!line.isBlank()) {
                int width = 0;
                while (width < line.length() && CharUtil.isWhitespace(line.charAt(width))) {
                    width++;
                }
                indent = Math.min(indent, width);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (i > 0) {
                builder.append('\n');
            }
            // Example: "  a" and "    b" give indent 2, producing "a" and "  b".
            builder.append(line.isBlank() ? "" : line.substring(indent));
        }
        return builder.toString();
    }
}
