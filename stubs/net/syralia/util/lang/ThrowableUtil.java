// Stand-in for the maker's net.syralia.util.lang.ThrowableUtil, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.util.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtil {

    private ThrowableUtil() {
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
