package se.telsatia.breeze.test;

/**
 * Marker interface with no members, used only as a JUnit category name.
 */
public interface SlowTestCategory {
    // This is the slow test category. All tests that are annotated with this
    // category are considered to be slow in execution. Use this to separate slow tests from quick tests.
}
