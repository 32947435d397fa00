package se.telsatia.breeze;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.backend.LicenseManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.main.play.group.PlayGroupPanel;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * Starts Breeze with -workflow=NAME -groupName=G as Breeze.startBreeze does (behind the licence
 * check) and checks that the named workflow's group page opens from the start page.
 */
public class BreezeWorkflowStartTest extends AbstractStartTest {

	@Test(timeout = 180000)
	public void workflowOptionOpensTheWorkflowsGroupPage() throws Exception {
		File workspace = Files.createTempDirectory("breeze-workspace").toFile();
		Breeze.CommandLineBreezeArgs args = new Breeze.CommandLineBreezeArgs(new String[] {"-workspace=" + workspace,
				"-workflow=Sorting", "-groupName=Group", "-saveRaw=false"});

		initForBreezeBehindLicenceCheck(Product.Breeze);
		AbstractBreeze.readGeneralCommandLineArgs(args);
		Workflow workflow = new Workflow("Sorting", WorkspaceManager.getInstance().getWorkspace().getPlayPath());
		EvaluationTree tree = new EvaluationTree();
		tree.setRoot(FunctionHelper.createDefaultFunction("None"));
		workflow.getContextHolder().getFunctionTreeList("workflow").addChild(tree);
		workflow.save();
		workflow.createDefaultGroup();

		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		BreezeFrame frame = new BreezeFrame(WorkspaceManager.getInstance(), runtime, AbstractBreeze.getGraphicsDevice(), Breeze::createMainPanel, Product.Breeze, args.showCursor(), args.isTouchScreen(), args.isDevelopment());
		new Breeze(frame, new Breeze.BreezeErrorHandlingSetup(), runtime, new LicenseManager(), WorkspaceManager.getInstance(), args.isFullscreen());

		Thread start = new Thread(() -> Breeze.startWorkflow(frame, args));
		start.setDaemon(true);
		start.start();
		assertNotNull(GuiComponentFinder.awaitComponent(frame, PlayGroupPanel.class));
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
