// Stand-in for the maker's net.syralia.util.lang.exception.DuplicateException, which is not available.
package net.syralia.util.lang.exception;

public class DuplicateException extends RuntimeException {

    public DuplicateException(String message) {
        super(message);
    }
}
