// Stand-in for the maker's net.syralia.util.lang.exception.OverflowException, which is not available.
package net.syralia.util.lang.exception;

public class OverflowException extends RuntimeException {

    public OverflowException(String message) {
        super(message);
    }
}
