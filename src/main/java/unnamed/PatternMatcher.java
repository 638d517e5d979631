/*
 * Tests whether an entire input matches one precompiled regular expression.
 */
package unnamed;

import java.util.regex.Pattern;

public final class PatternMatcher {
    public final Pattern pattern;

    public PatternMatcher(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** True when the whole input matches. */
    public final boolean matches(CharSequence input) {
        // A fresh Matcher per call, so concurrent calls share only the immutable Pattern.
        return pattern.matcher(input).matches();
    }
}
