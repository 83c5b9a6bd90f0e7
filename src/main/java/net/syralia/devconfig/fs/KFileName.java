/*
 * Wraps a file name as a private copy of its bytes so it can serve as a map key. Equality and
 * hashCode both go by byte content, and getName hands out a fresh copy each time. getHash is a
 * separate value that KFileSystem uses to pick an image bucket.
 */
package net.syralia.devconfig.fs;

class KFileName {

    private byte[] name;
    private static final int MAX_LENGTH = (1 << 16);

    public KFileName(byte[] name) throws KFileNameTooLongException {
        // Names longer than 65536 bytes are rejected before any copy is made.
        if (name.length > MAX_LENGTH) {
            StringBuffer sb = new StringBuffer();
            sb.append("name \"");
            sb.append(new String(name));
            sb.append("\" is > ");
            sb.append(MAX_LENGTH);
            sb.append(" bytes.");
            throw new KFileNameTooLongException(sb.toString());
        }
        this.name = new byte[name.length];
        System.arraycopy(name, 0, this.name, 0, this.name.length);
    }

    public byte[] getName() {
        byte[] rval = new byte[name.length];
        System.arraycopy(name, 0, rval, 0, name.length);
        return rval;
    }

    public int hashCode() {
        int hcode = 0;
        for (int i = 0; i < name.length; i++) {
            // Byte i goes into one of the int's four byte lanes chosen by i % 4, so bytes 0 and 4
            // both land in the low byte and XOR together.
            hcode ^= name[i] << ((i % 4) << 3);
        }
        return hcode;
    }

    public int getHash() {
        int hash = 0;
        for (int i = 0; i < name.length; i++) {
            // Each step multiplies by 33, adds the next byte and reduces with % 65536.
            hash = ((hash * 33)%65536 + name[i])%65536;
        }
        return hash;
    }

    public boolean equals(Object o) {
        if (!(o instanceof KFileName)) {
            return false;
        }
        KFileName other = (KFileName)o;
        if (name.length != other.name.length) {
            return false;
        }
        for (int i = 0; i < name.length; i++) {
            if (this.name[i] != other.name[i]) {
                return false;
            }
        }
        return true;
    }
}
