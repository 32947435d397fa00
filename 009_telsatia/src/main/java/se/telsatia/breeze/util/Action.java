package se.telsatia.breeze.util;

/**
 * Represents an operation that accepts no input and returns no result.
 */
@FunctionalInterface
public interface Action {
    /**
     * Runs the operation; nothing is passed in and nothing comes back.
     */
    void execute();
}
