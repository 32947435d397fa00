package se.telsatia.breeze.common.entry.workflow;

import se.telsatia.breeze.common.entry.BasicEntryList;

public class BasicWorkflowList extends BasicEntryList<BasicWorkflow> {
    /**
     * Get entry by either uid or name.
     *
     * @param idOrName uniqueUid or name of workflow
     * @return the workflow or NULL if not found
     */
    public BasicWorkflow workflowByUidOrName(String idOrName) {
        // Uid match wins over name match, so a workflow whose name equals another's uid is found
        // by uid.
        BasicWorkflow workflow = workflowByUid(idOrName);
        if (workflow != null) {
            return workflow;
        }
        return workflowByName(idOrName);
    }

    public BasicWorkflow workflowByUid(String id) {
        // A null id or name returns null instead of throwing; the first match in list order is
        // returned.
        if (id != null) {
            for (BasicWorkflow entry : this) {
                if (id.equals(entry.getUid())) {
                    return entry;
                }
            }
        }
        return null;
    }

    public BasicWorkflow workflowByName(String name) {
        if (name != null) {
            for (BasicWorkflow entry : this) {
                // Names match case-insensitively, unlike uids.
                if (name.equalsIgnoreCase(entry.getName())) {
                    return entry;
                }
            }
        }
        return null;
    }
}
