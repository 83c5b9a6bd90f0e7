// Stand-in for the maker's net.syralia.util.net.Host, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.util.net;

/** A host given by name or address; it is not resolved. */
public class Host {

    private final String name;

    private Host(String name) {
        this.name = name;
    }

    public static Host create(String name) {
        return new Host(name);
    }

    public boolean equals(Object o) {
        return (o instanceof Host) && name.equals(((Host) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    /** The text that create took. */
    public String toString() {
        return name;
    }
}
