/*
 * Adds one-time setup to each test, after the inherited mock properties are installed: it
 * constructs Main_GUI and then finds the extended libraries.
 */
package se.telsatia.breeze.test;

import org.junit.Before;

import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.extclass.ExtClassLoader;

public class EvinceTestSetUp extends MockBreezeTestProperties {

    /**
     * Static, so every test instance shares it and later tests skip the setup.
     */
    private static boolean initialized = false;

    @Before
	public void initializeEvinceIfNeeded() {
        if (!initialized) {
            new Main_GUI(false);

            ExtClassLoader.findExtendedLibrariesByClassDir();

            initialized = true;
        }
    }

}
