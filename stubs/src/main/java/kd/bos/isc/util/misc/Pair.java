/*
 * Stand-in for the host platform: an immutable pair of two values.
 */
package kd.bos.isc.util.misc;

public class Pair<A, B> {

    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }
}
