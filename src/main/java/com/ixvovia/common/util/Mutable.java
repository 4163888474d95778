package com.ixvovia.common.util;

/**
 * Holder of a value that anonymous classes can change. Callers synchronize on it themselves.
 */
public final class Mutable<T> {
    private T value;

    public Mutable() {
        this(null);
    }

    public Mutable(final T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(final T value) {
        this.value = value;
    }
}
