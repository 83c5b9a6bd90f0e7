/*
 * Unchecked exception raised when a file name exceeds the allowed byte length.
 */
package net.syralia.devconfig.fs;

public class KFileNameTooLongException extends RuntimeException {

    KFileNameTooLongException(String mesg) {
        super(mesg);
    }
}
