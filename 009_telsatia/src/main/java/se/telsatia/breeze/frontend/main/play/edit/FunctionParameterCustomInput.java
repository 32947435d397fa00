/*
 * Maps a function parameter to the Swing component that edits it. customInput tests the parameter
 * against a fixed chain of types and builds the matching panel, or returns null when no type
 * matches. Most panels report edits through the shared ChangeCallback, passing the parameter, the
 * new value and a flag. The flag is true for file, boolean, unit and end-member group edits, and
 * false for expression, text, slider and range edits. Workflow setting parameters take a different
 * path: their widgets write straight into the workflow's local properties, save the workflow and
 * may clear cached data sets.
 */
package se.telsatia.breeze.frontend.main.play.edit;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.SpectralAngleMapperDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FolderParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.LabelParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberArrayParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberRangeParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberSliderParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.RuleImageParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.SeparatorParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextEditParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowSettingsParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.CategoryExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.DataSlicingDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthIntervalSegmentation;
import se.telsatia.breeze.common.realtime.unmixing.GroupingUtils;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.realtime.unmixing.SpectralLibraryGroupParameter;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeRangeSliderPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.BreezeTextEditButtonField;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.AddInputPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.CategoryExpressionInputPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.DataSlicingInputPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.DepthIntervalInputPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.EditTransformationPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.NumberArrayPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.RuleImageInputPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.SpectralLibraryGroupInputPanel;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.main.Main_GUI;

/**
 * Holds only static members; it is used through customInput and its nested component types.
 */
public class FunctionParameterCustomInput {

