/*
 * Lets a function parameter hold the uid of one analysis model, picked from the master cache's
 * analyses that match the given model types. Options are sorted by name, and the workflow's own
 * study's models come first, with a separator before the rest. The value is kept as a uid string,
 * and getAnalyse looks the object up in the cache on each call, so a model dropped from the cache
 * reads back as whatever the cache returns for that uid.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyseList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;

/**
 * Parameter for selecting a model
 */
public class AnalyseParameter extends TextParameter {

	private final List<BasicAnalyse.ModelType> ppInfos;

	public AnalyseParameter(final String name, final List<BasicAnalyse.ModelType> ppInfos) {
		super(name, "Model", "id", "");
		this.ppInfos = ppInfos;
	}

	public void setDefaultValueIfNeeded(final Workflow workflow) {
		// A default is set only while the value string is exactly "id". Any other value, including
		// a user's earlier choice, is left alone. With no compatible analyses the value does not
		// change.
		if (this.getValueStr().equals("id")) {
			final List<?> options =
					getCompatibleAnalyseList(this.ppInfos, workflow);
			if (!options.isEmpty()) {
				// The first option is always a BasicAnalyse, never the separator, because the
				// separator is only added after at least one study model. That keeps the cast in
				// setValue valid.
				this.setValue(options.get(0));
			}
		}
	}

	@Override
	public boolean setValue(final Object value) {
		// Only the uid is kept, so the parameter saves and copies as plain text.
		this.setValueStr(((BasicAnalyse) value).getUid());
		return true;
	}

	@Override
	public Object getValueObj() {
		return this.getAnalyse();
	}

	public BasicAnalyse getAnalyse() {
		return BasicMasterCache.getInstance().getAnalyseById(getValueStr());
	}

	@Override
	public Object[] getOptions(final Workflow workflow, final FunctionTreeNode currentNode) {
		return getCompatibleAnalyseList(this.ppInfos, workflow).toArray();
	}

	private List<?> getCompatibleAnalyseList(final List<BasicAnalyse.ModelType> pl,
			final BasicWorkflow workflow) {
		// Example of the ordering: sorted [A (study s), B, C (study s)] with study id s gives [A,
		// C, separator, B].
		final List<BasicAnalyse> list = BasicAnalyseList.get(
				BasicMasterCache.getInstance().getAnalyseLists(), pl);
		// Sort list
		list.sort((final BasicEntry a1, final BasicEntry a2) -> a1.getName()
				.compareTo(a2.getName()));
		// Adjust so that models from the same study are first in the list.
		if (workflow != null) {
			final String studyId = workflow.getStudyId();
			if (studyId != null && studyId.length() > 0) {
				final ArrayList<Object> l2 = new ArrayList<>();
				for (final BasicAnalyse m : list) {
					if (m.partOfStudy(studyId)) {
						l2.add(m);
					}
				}
				// The separator is added only when both groups are non-empty. If every model is in
				// the study, or none is, the list has no separator.
				if (l2.size() > 0 && l2.size() < list.size()) {
					l2.add(new BreezeComboBox.SeparatorClass());
				}
				for (final BasicAnalyse m : list) {
					if (!m.partOfStudy(studyId)) {
						l2.add(m);
					}
				}
				return l2;
			}
		}
		// A null workflow or an empty study id gives the plain name-sorted list.
		return list;
	}

	@Override
	public boolean updateParameterRecursive(final FunctionTreeNode currentNode,
			final FunctionTreeNode parent) {
		// Recursive update is turned off when the descriptor reports a hierarchy between this node
		// and its parent.
		return !PlsPredClassificationDescriptor.isHierarchy(currentNode, parent);
	}
}
