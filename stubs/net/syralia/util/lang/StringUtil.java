// Stand-in for the maker's net.syralia.util.lang.StringUtil, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.util.lang;

import java.util.Collection;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Wraps each line of text at word boundaries so that no line is longer
     * than width (where the words allow), and puts indent before each line.
     */
    public static String wrapWords(String text, int width, String indent) {
        StringBuffer sb = new StringBuffer();
        String[] lines = text.split("\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                sb.append("\n");
            }
            StringBuffer line = new StringBuffer();
            String[] words = lines[l].trim().split("\\s+");
            for (int w = 0; w < words.length; w++) {
                if (line.length() > 0 && line.length() + 1 + words[w].length() > width) {
                    sb.append(indent).append(line).append("\n");
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(" ");
                }
                line.append(words[w]);
            }
            sb.append(indent).append(line);
        }
        return sb.toString();
    }

    /** Puts indent before each line of text, breaking lines longer than width. */
    public static String wrapLines(String text, int width, String indent) {
        StringBuffer sb = new StringBuffer();
        String[] lines = text.split("\n", -1);
        boolean first = true;
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            do {
                int cut = Math.min(width, line.length());
                if (!first) {
                    sb.append("\n");
                }
                first = false;
                sb.append(indent).append(line, 0, cut);
                line = line.substring(cut);
            } while (line.length() > 0);
        }
        return sb.toString();
    }

    /** A variant of name, at most maxLength characters, that is not in taken. */
    public static String uniqify(String name, Collection taken, int maxLength) {
        for (int n = 1; ; n++) {
            String suffix = "~" + n;
            String base = name.substring(0, Math.min(name.length(), maxLength - suffix.length()));
            String candidate = base + suffix;
            if (!taken.contains(candidate)) {
                return candidate;
            }
        }
    }
}
