/*
 * Stand-in for the host platform's BaseDataCheckRefrenceResult: whether a base-data row is
 * referenced.
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final boolean refence;

    public BaseDataCheckRefrenceResult(boolean refence) {
        this.refence = refence;
    }

    public boolean isRefence() {
        return refence;
    }
}
