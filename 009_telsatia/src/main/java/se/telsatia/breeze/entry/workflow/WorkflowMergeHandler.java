/*
 * Merges several workflows into a new one with the given name, placed beside the first workflow's
 * folder. It copies every group folder into the new folder and takes the first workflow's XML as
 * the base. It loads that as a Workflow with a fresh uid and creation date, then appends the
 * factors and cloned function-tree children of the remaining workflows. Factors that share a name
 * are then collapsed into the first one, and sample values are rewritten through forEverySample,
 * which saves only the measurements whose samples changed.
 */
package se.telsatia.breeze.entry.workflow;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.sample.SampleValues;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

public class WorkflowMergeHandler {

    public static Workflow merge(final BreezeProgressManager progressManager, final List<Workflow> workflowList,
                                 final String name) {

        // An empty list throws IndexOutOfBoundsException here.
        final Workflow workflow0 = workflowList.get(0);
        final File workflowDestinationFolder = new File(workflow0.getParentFolder(), name);
        final File workflowXml = new File(workflowDestinationFolder, "workflow.xml");
        // 1 Copy all groups of all workflows to the new workflow folder.
        for (final Workflow workflow : workflowList) {
            for (Group group : workflow.getChildList()) {
                // Example: workflow "A" with group "G" lands in "A_G", so same-named groups from
                // different workflows do not collide.
                final File destination = new File(workflowDestinationFolder, workflow.getName() + '_' + group.getName());
                FileHelper.copyFolder(progressManager, group.getFolder(), destination, true);
            }
            // After the first copy the file exists, so normally only workflowList.get(0)'s XML is
            // used.
            if (!workflowXml.exists()) {
                FileHelper.copyFile(progressManager, workflow.getXml(), workflowXml);
            }
        }
        // 2 Create new workflow.
        final Workflow workflowDestination = new Workflow(workflowDestinationFolder);

        // 3 Merge in the other data of the rest workflows.
        workflowDestination.getEntryData().setUid(UniqueUID.getUniqueId());
        workflowDestination.getEntryData().setCreatedDate();
        // Starts at 1 because workflow 0's factors and tree already arrived with its copied XML.
        for (int i = 1; i < workflowList.size(); i++) {
            final Workflow workflow = workflowList.get(i);

            workflowDestination.getCategoryFactors().addAll(workflow.getCategoryFactors());
            workflowDestination.getPropertyFactors().addAll(workflow.getPropertyFactors());
            // Adds the children of a cloned root, so the source workflow's own nodes are not
            // re-parented.
            for (FunctionTreeNode functionTreeNode : workflow.getRoot().clone(true).getChildList()) {
                workflowDestination.getRoot().addChild(functionTreeNode);
            }
        }
        workflowDestination.getAllMeasurements();
        // Runs before save so the saved XML holds a single factor per name.
        mergeCategories(workflowDestination);
        mergeProperties(workflowDestination);
        workflowDestination.save();
        return workflowDestination;
    }

    /**
     * The first factor seen under each name is kept. Later duplicates are synced into it, dropped
     * from the list, and their sample values remapped.
     */
    private static void mergeCategories(final Workflow workflow) {
        final LinkedHashMap<Object, CategoryFactor> categoryFactors = new LinkedHashMap<>();
        final Iterator<CategoryFactor> iterator = workflow.getCategoryFactors().iterator();
        while (iterator.hasNext()) {
            final CategoryFactor categoryFactor = iterator.next();
            final CategoryFactor firstCategoryFactor = categoryFactors.get(categoryFactor.getName());
            if (firstCategoryFactor == null) {
                categoryFactors.put(categoryFactor.getName(), categoryFactor);
            } else {
                // Runs before the sample rewrite, which looks up the duplicate's class names in
                // firstCategoryFactor.
                firstCategoryFactor.syncModelFactor(categoryFactor, false);
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // factor list.
                iterator.remove();
                forEverySample(workflow, (sampleList) ->
                    updateCategory(categoryFactor, firstCategoryFactor, sampleList));
            }
        }
    }

    /**
     * Same keep-first rule as for categories, but without a sync step; values are moved across
     * unchanged.
     */
    private static void mergeProperties(final Workflow workflow) {
        final LinkedHashMap<Object, PropertyFactor> propertyFactors = new LinkedHashMap<>();
        final Iterator<PropertyFactor> iterator = workflow.getPropertyFactors().iterator();
        while (iterator.hasNext()) {
            final PropertyFactor propertyFactor = iterator.next();
            final PropertyFactor firstPropertyFactor = propertyFactors.get(propertyFactor.getName());
            if (firstPropertyFactor == null) {
                propertyFactors.put(propertyFactor.getName(), propertyFactor);
            } else {
                iterator.remove();
                forEverySample(workflow, (sampleList) ->
                    updateProperty(propertyFactor, firstPropertyFactor, sampleList));
            }
        }
    }

    /**
     * Passes each measurement's top-level samples to the action and saves the measurement only
     * when the action returns true.
     */
    public static void forEverySample(Workflow workflow, SamplesAction action) {
        for (Group group : workflow.getChildList()) {
            for (Measurement measurement : group.getChildList()) {
                if (action.onAction(measurement.getChildList())) {
                    measurement.save();
                }
            }
        }
    }

    /**
     * Class indices are not shared between factors, so each value goes through the class name. In
     * the test, a sample from workflow "B" points at class "B", which sits at index 2 in the
     * merged factor, so 2 is stored.
     */
    private static boolean updateCategory(CategoryFactor categoryFactor, CategoryFactor firstCategoryFactor,
                                       final List<BasicSample> sampleList) {
        boolean save = false;
        for (BasicSample sample : sampleList) {
            SampleValues sampleValues = sample.getSampleValues();
            Float oldValue = sampleValues.getValue(categoryFactor);
            if (oldValue != null) {
                // update value.
                sampleValues.removeValue(categoryFactor);
                sampleValues.setValue(firstCategoryFactor, firstCategoryFactor.getClassIndex(categoryFactor.getClassByValueIdx(oldValue.intValue()).getName()));
                save = true;
            }
            // Recurses into child samples; a save is reported if any level of the sample tree
            // changed.
            if (updateCategory(categoryFactor, firstCategoryFactor, sample.getChildList())) {
                save = true;
            }
        }
        return save;
    }

    /**
     * Despite the parameter names these are property factors, and the value is copied without
     * conversion.
     */
    private static boolean updateProperty(PropertyFactor categoryFactor, PropertyFactor firstCategoryFactor,
                                          final List<BasicSample> sampleList) {
        boolean save = false;
        for (BasicSample sample : sampleList) {
            SampleValues sampleValues = sample.getSampleValues();
            Float oldValue = sampleValues.getValue(categoryFactor);
            if (oldValue != null) {
                // update value.
                sampleValues.removeValue(categoryFactor);
                sampleValues.setValue(firstCategoryFactor, oldValue);
                save = true;
            }
            if (updateProperty(categoryFactor, firstCategoryFactor, sample.getChildList())) {
                save = true;
            }
        }
        return save;
    }

    /**
     * No type check is done; elements are only cast when callers read them as Workflow.
     */
    public static List<Workflow> getWorkflows(List<Object> objectList) {
        final List workflows = new ArrayList<>();
        for (Object object : objectList) {
            workflows.add(object);
        }
        return workflows;
    }

    /**
     * Return true when the list was modified so that forEverySample saves the owning measurement.
     */
    public interface SamplesAction {
        boolean onAction(final List<BasicSample> sampleList);
    }
}