	/// Creates a custom input component for the parameter, or null if it has none
	public static JComponent customInput(FunctionParameter parameter, BreezeFrame parentPanel, Workflow breezeEntry,
			Object savePage, FunctionTreeNode node, FunctionParameter.ChangeCallback changeParameterCallback)
	{
		// Checks run top to bottom and the first match wins. EndMemberFileParameter must be tested
		// before FolderParameter. It is passed to FileInputPanel, which takes a FolderParameter,
		// so it also matches the folder test and would otherwise get a bare file field instead of
		// the labelled panel with its Select button.
		if (parameter instanceof MembersSetting.EndMemberFileParameter) {
			MembersSetting.EndMemberFileParameter endMemberFileParameter = (MembersSetting.EndMemberFileParameter)parameter;
			return new EndMemberInputPanel(endMemberFileParameter, parentPanel, breezeEntry, node, changeParameterCallback);
		}
		if (parameter instanceof SpectralLibraryGroupParameter) {
			SpectralLibraryGroupParameter spectralLibraryGroupParameter = (SpectralLibraryGroupParameter)parameter;
			return new SpectralLibraryGroupInputPanel(spectralLibraryGroupParameter, parentPanel, breezeEntry, node, changeParameterCallback);
		}
		if (parameter instanceof FolderParameter) {
			FolderParameter fileParameter = (FolderParameter) parameter;
			return new FileInputPanel(fileParameter, parentPanel, changeParameterCallback);
		}
		if (parameter instanceof CategoryExpressionParameter) {
			CategoryExpressionParameter categoryExpressionParameter = (CategoryExpressionParameter) parameter;
			// Requires a non-null node whose function implements
			// ExpressionClassificationFactorInterface; any other function makes this cast throw
			// ClassCastException. The factor is looked up for this node and handed to the panel.
			CategoryFactor categoryFactor = ((ExpressionClassificationFactorInterface)node.getFunction()).getFactor(node);
			return new CategoryExpressionInputPanel(parentPanel, categoryExpressionParameter, categoryFactor,
					changeParameterCallback);
		}
		if (parameter instanceof ExpressionParameter) {
			ExpressionParameter expressionParameter = (ExpressionParameter) parameter;
			return new ExpressionInputPanel(expressionParameter, changeParameterCallback);
		}
		if (parameter instanceof TextEditParameter) {
			TextEditParameter textEditParameter = (TextEditParameter) parameter;
			return new TextEditInputPanel(textEditParameter, parentPanel, breezeEntry, savePage, changeParameterCallback);
		}
		if(parameter instanceof WorkflowSettingsParameter) {
			// Settings parameters are not bound to the node. The factory picks a widget by
			// parameter name and stores edits in the workflow's properties.
			return WorkflowSettingsPanel.create((WorkflowSettingsParameter)parameter, parentPanel, breezeEntry, changeParameterCallback);
		}
		// Labels and separators are display-only: they get no callback, so they never report a
		// change.
		if (parameter instanceof LabelParameter) {
			LabelParameter labelParameter = (LabelParameter) parameter;
			return new BreezeLabel(labelParameter.getText(), labelParameter.isBold(), labelParameter.getFontSize());
		}
		if (parameter instanceof SeparatorParameter) {
			return new BreezeSeparator();
		}
        if (parameter instanceof TransformationParameter) {
            TransformationParameter transformationParameter = (TransformationParameter) parameter;
            // Takes its colour from the entry type, whereas NumberArrayPanel below uses the colour
            // of the type's page type.
            return new EditTransformationPanel(transformationParameter, parentPanel, breezeEntry.getType().getColor(),
                    changeParameterCallback, "Select Pretreatments", true);
        }
		if (parameter instanceof AddParameter) {
			AddParameter addParameter = (AddParameter) parameter;
			return new AddInputPanel(parentPanel, addParameter, breezeEntry, node, changeParameterCallback);
		}
		if (parameter instanceof RuleImageParameter) {
			RuleImageParameter ruleImageParameter = (RuleImageParameter) parameter;
			return new RuleImageInputPanel(parentPanel, ruleImageParameter, breezeEntry, node, changeParameterCallback);
		}
		if (parameter instanceof BooleanParameter) {
			return new BooleanInputPanel((BooleanParameter) parameter, changeParameterCallback);
		}
		if (parameter instanceof NumberParameter.WorkflowUnitParameter) {
			NumberParameter.WorkflowUnitParameter workflowUnitParameter = (NumberParameter.WorkflowUnitParameter)parameter;
			return new WorkflowUnitInputField(workflowUnitParameter, breezeEntry, changeParameterCallback);
		}
		if (parameter instanceof DepthIntervalSegmentation.DepthIntervalParameter) {
			DepthIntervalSegmentation.DepthIntervalParameter depthIntervalParameter = (DepthIntervalSegmentation.DepthIntervalParameter) parameter;
			return new DepthIntervalInputPanel(parentPanel, breezeEntry, depthIntervalParameter, changeParameterCallback);
		}
		if (parameter instanceof DataSlicingDescriptor.DataSlicingParameter) {
			DataSlicingDescriptor.DataSlicingParameter dataSlicingParameter = (DataSlicingDescriptor.DataSlicingParameter) parameter;
			return new DataSlicingInputPanel(parentPanel, dataSlicingParameter, changeParameterCallback);
		}
		// Plain NumberParameter has no branch of its own; only its WorkflowUnitParameter subtype
		// above does, so a plain number parameter falls through to null.
		if (parameter instanceof NumberSliderParameter) {
            NumberSliderParameter numberParameter = (NumberSliderParameter) parameter;
			return new NumberSliderInputPanel(parentPanel, numberParameter, changeParameterCallback);
		}
		if (parameter instanceof NumberRangeParameter) {
			NumberRangeParameter numberRangeParameter = (NumberRangeParameter) parameter;
			return new NumberRangeInputPanel(numberRangeParameter, changeParameterCallback);
		}
		if (parameter instanceof NumberArrayParameter) {
			NumberArrayParameter numberArrayParameter = (NumberArrayParameter) parameter;
			return new NumberArrayPanel(parentPanel, breezeEntry.getType().getPageType().getColor(), numberArrayParameter, breezeEntry, node, changeParameterCallback);
		}
		// Null means this parameter type has no custom component here.
		return null;
	}

	/**
	 * Marker interface with no methods. Each of its three implementers shows the parameter's name
	 * or alias itself, as a label, as checkbox text or as a field label.
	 */
	public interface CustomLabelInputInterface {
	}

	/**
	 * File chooser field for folder and end-member file parameters. Every accepted text is
	 * forwarded to the callback with the flag true, and the chooser dialog is configured by the
	 * parameter.
	 */
	private static class FileInputPanel extends FileInputField {
		/**
		 * Kept so that customizeDialog can reach the parameter after construction.
		 */
		private final FolderParameter parameter;

