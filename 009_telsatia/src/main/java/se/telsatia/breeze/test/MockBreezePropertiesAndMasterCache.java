package se.telsatia.breeze.test;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

/**
 * A test class that always has instances of BreezeProperties and BreezeMasterCache, both set to test versions.
 * Subclasses that override the before method should call it through super first, and subclasses that override
 * the after method should call it through super last.
 */
public class MockBreezePropertiesAndMasterCache {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so every test gets
     * an empty workspace.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Before
    public void setMockInstances() {
        // Runs first so the mock properties and master cache below see the temporary workspace,
        // not the real one.
        WorkspaceManager.getInstance().overrideWorkspacePath(tempFolder.getRoot());
        BreezeProperties.getInstance().setTestingInstance(new BreezeProperties.MockBreezeProperties());
        BreezeMasterCache.setMasterCache(new BreezeMasterCache.MockBreezeMasterCache());
    }

    @After
    public void resetMockInstances() {
        // Clearing both singletons keeps the mocks from leaking into the next test, which may not
        // use this base class.
        BreezeProperties.clearInstance();
        BreezeMasterCache.clearInstance();
    }
}
