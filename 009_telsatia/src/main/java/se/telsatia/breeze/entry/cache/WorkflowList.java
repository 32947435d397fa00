/*
 * Lists workflow entries from the current workspace's play path, using an empty progress manager
 * and passing true to the base list.
 */
package se.telsatia.breeze.entry.cache;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

public class WorkflowList extends BaseWorkflowList {

	public WorkflowList() {
		// The workspace is read during construction, so one must already be set when this list is
		// created.
		super(BreezeProgressManager.createEmpty(), WorkspaceManager.getInstance().getWorkspace().getPlayPath(), BreezeType.Workflow, true);
	}
}
