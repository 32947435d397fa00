/*
 * Lazily installs an instance of this class as the interface held by the BasicMasterCache
 * singleton, and hands out the analyse, real-time analyse, study and workflow lists. Each list is
 * built on first request and kept until cleared. getInstance casts whatever interface is
 * installed, while getRtAnalyseListOrNull checks the type first and returns null for another
 * implementation. The factor cache is captured once, at construction.
 */
package se.telsatia.breeze.entry.cache;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.analyse.RtAnalyseList;
import se.telsatia.breeze.common.entry.factor.FactorCache;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.AnalyseList;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.update.UpdateHelper;

public class BreezeMasterCache implements BasicMasterCache.MasterCacheInterface
{
	private final FactorCache factorCache = FactorCache.getInstance();
	private RtAnalyseList rtAnalyseList;
	private AnalyseList analyseList;
	private StudyList studyList;
	private WorkflowList workflowList;

	public static BreezeMasterCache getInstance()
	{
		// Throws ClassCastException if another MasterCacheInterface implementation is installed;
		// isInstanceMasterCache tests for that case.
		return (BreezeMasterCache) getInstanceLocal();
	}

	public static boolean isInstanceMasterCache()
	{
		return getInstanceLocal() instanceof BreezeMasterCache;
	}

	public static BasicMasterCache.MasterCacheInterface getInstanceLocal()
	{
		BasicMasterCache.MasterCacheInterface masterCacheInterface = BasicMasterCache.getInstance().getMasterCacheInterface();
		if (masterCacheInterface == null)
		{
			masterCacheInterface = new BreezeMasterCache();
			setMasterCache(masterCacheInterface);
		}
		return masterCacheInterface;
	}

	public static void setMasterCache(BasicMasterCache.MasterCacheInterface masterCacheInterface)
	{
		BasicMasterCache.getInstance().setMasterCacheInterface(masterCacheInterface);
	}

	public static void reloadInstance()
	{
		clearInstance();
		// A new instance is created only if clearing left the holder without an interface, because
		// getInstanceLocal creates one only on null.
		getInstance();
	}

	public static void clearInstance()
	{
		BasicMasterCache.clearInstance();
		// An existing instance keeps the FactorCache it captured at construction even after the
		// shared one is cleared here.
		FactorCache.clearInstance();
	}

	public void clearAnalyseList()
	{
		this.analyseList = null;
		this.rtAnalyseList = null;
	}

	public void clearAllList()
	{
		this.analyseList = null;
		this.rtAnalyseList = null;
		this.studyList = null;
		this.workflowList = null;
	}

	@Override
	public AnalyseList getAnalyseList() {
		if (this.analyseList == null) {
			// Evince builds the list without a workspace; in other products a workspace permission
			// failure falls back to the same no-argument list instead of propagating.
			if (UpdateHelper.Product.isRunningProductEvince()) {
				this.analyseList = new AnalyseList();
			} else {
				try {
					this.analyseList = new AnalyseList(WorkspaceManager.getInstance().getWorkspace());
				} catch (WorkspaceManager.WorkspacePermissionException e) {
					this.analyseList = new AnalyseList();
				}
			}
		}
		return this.analyseList;
	}

	public static RtAnalyseList getRtAnalyseListOrNull()
	{
		if (isInstanceMasterCache())
		{
			return getInstance().getRtAnalyseList();
		}
		return null;
	}

	@Override
	public RtAnalyseList getRtAnalyseList()
	{
		if (this.rtAnalyseList == null)
		{
			this.rtAnalyseList = new RtAnalyseList();
		}
		return this.rtAnalyseList;
	}

	public static class MockBreezeMasterCache extends BreezeMasterCache {

		/**
		 * This field shadows the parent's, so clearAnalyseList and clearAllList do not change what
		 * the mock returns.
		 */
		private final AnalyseList analyseList = new AnalyseList();

		@Override
		public AnalyseList getAnalyseList() {
			return analyseList;
		}
	}

	@Override
	public StudyList getStudyList() {
		return getStudyList(BreezeProgressManager.createEmpty(), true);
	}

	/**
	 * The progress and flag matter only on the first build, and the flag reaches BaseWorkflowList
	 * as loadCalculationGrids; later calls return the cached list whatever is passed.
	 */
	public StudyList getStudyList(BreezeProgress breezeProgress, boolean b) {
		if (this.studyList == null)
		{
			this.studyList = new StudyList(breezeProgress, b);
		}
		return this.studyList;
	}

	@Override
	public WorkflowList getWorkflowList()
	{
		if (this.workflowList == null)
		{
			this.workflowList = new WorkflowList();
		}
		return this.workflowList;
	}

	public FactorCache getFactorCache()
	{
		return this.factorCache;
	}
}
