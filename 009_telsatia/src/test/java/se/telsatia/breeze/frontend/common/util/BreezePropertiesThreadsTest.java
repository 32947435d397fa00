/*
 * Four pool threads each ask the shared BreezeProperties singleton for 100 settings under their
 * own group. The instance is then dropped and read again from the workspace, so only what reached
 * the file counts. Each group must then hold exactly 100 nodes.
 */
package se.telsatia.breeze.frontend.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

/**
 * The workspace's settings are read, and created when missing, from the event thread and from
 * job threads at once, as the Settings page does while it is built by a job.
 */
public class BreezePropertiesThreadsTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    @Test(timeout = 120000)
    public void missingSettingsCreatedFromSeveralThreadsAreAllSaved() throws Exception {
        // Points the workspace at the temporary folder, so the settings file starts out missing.
        WorkspaceManager.getInstance().overrideWorkspacePath(workspace.getRoot());
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> jobs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            String group = "thread" + t;
            jobs.add(threads.submit(() -> {
                for (int i = 0; i < 100; i++) {
                    // getPropertyNode creates the missing setting and hasProperty reads right
                    // after, mixing writes and reads across threads.
                    BreezeProperties.getInstance().getPropertyNode(group, "setting" + i);
                    BreezeProperties.getInstance().hasProperty(group, "setting" + i);
                }
            }));
        }
        for (Future<?> job : jobs) {
            // get rethrows any exception a job threw, wrapped in ExecutionException, which fails
            // the test.
            job.get();
        }
        threads.shutdown();

        // Clearing the singleton makes the next getInstance read the saved settings again.
        BreezeProperties.clearInstance();
        for (int t = 0; t < 4; t++) {
            assertEquals(100, XmlParserHelper.getNodeList(BreezeProperties.getInstance().getPropertyNode("thread" + t)).size());
        }
    }
}
