/*
 * Loads studies as a Project-type workflow list from the current workspace's record path, passing
 * the flag on as loadCalculationGrids.
 */
package se.telsatia.breeze.entry.cache;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;

public class StudyList extends BaseWorkflowList
{
	public StudyList(BreezeProgress breezeProgress, boolean b)
	{
		super(breezeProgress, WorkspaceManager.getInstance().getWorkspace().getRecordPath(), BreezeType.Project, b);
	}
}
