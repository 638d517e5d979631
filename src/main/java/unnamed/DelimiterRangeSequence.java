package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The index ranges of the text between the delimiters the matcher finds. */
public final class DelimiterRangeSequence {
    public final CharSequence input;
    public final DelimiterMatcher matcher;

    public DelimiterRangeSequence(CharSequence input, DelimiterMatcher matcher) {
        this.input = input;
        this.matcher = matcher;
    }

    public Iterator<Object> iterator() {
        List<Object> ranges = new ArrayList<>();
        int start = 0;
        int search = 0;
        while (search <= input.length()) {
            int[] match = matcher.find(input, search);
            if (match == null) break;
            ranges.add(new IndexRange(start, match[0] - 1));
            start = match[0] + match[1];
            // An empty delimiter matches everywhere, so the search moves on by one.
            search = start + (match[1] == 0 ? 1 : 0);
        }
        ranges.add(new IndexRange(start, input.length() - 1));
        return ranges.iterator();
    }
}
