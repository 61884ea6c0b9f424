// Stand-in for the certificate vendor's SDK listener, which no registry serves.
package ph.b;

public abstract class SafeCoreListen {

    public abstract void received(String s);

    // the vendor's safe-core hook that its page calls; nothing here calls it
    public void callSafe(String funName) {
    }
}
