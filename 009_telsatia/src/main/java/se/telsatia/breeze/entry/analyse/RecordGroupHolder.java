/*
 * Keeps the list of record groups an analyse draws from, reading it from and writing it to XML as
 * recordgroup entries that carry a study id and name and a record id and name. The external flag
 * picks the container element name used when saving. Groups whose linked Group is still null are
 * resolved by setGroupFromWorkflow: it looks up the study in the master cache, then matches the
 * group first by id and then by name. getGroup and getFirstMeasurementWithData read through these
 * linked groups.
 */
package se.telsatia.breeze.entry.analyse;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;

public class RecordGroupHolder {

    /**
     * Chooses the container element name returned by getXmlNodeType and written by save.
     */
    private final boolean external;

    private final AnalyseSpectralGroup.AnalyseSpectralGroups groups = new AnalyseSpectralGroup.AnalyseSpectralGroups();

    public RecordGroupHolder(boolean external) {
        this.external = external;
    }

    @Override
    public String toString() {
        return "RecordGroups";
    }

    /**
     * Appends one group per recordgroup element without clearing existing entries, so call clear
     * first to re-parse without duplicating them.
     */
    public void parse(Node node) {
        List<Node> list = XmlParserHelper.getNodeList(node, "recordgroup", null);

        for (Node n : list) {

            String studyId = XmlParserHelper.getAttribute(n, "studyid");
            String groupId = XmlParserHelper.getAttribute(n, "recordid");

            String studyName = XmlParserHelper.getAttribute(n, "studyname");
            String groupName = XmlParserHelper.getAttribute(n, "recordname");

            final AnalyseSpectralGroup group = new AnalyseSpectralGroup(studyId, studyName, groupId, groupName);
            groups.add(group);
        }
    }

    /**
     * Adds the container element, then one recordgroup child per group, using the same four
     * attribute names that parse reads, so the fields round-trip.
     */
    public Element save(Node node) {
        Element element = XmlParserHelper.addElement(node, getXmlNodeType());
        for (AnalyseSpectralGroup group : groups) {
            save(group, element);
        }
        return element;
    }

    private void save(AnalyseSpectralGroup group, Node node) {
        Element element = XmlParserHelper.addElement(node, "recordgroup");
        element.setAttribute("studyid", group.getStudyId());
        element.setAttribute("studyname", group.getStudyName());
        element.setAttribute("recordid", group.getGroupId());
        element.setAttribute("recordname", group.getGroupName());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns only the first group's linked Group, which may itself be null; it also returns null
     * when there are no groups.
     */
    public Group getGroup() {
        if (groups != null && groups.size() > 0) {
            return groups.get(0).getGroup();
        }
        return null;
    }

    public AnalyseSpectralGroup.AnalyseSpectralGroups getGroups() {
        return groups;
    }

    public void addGroup(Group group) {
        groups.add(new AnalyseSpectralGroup(group));
    }

    /**
     * Matches on study id only; the record id and names are not considered.
     */
    public boolean partOfStudy(String uid) {
        for (AnalyseSpectralGroup group : groups) {
            if (uid.equals(group.getStudyId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks groups in list order and returns the first measurement with data, skipping groups
     * with no linked Group.
     */
    public Measurement getFirstMeasurementWithData() {
        for (AnalyseSpectralGroup group : groups) {
            Group g = group.getGroup();
            if (g != null) {
                Measurement firstMeasurement = g.getFirstMeasurementWithData();
                if (firstMeasurement != null) {
                    return firstMeasurement;
                }
            }
        }
        return null;
    }

    public String getXmlNodeType() {
        if (external) {
            return "externalrecordgroups";
        } else {
            return "recordgroups";
        }
    }

    public void setGroupFromWorkflow() {
        //Copy recordgroups to work on in case group id update
        ArrayList<AnalyseSpectralGroup> copyOfGroups = new ArrayList<>(getGroups());
        for (AnalyseSpectralGroup group : copyOfGroups) {
            // Set group for groups that has not been set (failed earlier)
            if (group.getGroup() == null) {
                // When the study is not in the cache the group stays unresolved, so a later call
                // can try again.
                Workflow workflow = BreezeMasterCache.getInstance().getStudyList().byId(group.getStudyId());
                if (workflow != null) {
                    //Try by id
                    Group foundGroup = getGroupById(workflow,group.getGroupId());

                    if (foundGroup != null) {
                        group.setGroup(foundGroup);
                    }
                    else {
                        //Try by name
                        foundGroup = getGroupByName(workflow,group.getGroupName());

                        if (foundGroup != null) {
                            //Set group and new uid
                            group.setGroup(foundGroup);
                            // Storing the found uid makes the next save write the current group id
                            // instead of the stale one.
                            group.setGroupId(foundGroup.getUid());
                        }
                    }
                }
            }
        }
    }

    public void clear() {
        groups.clear();
    }

    /**
     * This is a linear scan of the workflow's children that returns the first uid match; a null id
     * always yields null.
     */
    private static Group getGroupById(Workflow workflow, String id) {
        if (id != null) {
            for (Group g : workflow.getChildList()) {
                if (id.equals(g.getUid())) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Like getGroupById but matches on name; when several children share the name, the first in
     * child-list order wins.
     */
    private static Group getGroupByName(Workflow workflow, String name) {
        if (name != null) {
            for (Group g : workflow.getChildList()) {
                if (name.equals(g.getName())) {
                    return g;
                }
            }
        }
        return null;
    }
}
