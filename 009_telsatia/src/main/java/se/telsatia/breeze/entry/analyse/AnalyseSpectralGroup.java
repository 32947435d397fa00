/*
 * Names the study and group an analysis draws its spectra from, either as stored ids and names or
 * through a live Group object. Whenever a Group is set, the getters read ids and names from it and
 * its parent and ignore the stored strings. The nested list type adds groups by reference and
 * tests membership by group uid.
 */
package se.telsatia.breeze.entry.analyse;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;

public class AnalyseSpectralGroup {

	private String studyId;

	private String groupId;

	
	private String studyName;

	private String groupName;
	
    private Group  group;

    public AnalyseSpectralGroup(String studyId, String studyName, String groupId, String groupName) {
        super();
        this.studyId   = studyId;
        this.studyName = studyName;
        this.groupId   = groupId;
        this.groupName = groupName;
    }

    /**
     * Copies the last group listed by the analysis. With none, it falls back to the analysis
     * workflow as the study and its first child as the group; with no workflow every field stays
     * null, so toString gives NA.
     */
    public AnalyseSpectralGroup(Analyse analyse, boolean load) {

    	AnalyseSpectralGroup firstGroup = getFirstGroup(analyse, load);
    	if(firstGroup != null) {
    		this.studyId = firstGroup.studyId;
    		this.groupId = firstGroup.groupId;
    		this.studyName = firstGroup.studyName;
    		this.groupName = firstGroup.groupName;
    		this.group = firstGroup.group;
    	}else {
	    	Workflow workflow = analyse.getWorkflowElseNull();
	    	if(workflow != null) {
	    		
	    		this.studyId = workflow.getUid();
	    		this.studyName = workflow.getName();
	    		if(workflow.getChildCount() > 0) {
	    			this.group = workflow.getChild(0);
	    			this.groupId = group.getUid();
	    			this.groupName = group.getName();
	    		}
	    		
	    	}
	    	
    	}

	}

	// Returns the last group of the analyse, despite the name
	private AnalyseSpectralGroup getFirstGroup(Analyse analyse, boolean load) {

    	List<AnalyseSpectralGroup> groups = analyse.getGroups(load);
    	if(groups != null && groups.size() > 0) {
    		return groups.get(groups.size() - 1);
    	}
		return null;
	}

	/**
	 * Only the Group is kept, and all getters derive their values from it and its parent.
	 */
	public AnalyseSpectralGroup(Group group) {

		this.group = group;
    	
		
	}

	public String getStudyId() {
        if(group != null) {
            return group.getParent().getUid();
        }
        return studyId;
    }

    public void setStudyName(String studyName) {
        this.studyName = studyName;
    }

    public String getStudyName() {
        
        if(group != null) {
            return group.getParent().getName();
        }
        return studyName;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public String getGroupId() {
        if(group != null) {
            return group.getUid();
        }
        return groupId;
    }

    public String getGroupName() {
        if(group != null) {
            return group.getName();
        }
        return groupName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroup(Group group) {
        this.group = group;
        
    }

    public Group getGroup() {
        return group;
    }

	/**
	 * True only when a Group is set and it still exists; getFirstGroup below uses this to skip
	 * stale entries.
	 */
	public boolean hasGroup() {

		return group != null && group.exists();
	}

	/**
	 * Only the Group link is dropped, so the getters fall back to whatever ids and names were
	 * stored.
	 */
	public void clear() {

		this.group = null;
		
	}

	/**
	 * Without a Group a new empty list is returned, so adding to it changes nothing.
	 */
	public List<Measurement> getChildList() {
		if(group != null) {
			return group.getChildList();
		}
		return new ArrayList<>();
	}

	@Override
	public String toString() {

		
		String studyName = getStudyName();
		if(studyName != null) {
			return studyName + " - " + getGroupName();
		}
		return "NA";
	}

	/**
	 * The copy gets the stored strings and the same Group object, not a copy of it.
	 */
	public AnalyseSpectralGroup copy() {

		AnalyseSpectralGroup analyseSpectralGroup = new AnalyseSpectralGroup(studyId, studyName, groupId, groupName);
		analyseSpectralGroup.setGroup(group);
		return analyseSpectralGroup;


	}

	public static Group getFirstGroup(List<AnalyseSpectralGroup> groups) {

		if(groups != null) {
			for(AnalyseSpectralGroup g : groups) {
				if(g.hasGroup()) {
					return g.getGroup();
				}
			}
		}
		return null;
	}

	public static class AnalyseSpectralGroups extends ArrayList<AnalyseSpectralGroup>{
		
		/**
		 * Compares against getGroupId, so entries holding a Group match by that group's current
		 * uid rather than a stored one.
		 */
		public boolean hasGroup(Group group) {

			String uid = group.getUid();
			for(int i = 0; i < size(); i++) {
				AnalyseSpectralGroup g = get(i);
				if(uid.equals(g.getGroupId())) {
					return true;
				}
			}
			return false;
		}

		public void addGroup(Group group) {
			add(new AnalyseSpectralGroup(group));
			
		}
		
		
	}

}
