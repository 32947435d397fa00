/*
 * Gives process-wide access to the study, workflow and analyse lists by delegating to whatever
 * MasterCacheInterface was set through setMasterCacheInterface. Until one is set, each getter
 * returns a new empty list instead of null. getAnalyseLists and getAnalyseById merge or search the
 * analyse list and the Rt analyse list together.
 */
package se.telsatia.breeze.common.entry;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyseList;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflowList;

public class BasicMasterCache {

    private static BasicMasterCache instance;

    /**
     * Creates the shared instance lazily on first use. After clearInstance, the next call builds a
     * fresh instance with no interface set.
     */
    public static BasicMasterCache getInstance() {
        if (instance == null) {
            instance = new BasicMasterCache();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    public void setMasterCacheInterface(final MasterCacheInterface masterCacheInterface) {
        this.masterCacheInterface = masterCacheInterface;
    }

    public MasterCacheInterface getMasterCacheInterface() {
        return masterCacheInterface;
    }

    private MasterCacheInterface masterCacheInterface;

    public BasicWorkflowList getStudyList() {
        // With no interface set, a fresh empty list is returned, so callers can iterate without
        // null checks; the same holds for the three getters below.
        if (masterCacheInterface == null) {
            return new BasicWorkflowList();
        }
        return masterCacheInterface.getStudyList();
    }

    public BasicAnalyseList getAnalyseList() {
        if (masterCacheInterface == null) {
            return new BasicAnalyseList();
        }
        return masterCacheInterface.getAnalyseList();
    }

    public BasicAnalyseList getRtAnalyseList() {
        if (masterCacheInterface == null) {
            return new BasicAnalyseList();
        }
        return masterCacheInterface.getRtAnalyseList();
    }

    public BasicWorkflowList getWorkflowList() {
        if (masterCacheInterface == null) {
            return new BasicWorkflowList();
        }
        return masterCacheInterface.getWorkflowList();
    }


    public interface MasterCacheInterface {
        BasicWorkflowList getStudyList();

        BasicAnalyseList getAnalyseList();

        BasicAnalyseList getRtAnalyseList();

        BasicWorkflowList getWorkflowList();

    }

    /**
     * Regular analyses come first and Rt analyses follow, both copied into a new list that callers
     * may modify.
     */
    public List<BasicAnalyse> getAnalyseLists() {
        List<BasicAnalyse> lists = new ArrayList<>(getAnalyseList());
        lists.addAll(getRtAnalyseList());
        return lists;
    }

    /**
     * The regular list is searched first, so an id found in both lists resolves to the regular
     * entry. When neither list has the id, the Rt lookup's result is returned as is.
     */
    public BasicAnalyse getAnalyseById(final String id) {
        BasicAnalyse analyse = getAnalyseList().byId(id);
        if (analyse != null) {
            return analyse;
        }
        return getRtAnalyseList().byId(id);
    }

}
