package jp.co.pellarex.xgate.util;

/**
 * Object that can be invalidated.
 */
public interface Invalidatable {
    /**
     * Invalidates this object.
     */
    public abstract void invalidate();
}
