/*
 * Unchecked exception raised when adding a file would exceed the image size limit.
 */
package net.syralia.devconfig.fs;

public class KFileSystemFullException extends RuntimeException {

    KFileSystemFullException(String mesg) {
        super(mesg);
    }
}
