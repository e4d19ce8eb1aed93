package com.mibetra.root.kerneltweaker;

/**
 * Callback receiving an index together with a new value.
 */
public interface ValueApplier {
    /**
     * Called with the index of the changed entry and its new value as a string.
     */
    void apply(int index, String newValue);
}
