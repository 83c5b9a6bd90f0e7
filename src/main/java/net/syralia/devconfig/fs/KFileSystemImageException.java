/*
 * Checked exception raised when an image fails its header, range or checksum checks.
 */
package net.syralia.devconfig.fs;

public class KFileSystemImageException extends Exception {

    KFileSystemImageException(String mesg) {
        super(mesg);
    }
}