		public FileInputPanel(FolderParameter fileParameter, BreezeFrame breezeFrame,
				FunctionParameter.ChangeCallback changeParameterCallback) {
			super(breezeFrame, "", fileParameter.getValueStr(), e -> {
				changeParameterCallback.changed(fileParameter, e.getText(), true);
			}, true);
			// The component name is "function" plus the initialLetter form of the parameter name,
			// the same scheme the expression, text-edit and boolean inputs use. The field's
			// built-in label is then hidden.
			getInputField().setName("function" + NiceDataFormat.initialLetter(fileParameter.getName()));
			getInputField().getLabel().setVisible(false);
			parameter = fileParameter;
		}

		@Override
		protected void customizeDialog(jopensaveDialog dialog) {
			parameter.customizeDialog(dialog);
		}
	}

	/**
	 * Grid holding the parameter's formatted alias or name, a status cell to its right, and the
	 * file field, which spans two columns. The status cell depends on the file: if it resolves and
	 * exists, the cell is a Select button; if it resolves but is missing, the cell is a warning
	 * label; if it does not resolve, the cell stays empty.
	 */
	private static class EndMemberInputPanel extends JPanel implements CustomLabelInputInterface {
		public EndMemberInputPanel(MembersSetting.EndMemberFileParameter endParameter, BreezeFrame breezeFrame,
				Workflow breezeEntry, FunctionTreeNode node, FunctionParameter.ChangeCallback changeParameterCallback) {
			super(new GridBagLayout());
			setOpaque(false);

			FileInputPanel fileInputField = new FileInputPanel(endParameter, breezeFrame, changeParameterCallback);

			add(new BreezeLabel(StringHelper.formatLabel(endParameter.getAliasOrName()), false, 14),
					GridBagHelper.create(0, new Insets(0, 0, 0, 0)));

			GridBagConstraints constraints = GridBagHelper.create(1, new Insets(1, 0, 0, 0));
			// A weightx of 1 lets the field take the spare horizontal width.
			constraints.weightx = 1;
			constraints.gridwidth = 2;
			add(fileInputField, constraints);

			// Resolved against the workflow; null leaves the status cell empty.
			File file = fileInputField.getFile(breezeEntry);
			if (file != null) {
				GridBagConstraints fileConstraints = new GridBagConstraints();
				fileConstraints.gridx = 1;
				fileConstraints.gridy = 0;
				fileConstraints.anchor = GridBagConstraints.NORTHEAST;
				if (file.exists()) {
					fileConstraints.insets = new Insets(0, 10, 2, 0);
					add(EntryMainHelper.createSmallTextButton("Select", () -> {
						// Settings are read from the parameter for this workflow each time the
						// button is pressed. The same list is given to SelectMembersPanel and
						// stored back after the dialog.
						List settings = endParameter.read(breezeEntry);
						SpectralLibraryGroupParameter spectralLibraryGroupParameter;
						// The group parameter depends on the node's function: a spectral angle
						// mapper supplies its members setting's group, a USGS descriptor supplies
						// its mineral group, and any other function supplies none. With none,
						// grouping changes are neither saved nor reported.
						if (node.getFunction() instanceof SpectralAngleMapperDescriptor) {
							SpectralAngleMapperDescriptor angleMapperDescriptor = (SpectralAngleMapperDescriptor) node
									.getFunction();
							spectralLibraryGroupParameter = angleMapperDescriptor.getMembersSetting()
									.getSpectralLibraryGroupParameter();
						} else if (node.getFunction() instanceof UsgsDescriptor) {
							UsgsDescriptor usgsDescriptor = (UsgsDescriptor) node.getFunction();
							spectralLibraryGroupParameter = usgsDescriptor.getMineralGroup();
						} else {
							spectralLibraryGroupParameter = null;
						}

						BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig()
								.setColor(breezeEntry.getType().getPageType().getColor()).setTitle("Select End Members")
								.setCustomPanel(new SelectMembersPanel(breezeFrame, settings,
										spectralLibraryGroupParameter, file))
								.setActionListener((e) -> {
									GroupingUtils.Grouping groups = (GroupingUtils.Grouping) e.getBreezeCustomPanel().getResult();
									// Groups are written and reported only when a group parameter
									// exists and the dialog marks them updated. A failed write is
									// rethrown unchecked, which also skips storing the settings
									// and saving the workflow.
									if (spectralLibraryGroupParameter != null && groups.isUpdated()) {
										try {
											groups.saveToFile();
										} catch (IOException ex) {
											throw new RuntimeException(ex);
										}
										spectralLibraryGroupParameter.setValue(groups);
										changeParameterCallback.changed(spectralLibraryGroupParameter,
												new SpectralLibraryGroupParameter.GroupingOption(groups), true);
									}
									// Runs whether or not the groups changed: it stores the list
									// the dialog worked on and then saves the workflow.
									endParameter.setSettings(settings);
									breezeEntry.getConnectedAnalysis();
									breezeEntry.save();
								}));
					}), fileConstraints);
				} else {
					fileConstraints.insets = new Insets(5, 10, 2, 0);
					BreezeLabel fileNotFound = new BreezeLabel("File not found", false, 14);
					fileNotFound.setIcon(ImageHelper.getResourceIcon("warning"));
					add(fileNotFound, fileConstraints);
				}
			}
		}
	}

	private static class ExpressionInputPanel extends JPanel {
		public ExpressionInputPanel(ExpressionParameter expressionParameter, FunctionParameter.ChangeCallback changeParameterCallback) {
			super(new GridLayout(0, 1));
			// One row per expression, so every expression field is shown.
			for (ExpressionParameter.Expression expressionList : (List<ExpressionParameter.Expression>) expressionParameter.getExpressionLists()) {
				BreezeTextField textField = new BreezeTextField();
				textField.setName("function" + NiceDataFormat.initialLetter(expressionParameter.getName()));
				textField.setText(expressionList.getExpression());
				// Each edit updates that Expression object in place, then reports only this
				// field's text with the flag false.
				textField.addChangeListener(e -> {
					expressionList.set(textField.getText());
					changeParameterCallback.changed(expressionParameter, textField.getText(), false);
				});
				add(textField);
			}
		}

		/**
		 * Swing does not pass setEnabled on to child components, so each text field is enabled or
		 * disabled here by hand.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			for (int i = 0; i < getComponentCount(); i++) {
				getComponent(i).setEnabled(enabled);
			}
		}
	}

	/**
	 * Implemented by node functions whose category-expression parameter needs a category factor;
	 * customInput casts the node's function to it to fetch the factor for that node.
	 */
	public interface ExpressionClassificationFactorInterface {
		CategoryFactor getFactor(FunctionTreeNode node);

		CategoryExpressionParameter getExpression();
	}

	/**
	 * Text field with a button whose dialog is opened by the parameter itself, given the frame,
	 * the workflow and the entry page. Typed text is reported with the flag false.
	 */
	private static class TextEditInputPanel extends BreezeTextEditButtonField {
		private final TextEditParameter parameter;
		private final Workflow workflow;
		/**
		 * The untyped savePage from customInput, passed through unchanged to the parameter's
		 * dialog.
		 */
		private final Object entryPage;

		public TextEditInputPanel(TextEditParameter textEditParameter, BreezeFrame breezeFrame,
				Workflow breezeEntry, Object entryPage,
				FunctionParameter.ChangeCallback changeParameterCallback) {
			super(breezeFrame, "", textEditParameter.getValueStr(), textEditParameter.getButtonText(),
					(TextActionEvent event) -> {
						changeParameterCallback.changed(textEditParameter, event.getText(), false);
					}, BreezeInputFieldHelper.Format.OneRow);
			this.workflow = breezeEntry;
			this.entryPage = entryPage;
			getInputField().setName("function" + NiceDataFormat.initialLetter(textEditParameter.getName()));
			getInputField().getLabel().setVisible(false);
			this.parameter = textEditParameter;
		}

		@Override
		protected void showDialog(BreezeFrame framePanel, BreezeTextEditButtonField inputPanel) {
			parameter.showDialog(framePanel, workflow, entryPage, inputPanel);
		}
	}

	/**
	 * Builds a widget for a workflow setting, choosing it by the parameter's name, and writes
	 * edits into the workflow's local properties under the parameter's path.
	 */
	private static class WorkflowSettingsPanel {
		public static JComponent create(WorkflowSettingsParameter parameter, BreezeFrame frame, Workflow entry,
				FunctionParameter.ChangeCallback changeCallback) {
			String nameParameter = parameter.getName();
			// The colour scale is stored on the workflow directly, not as a property. A choice is
			// saved, the workflow's cached data sets are cleared, and Main_GUI is given the
			// scale's name and its reversed flag.
			if (nameParameter.equals("colorScale")) {
				return new XmlPropertyViewPanel.ColorScaleComboBoxPanel(entry.getColorScale(), e -> {
					entry.setColorScale(new VisualisationNode.ColorScale(e));
					entry.save();
					DataSetCache.clearRecursive(entry);
					Main_GUI.updateColorScales(e.getName(), e.isReversed());
				});
			} else {
				// The current value is read only for the other widgets; a missing property yields
				// an empty string.
				String value = getValue(entry, parameter);
				Color color = entry.getType().getColor();
				// Name tests come before the boolean-value test, so applyValueCorrection gets its
				// cache-clearing checkbox even though its value is boolean. For reduce, the stored
				// value is the selected index as text; for example, index 2 is saved as "2", and
				// data sets are cleared afterwards.
				if (nameParameter.equals("reduce")) {
					return new XmlPropertyViewPanel.ReduceComboBox(value,
							(e) -> setValueClearDataSetCache(entry, parameter, String.valueOf(e.getIndex()), changeCallback));
				} else if (nameParameter.equals("direction")) {
					// Direction choices are stored lower-cased, so for example "Left" is saved as
					// "left".
					return new XmlPropertyViewPanel.DirectionComboBox(value,
							(e) -> setValue(entry, parameter, e.toLowerCase(), changeCallback));
				} else if (nameParameter.equals("verticalDirection")) {
					return new XmlPropertyViewPanel.VerticalDirectionComboBox(value,
							(e) -> setValue(entry, parameter, e.toLowerCase(), changeCallback));
				} else if (nameParameter.equals("horizontalDirection")) {
					return new XmlPropertyViewPanel.HorizontalDirectionComboBox(value,
							(e) -> setValue(entry, parameter, e.toLowerCase(), changeCallback));
				} else if (nameParameter.equals("referenceConvertTo")) {
					// Changing the conversion target clears both the data-set cache and the
					// workflow's pixel-explore cache, as applyValueCorrection below does too.
					return new XmlPropertyViewPanel.ReferenceConvertToComboBox(frame, color,
							value,
							(e) -> {
								setValueClearDataSetCache(entry, parameter, e.toLowerCase(), changeCallback);
								entry.clearPixelExploreCache();
							});
				} else if (nameParameter.equals("applyValueCorrection")) {
					// Stored as "true" or "false"; toLowerCase leaves the output of
					// Boolean.toString unchanged.
					return new BooleanInputPanel(parameter.getAliasOrName(), Boolean.parseBoolean(value), (checked) -> {
						setValueClearDataSetCache(entry, parameter, Boolean.toString(checked).toLowerCase(), changeCallback);
						entry.clearPixelExploreCache();
					});
				} else if(nameParameter.equals("defaultUnit")) {
					// The unit is parsed from the stored text and saved back as the enum
					// constant's name.
					return new XmlPropertyViewPanel.UnitComboBox(frame, color, SpatialDescriptor.SiUnit.parse(value),
							(e) -> setValue(entry, parameter,e.name(), changeCallback));
				} else if (XmlPropertyViewPanel.BooleanComboBox.isBoolean(value)) {
					return new BooleanInputPanel(parameter.getAliasOrName(), Boolean.parseBoolean(value),
							(checked) -> setValue(entry, parameter, Boolean.toString(checked).toLowerCase(), changeCallback));
				} else {
					return new BreezeTextField(value,
							(e) -> setValue(entry, parameter, e.getText(), changeCallback));
				}
			}
		}

		/**
		 * Keyed by getPath, not getName: the name picks the widget, while the path picks the
		 * stored property.
		 */
		private static String getValue(Workflow entry, WorkflowSettingsParameter parameter) {
			String nameParameter = parameter.getPath();
			return entry.getProperties().getPropertyLocal(nameParameter, "");
		}

		/**
		 * Clears the cache only after setValue has stored and saved the value.
		 */
		private static void setValueClearDataSetCache(Workflow entry, WorkflowSettingsParameter parameter, String value,
				FunctionParameter.ChangeCallback changeCallback) {
			setValue(entry, parameter, value, changeCallback);
			DataSetCache.clearRecursive(entry);
		}

		/**
		 * Stores the value and saves the workflow. It then calls the callback, with the flag
		 * false, only for parameters that need changes applied. The toast is shown in every case.
		 */
		private static void setValue(Workflow entry, WorkflowSettingsParameter parameter, String value,
				FunctionParameter.ChangeCallback changeCallback) {
			String nameParameter = parameter.getPath();
			entry.getProperties().setPropertyLocal(nameParameter, value);
			entry.save();
			if (parameter.isApplyChangesNeeded()) {
				changeCallback.changed(parameter, value, false);
			}
			ToastHandler.getInstance().showToast("Parameter saved");
		}
	}

	/**
	 * Checkbox input. The parameter constructor reports each toggle with the flag true and names
	 * the component. The label constructor, used for workflow settings, takes any callback and
	 * sets no name.
	 */
	public static class BooleanInputPanel extends BreezeCheckBox implements CustomLabelInputInterface {
		public BooleanInputPanel(BooleanParameter parameter, FunctionParameter.ChangeCallback changeParameterCallback) {
			super(parameter.getAliasOrName(), parameter.getValueBool(), (check) -> {
				changeParameterCallback.changed(parameter, check, true);
			});
			setName("function" + NiceDataFormat.initialLetter(parameter.getName()));
		}

		public BooleanInputPanel(String label, boolean value, BreezeCheckBox.CheckBoxCallback checkBoxCallback) {
			super(label, value, checkBoxCallback);
		}
	}

	public static class WorkflowUnitInputField extends BreezeInputField.Number implements CustomLabelInputInterface {
		public WorkflowUnitInputField(NumberParameter.WorkflowUnitParameter parameter, Workflow workflow, FunctionParameter.ChangeCallback changeCallback) {
			// The unit shown is the name of the workflow's default unit, and each value change is
			// reported with the flag true.
			super(parameter.getAliasOrName(), parameter.getValue(), workflow.getDefaultUnit().name(),
					(e) -> changeCallback.changed(parameter, e.getValue(), true));
			setUsage(parameter.getUsage());
		}
	}

	/**
	 * Slider between the parameter's min and max as floats, starting at its float value, with
	 * moves reported with the flag false. Parity is set once the superclass constructor has run.
	 */
	private static class NumberSliderInputPanel extends BreezeSlider.BreezeSliderInputField {
		public NumberSliderInputPanel(BreezeFrame frame, NumberSliderParameter parameter,
				FunctionParameter.ChangeCallback changeParameterCallback) {
			super(null, parameter.getMinMax().min().floatValue(), parameter.getMinMax().max().floatValue(), parameter.getValueFloat(), (value) -> {
				changeParameterCallback.changed(parameter, value, false);
			}, parameter.getDecimalFactor());
			setParity(parameter.getParity());
		}
	}

	private static class NumberRangeInputPanel extends BreezeRangeSliderPanel {

		public NumberRangeInputPanel(NumberRangeParameter parameter, FunctionParameter.ChangeCallback changeParameterCallback) {
			// The outer bounds come from getRangeMinMax and the initial handles from getSetValues.
			// Each change is reported as the text from formatRange with the flag false, and the
			// received range is returned unchanged.
			super(parameter.getRangeMinMax().min().floatValue(), parameter.getRangeMinMax().max().floatValue(),
					parameter.getSetValues().min().floatValue(), parameter.getSetValues().max().floatValue(),
					parameter.getDecimalFactor(), minMax -> {
				changeParameterCallback.changed(parameter, minMax.formatRange(), false);
				return minMax;
			});
		}
	}
}
