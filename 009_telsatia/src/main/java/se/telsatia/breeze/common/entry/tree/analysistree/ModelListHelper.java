/*
 * Builds the ordered list of cards offered when choosing a model type to create or import for a
 * workflow. Six wizard cards always come first. A curve separation card follows only when the
 * workflow's first measurement with data has a band count of exactly 2. The two import cards
 * always come last. Both import cards share their icon, short name, group and empty help through
 * the abstract base. Each subclass supplies its own description, keywords and the panel that
 * createWizard builds.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportEvinceModel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportModel;
import se.telsatia.breeze.frontend.main.model.ModelMainPanel;
import se.telsatia.breeze.frontend.wizard.model.ClassificationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.ClassificationRuntimeModelWizard;
import se.telsatia.breeze.frontend.wizard.model.ClassificationSimcaModelWizard;
import se.telsatia.breeze.frontend.wizard.model.CurveSeparationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.QuantificationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.QuantificationRuntimeModelWizard;
import se.telsatia.breeze.frontend.wizard.model.SampleModelWizard;

public class ModelListHelper {
	/**
	 * The order of the add calls is the order of the returned list: 8 cards normally, 9 when the
	 * curve separation card is included.
	 */
	public static List<AbstractCardInfo> getModelTypesSorted(Workflow workflow) {
		List<AbstractCardInfo> items = new ArrayList<>();
		items.add(new SampleModelWizard.Info());
		items.add(new QuantificationModelWizard.Info());
		items.add(new ClassificationModelWizard.Info());
		items.add(new ClassificationSimcaModelWizard.Info());
		items.add(new QuantificationRuntimeModelWizard.Info());
		items.add(new ClassificationRuntimeModelWizard.Info());
		// A workflow with no measurement data gives null here, so the curve separation card is
		// left out.
		Measurement measurement = workflow.getFirstMeasurementWithData();
		// The pattern match also fails when getBandCount returns null or another type. A value of
		// 2 adds the card; 1 or 3 do not.
		if (measurement != null && measurement.getBandCount() instanceof BandCount bandCount && bandCount.value == 2) {
			items.add(new CurveSeparationModelWizard.Info());
		}
		items.add(new ImportModelCard());
		items.add(new ImportEvinceCard());
		return items;
	}

	/**
	 * getShortDescription returns getShortName, so a subclass that overrides getShortName changes
	 * both texts at once.
	 */
	public static abstract class AbstrtactImportCard implements AbstractCardInfo {

		@Override
		public String getImageIcon() {
			return "import";
		}

		@Override
		public String getHelp() {
			return "";
		}

		@Override
		public String getShortDescription() {
			return getShortName();
		}

		@Override
		public String getShortName() {
			return "Import";
		}

		@Override
		public GroupType getGroup() {
			return GroupType.Import;
		}

		/**
		 * The data argument is ignored by ImportModelCard and forwarded by ImportEvinceCard to the
		 * panel it builds.
		 */
		public abstract BreezeMainPanel createWizard(ModelMainPanel parent, Object data);
	}

	public static class ImportModelCard extends AbstrtactImportCard {

		@Override
		public String getDescription() {
			return "Import existing models into Breeze";
		}

		@Override
		public List<String> getKeywords() {
			return List.of("model");
		}

		@Override
		public BreezeMainPanel createWizard(ModelMainPanel parent, Object data) {
			return new PPImportModel(parent, "Import model");
		}

	}

	/**
	 * Overrides the icon and short name; its short description follows the new short name through
	 * the inherited getShortDescription.
	 */
	public static class ImportEvinceCard extends AbstrtactImportCard {

		@Override
		public String getImageIcon() {
			return "evince";
		}

		@Override
		public String getShortName() {
			return "From Evince";
		}

		@Override
		public String getDescription() {
			return "Import Evince model into Breeze";
		}

		@Override
		public List<String> getKeywords() {
			return List.of("evince", "map");
		}

		@Override
		public BreezeMainPanel createWizard(ModelMainPanel parent, Object data) {
			return new PPImportEvinceModel(parent, "Import Evince model", data);
		}
	}

}
