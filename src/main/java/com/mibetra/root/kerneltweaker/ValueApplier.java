package com.mibetra.root.kerneltweaker;

/**
 * Callback receiving an index together with a new value.
 */
public interface ValueApplier {
    void apply2(int index, String newValue);
}
