/*
 * Predicates that decide whether an object passes a filter, and they can be combined with And and
 * Or. Most filters return true for object types they do not inspect, so each narrows only its own
 * kind of object. AnalyseTypeFilter is the exception and rejects anything that is not an Analyse.
 * Name and UID lower-case both the search term and the compared value. toString gives the simple
 * class name, and ApplyChangesNeeded and AnalyseStudy override it.
 */
package se.telsatia.breeze.frontend.common.util;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.view.ViewClass;

public abstract class BreezeFilter {

	public abstract boolean matches(Object entry);

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public static class UID extends BreezeFilter {

		private final String uid;

		public UID(String uid) {
			// Lower-cased once here; matches lower-cases the entry uid too, so the exact equality
			// test ignores case.
			this.uid = uid.toLowerCase();
		}

		@Override
		public boolean matches(Object o) {
			// Objects that are not an Entry are not filtered by uid.
			if (o instanceof Entry entry) {
				return entry.getUid().toLowerCase().equals(uid);
			}
			return true;
		}

	}

	/**
	 * The match text is compared literally, so characters like "." or "(" in a search term match
	 * only themselves.
	 */
	protected boolean contains(String string, String match) {
		return string.contains(match);
	}

	public static class Name extends BreezeFilter {

		private final String name;

		public Name(String name) {
			this.name = name.toLowerCase();
		}

		@Override
		public boolean matches(Object o) {
			// Measurements match on a name substring or on a primary sample identifier that starts
			// with the term, e.g. term "ab" matches id "AB12"; a null identifier becomes "" and
			// never matches a non-empty term.
			if (o instanceof Measurement measurement) {
				String id = measurement.getPrimarySampleIdentifier();
				id = id != null ? id.toLowerCase() : "";
				return contains(measurement.getName().toLowerCase(), name) || id.equals(name) || id.startsWith(name);
			}
			if (o instanceof Entry entry) {
				return contains(entry.getName().toLowerCase(), name);
			}
			if (o instanceof RuntimeWorkflow workflow) {
				return contains(workflow.getName().toLowerCase(), name);
			}
			// Views match only by prefix, so "data" matches "Data table" but not "Raw data".
			if (o instanceof ViewClass view) {
				String viewName = view.getName().toLowerCase();
				return viewName.equals(name) || viewName.startsWith(name);
			}
			// Types not handled above always pass.
			return true;
		}

	}

	public static class And extends BreezeFilter {

		private final BreezeFilter f1, f2;

		public And(BreezeFilter f1, BreezeFilter f2) {
			this.f1 = f1;
			this.f2 = f2;
		}

		@Override
		public boolean matches(Object t) {
			// Short-circuits: f2 is not consulted once f1 rejects the object.
			return f1.matches(t) && f2.matches(t);
		}

	}

	public static class Or extends BreezeFilter {

		private final BreezeFilter f1, f2;

		public Or(BreezeFilter f1, BreezeFilter f2) {
			this.f1 = f1;
			this.f2 = f2;
		}

		@Override
		public boolean matches(Object t) {
			// Short-circuits: f2 is not consulted once f1 accepts the object.
			return f1.matches(t) || f2.matches(t);
		}

	}

	/**
	 * Keeps only grayed entries; objects that are not an Entry pass.
	 */
	public static class Grayed extends BreezeFilter {

		@Override
		public boolean matches(Object o) {
			if (o instanceof Entry entry) {
				return entry.isGrayed();
			}
			return true;
		}

	}

	public static class Warning extends BreezeFilter {

		@Override
		public boolean matches(Object o) {
			if (o instanceof Measurement measurement) {
				return measurement.hasWarning();
			}
			return true;
		}

	}

	/**
	 * Keeps only measurements whose applyChangesNeeded is true; other objects pass.
	 */
	public static class ApplyChangesNeeded extends BreezeFilter {

		@Override
		public boolean matches(Object o) {
			if (o instanceof Measurement measurement) {
				return measurement.applyChangesNeeded();
			}
			return true;
		}

		@Override
		public String toString() {
			return "Changed";
		}

	}

	public static class All extends BreezeFilter {

		@Override
		public boolean matches(Object o) {
			return true;
		}

	}

	public static class AnalyseStudy extends BreezeFilter {

		/**
		 * Mutable through setWorkflow; while it is null, the filter passes every object.
		 */
		private Workflow workflow;
		private boolean useOnlyStudyId;

		public AnalyseStudy(Workflow workflow) {
			// The constructor and the one-argument setter both default to matching by study id
			// only.
			setWorkflow(workflow, true);
		}

		public void setWorkflow(Workflow workflow) {
			setWorkflow(workflow, true);
		}

		public void setWorkflow(Workflow workflow, boolean useOnlyStudyId) {
			this.workflow = workflow;
			this.useOnlyStudyId = useOnlyStudyId;
		}

		@Override
		public boolean matches(Object o) {
			if (workflow != null) {
				if (o instanceof BasicAnalyse) {
					boolean entryIsAnalyseInWorkflow = ((BasicAnalyse) o).partOfStudy(workflow.getStudyId());
					if (useOnlyStudyId) {
						return entryIsAnalyseInWorkflow;
					}
					// With useOnlyStudyId false, an analysis outside the study still passes if the
					// workflow lists it among its connected analyses.
					return entryIsAnalyseInWorkflow || workflow.getConnectedAnalysis().contains(o);
				} else if (o instanceof Workflow) {
					// Workflows are matched by study id whatever useOnlyStudyId says.
					return ((Workflow) o).partOfStudy(workflow.getStudyId());
				}
			}
			return true;
		}

		@Override
		public String toString() {
			// Falls back to the class name if the workflow is null.
			return workflow != null ? workflow.getName() : super.toString();
		}

	}

	public static class AnalyseTypeFilter extends BreezeFilter {

		private final BasicAnalyse.ModelType type;

		public AnalyseTypeFilter(BasicAnalyse.ModelType type) {
			this.type = type;
		}

		@Override
		public boolean matches(Object o) {
			if (o instanceof Analyse analyse) {
				// A null type rejects every analysis; non-Analyse objects are rejected too, unlike
				// in the other filters.
				return type != null ? type.equals(analyse.getModelMethod().getType()) : false;
			}
			return false;
		}

	}

}
