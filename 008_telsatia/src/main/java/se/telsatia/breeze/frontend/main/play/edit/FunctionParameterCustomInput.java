/*
 * Builds the Swing editor for one workflow function parameter. customInput picks the editor from
 * the parameter's runtime type. Each editor takes its starting value from the parameter and
 * reports edits through ChangeCallback.changed(parameter, value, flag). Workflow settings
 * parameters are handled differently: they write straight into the workflow's local properties,
 * save the workflow and call the callback only when the parameter requires it. Several nested
 * editors subclass shared widgets and override a hook, such as the file chooser setup or the
 * dialog button, to pass the work back to the parameter.
 */
package se.telsatia.breeze.frontend.main.play.edit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.SpectralAngleMapperDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter.Expression;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FolderParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter.ChangeCallback;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter.LinkedIDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.LabelParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.MultiSelectOptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberArrayParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter.WorkflowUnitParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberRangeParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberSliderParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter.Option;
import se.telsatia.breeze.common.realtime.descriptor.parameter.PythonInterpreterParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.RuleImageParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.SeparatorParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextEditParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowSettingsParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor.SiUnit;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.CategoryExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.DataSlicingDescriptor.DataSlicingParameter;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthIntervalSegmentation.DepthIntervalParameter;
import se.telsatia.breeze.common.realtime.unmixing.GroupingUtils.Grouping;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting.EndMemberFileParameter;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.realtime.unmixing.SpectralLibraryGroupParameter;
import se.telsatia.breeze.common.realtime.unmixing.SpectralLibraryGroupParameter.GroupingOption;
import se.telsatia.breeze.common.util.PythonHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox.CheckBoxCallback;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper.Format;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeMultiSelectInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeRangeSliderPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.BreezeTextEditButtonField;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTextFieldEmptyText;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel.BooleanCheckBox;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel.HorizontalDirectionComboBox;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel.ReduceComboBox;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel.ReferenceConvertToComboBox;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel.UnitComboBox;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel.VerticalDirectionComboBox;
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

public class FunctionParameterCustomInput {

	/**
	 * Branches are tried from top to bottom, so a subtype must be checked before its supertype.
	 * EndMemberFileParameter and PythonInterpreterParameter are both passed to FileInputPanel,
	 * which takes a FolderParameter, so they must stay above the FolderParameter branch. A
	 * parameter type with no branch gets null, and callers must handle that.
	 */
	public static JComponent customInput(FunctionParameter function, BreezeFrame frame, Workflow workflow, Object entry, FunctionTreeNode node, ChangeCallback callback) {

		if (function instanceof EndMemberFileParameter) {
			return new EndMemberInputPanel((EndMemberFileParameter) function, frame, workflow, node, callback);
		} else if (function instanceof SpectralLibraryGroupParameter) {
			return new SpectralLibraryGroupInputPanel((SpectralLibraryGroupParameter) function, frame, workflow, node, callback);
		} else if (function instanceof PythonInterpreterParameter) {
			return new PythonInterpreterInputPanel((PythonInterpreterParameter) function, frame, callback);
		} else if (function instanceof FolderParameter) {
			return new FileInputPanel((FolderParameter) function, frame, callback);
		} else if (function instanceof CategoryExpressionParameter) {
			// node must be non-null and its function must implement
			// ExpressionClassificationFactorInterface, or this cast throws ClassCastException. The
			// factor is looked up once, when the panel is built.
			return new CategoryExpressionInputPanel(frame, (CategoryExpressionParameter) function, ((ExpressionClassificationFactorInterface) node.getFunction()).getFactor(node), callback);
		} else if (function instanceof ExpressionParameter) {
			return new ExpressionInputPanel((ExpressionParameter) function, callback);
		} else if (function instanceof TextEditParameter) {
			return new TextEditInputPanel((TextEditParameter) function, frame, workflow, entry, callback);
		} else if (function instanceof WorkflowSettingsParameter) {
			return WorkflowSettingsPanel.create((WorkflowSettingsParameter) function, frame, workflow, callback);
		} else if (function instanceof LabelParameter) {
			return new BreezeLabel(((LabelParameter) function).getText(), ((LabelParameter) function).isBold(), ((LabelParameter) function).getFontSize());
		} else if (function instanceof SeparatorParameter) {
			return new BreezeSeparator();
		} else if (function instanceof TransformationParameter) {
			// Uses the workflow type's color with a fixed dialog title. NumberArrayPanel below
			// uses the page type's color instead.
			return new EditTransformationPanel((TransformationParameter) function, frame, workflow.getType().getColor(), callback, "Select Pretreatments", true);
		} else if (function instanceof AddParameter) {
			return new AddInputPanel(frame, (AddParameter) function, workflow, node, callback);
		} else if (function instanceof RuleImageParameter) {
			return new RuleImageInputPanel(frame, (RuleImageParameter) function, workflow, node, callback);
		} else if (function instanceof BooleanParameter) {
			return new BooleanInputPanel((BooleanParameter) function, callback);
		} else if (function instanceof WorkflowUnitParameter) {
			return new WorkflowUnitInputField((WorkflowUnitParameter) function, workflow, callback);
		} else if (function instanceof DepthIntervalParameter) {
			return new DepthIntervalInputPanel(frame, workflow, (DepthIntervalParameter) function, callback);
		} else if (function instanceof DataSlicingParameter) {
			return new DataSlicingInputPanel(frame, (DataSlicingParameter) function, callback);
		} else if (function instanceof NumberSliderParameter) {
			return new NumberSliderInputPanel(frame, (NumberSliderParameter) function, callback);
		} else if (function instanceof NumberRangeParameter) {
			return new NumberRangeInputPanel((NumberRangeParameter) function, callback);
		} else if (function instanceof NumberArrayParameter) {
			return new NumberArrayPanel(frame, workflow.getType().getPageType().getColor(), (NumberArrayParameter) function, workflow, node, callback);
		} else if (function instanceof LinkedIDParameter) {
			return new LinkInputPanel(frame, (LinkedIDParameter) function, workflow, node, callback);
		} else if (function instanceof MultiSelectOptionParameter) {
			return new MultiSelectInputPanel(frame, (MultiSelectOptionParameter<?>) function, callback);
		}

		// Reached for any type not matched above, including a null parameter, because instanceof
		// is false for null.
		return null;
	}

	/**
	 * Marker interface with no methods, implemented by editors that show their own caption:
	 * EndMemberInputPanel adds a label, and the boolean and unit editors pass the parameter's
	 * alias as their text.
	 */
	public interface CustomLabelInputInterface {};

	/**
	 * File field for the Python interpreter path. When an embedded interpreter is present it adds
	 * a dropdown offering the fixed text "Breeze python", and it shows that text in italics.
	 */
	private static class PythonInterpreterInputPanel extends FileInputPanel {
		public PythonInterpreterInputPanel(PythonInterpreterParameter function, BreezeFrame frame, ChangeCallback callback) {
			super(function, frame, callback);

			if (PythonHelper.hasBreezeEmbeddedPython()) {

				JLabel menuLabel = new JLabel(ImageHelper.getResourceIcon("expand_more"));
				menuLabel.setOpaque(true);
				menuLabel.setBackground(BreezeTheme.getInstance().getPanelBackground());
				menuLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				menuLabel.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						BreezeContextMenu contextMenu = new BreezeContextMenu(frame, Color.red);
						// This literal must match the one compared in the italic check below. If
						// the two differ, choosing the menu entry would no longer switch the font
						// to italic.
						contextMenu.addButtonCloseClick("Use embedded Breeze python", () -> getInputField().setTextAndTrigger("Breeze python"));
						frame.addPage(contextMenu);
						contextMenu.setPositionLater(e);
					}
				});

				BreezeTextField textField = getTextField();
				// Assumes the text field uses a BorderLayout and takes its existing LINE_END
				// component, the clear cross. Adding the cross to the new panel removes it from
				// its old parent, so the cross and the menu arrow then sit side by side in the
				// panel that replaces the old one.
				Component cross = ((BorderLayout)textField.getLayout()).getLayoutComponent(BorderLayout.LINE_END);
				JPanel corssButtons = new JPanel(new BorderLayout());
				corssButtons.setOpaque(false);
				corssButtons.add(menuLabel, BorderLayout.CENTER);
				// The cross slot can be empty. In that case only the menu arrow is installed.
				if (cross != null) {
					corssButtons.add(cross, BorderLayout.LINE_END);
				}

				textField.replaceCrossPanel(corssButtons);
			}

			// Show the embedded python choice in italics
			Runnable r = () -> {
				// The text "Breeze python" gives italic and any other text, including empty, gives
				// plain. deriveFont(int) keeps the family and size and changes only the style.
				boolean embeddedPython = StringHelper.equals("Breeze python", getTextField().getText());
				BreezeTextFieldEmptyText tf = getTextField().getTextField();
				tf.setFont(tf.getFont().deriveFont(embeddedPython ? Font.ITALIC : Font.PLAIN));
				getTextField().repaint();
			};
			// The first run is queued on the event thread, so it happens after construction
			// finishes. After that, every change to the input runs it again, so the font keeps up
			// with typing and with menu picks.
			SwingUtilities.invokeLater(r);
			getInputField().addChangeListener(evt -> r.run());
		}
	}

	/**
	 * File or folder picker with a hidden label. Each text change is committed at once with the
	 * flag set to true.
	 */
	private static class FileInputPanel extends FileInputField {
		private FolderParameter function;

		public FileInputPanel(FolderParameter function, BreezeFrame frame, ChangeCallback callback) {
			super(frame, "", function.getValueStr(), evt -> callback.changed(function, evt.getText(), true), true);
			// Same naming scheme as the other editors here: "function" plus
			// NiceDataFormat.initialLetter of the parameter name.
			getInputField().setName("function" + NiceDataFormat.initialLetter(function.getName()));
			getInputField().getLabel().setVisible(false);
			// Copies each of the parameter's validators onto the input field, so invalid paths are
			// flagged using the parameter's own rules.
			function.getValidators().forEach(getInputField()::addValidator);

			// customizeDialog reads this field, and it stays null until this assignment after
			// super returns.
			this.function = function;
		}

		@Override
		protected void customizeDialog(jopensaveDialog fileChooser) {
			// The parameter decides how the chooser is set up, for example its filters or its
			// mode.
			function.customizeDialog(fileChooser);
		}
	}

	/**
	 * End-member file editor. Row 0 holds the caption and, in the next cell, either a "Select"
	 * button or a "File not found" warning. The file input sits below, spanning two columns.
	 */
	private static class EndMemberInputPanel extends JPanel implements CustomLabelInputInterface {

		public EndMemberInputPanel(EndMemberFileParameter function, BreezeFrame frame, Workflow workflow, FunctionTreeNode node, ChangeCallback callback) {
			super(new GridBagLayout());
			setOpaque(false);

			FileInputPanel fileInput = new FileInputPanel(function, frame, callback);

			add(new BreezeLabel(StringHelper.formatLabel(function.getAliasOrName()), false, 14), GridBagHelper.create(0, new Insets(0, 0, 0, 0)));
			GridBagConstraints gridBagConstraints = GridBagHelper.create(1, new Insets(1, 0, 0, 0) );
			gridBagConstraints.weightx = 1;
			gridBagConstraints.gridwidth = 2;
			add(fileInput, gridBagConstraints);

			// The file is resolved and checked once, when the panel is built. If it is created or
			// deleted later, the panel does not update until it is rebuilt. A null file adds
			// nothing to the right-hand cell.
			File file = fileInput.getFile(workflow);
			if (file != null) {

				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 1;
				gbc.gridy = 0;
				gbc.anchor = GridBagConstraints.NORTHEAST;

				if (file.exists()) {
					gbc.insets = new Insets(0, 10, 2, 0);
					add(EntryMainHelper.createSmallTextButton("Select", () -> {

						// The settings are read fresh on each click. The same list instance goes
						// to SelectMembersPanel and later to setSettings, so whatever the dialog
						// changes in that list is what gets stored.
						List settings = function.read(workflow);

						SpectralLibraryGroupParameter spectralLibraryGroupParameter;
						// Only SpectralAngleMapper and USGS descriptors supply a spectral-library
						// grouping. For any other node function the grouping result is ignored,
						// and only the member settings are saved.
						if (node.getFunction() instanceof SpectralAngleMapperDescriptor) {
							spectralLibraryGroupParameter = ((SpectralAngleMapperDescriptor)node.getFunction()).getMembersSetting().getSpectralLibraryGroupParameter();
						} else if (node.getFunction() instanceof UsgsDescriptor) {
							spectralLibraryGroupParameter = ((UsgsDescriptor)node.getFunction()).getMineralGroup();
						} else {
							spectralLibraryGroupParameter = null;
						}

						BreezeOptionDialog.showDialog(frame, MessageType.POPUP_OPTION.createConfig()
								.setColor(workflow.getType().getPageType().getColor())
								.setTitle("Select End Members")
								.setCustomPanel(new SelectMembersPanel(frame, settings, spectralLibraryGroupParameter, file))
								.setActionListener(actionListener -> {

									// The dialog's custom panel result is cast to Grouping.
									Grouping grouping = (Grouping)actionListener.getBreezeCustomPanel().getResult();
									// The grouping is saved to file, stored on the group parameter
									// and reported only when a group parameter exists and the
									// grouping says it was updated.
									if (spectralLibraryGroupParameter != null && grouping.isUpdated()) {
										try {
											grouping.saveToFile();
										} catch (IOException e) {
											// A failed grouping save is rethrown unchecked. This
											// also skips setSettings and workflow.save below, so
											// the selected members are not stored either.
											throw new RuntimeException(e);
										}
										spectralLibraryGroupParameter.setValue(grouping);
										callback.changed(spectralLibraryGroupParameter, new GroupingOption(grouping), true);
									}

									// This runs whether or not a grouping was saved, so member
									// selections persist for every descriptor type. The workflow
									// is then saved.
									function.setSettings(settings);
									workflow.getConnectedAnalysis();
									workflow.save();
								})
						);
					}), gbc);
				} else {
					gbc.insets = new Insets(5, 10, 2, 0);
					BreezeLabel label = new BreezeLabel("File not found", false, 14);
					label.setIcon(ImageHelper.getResourceIcon("warning"));
					add(label, gbc);
				}
			}
		}
	}

	/**
	 * Multi-select dropdown that works on display names and maps the chosen names back to option
	 * objects before reporting them with the flag set to true.
	 */
	private static class MultiSelectInputPanel extends BreezeMultiSelectInputField {
		public MultiSelectInputPanel(BreezeFrame frame, MultiSelectOptionParameter<?> function, ChangeCallback callback) {
			super(frame, function.getLabelText(), displayNames(function.getAllOptions()), displayNames(function.getSelectedOptions()), 14, options -> callback.changed(function, toOptions(function, options), true));
			setName("function" + NiceDataFormat.initialLetter(function.getName()));
			getInput().setMenuLeftOfButton(true);
		}

		private static List<String> displayNames(List<? extends Option> options) {
			return options.stream().map(Option::getDisplayName).toList();
		}

		private static List<Option> toOptions(MultiSelectOptionParameter<?> function, List<String> options) {
			// Names are matched back in the order of getAllOptions, not the order they were
			// clicked. For options A, B, C named "a", "b", "c", picking ["c", "a"] yields [A, C].
			// Options that share a display name are all included.
			return (List<Option>) function.getAllOptions().stream().filter(option -> options.contains(option.getDisplayName())).collect(Collectors.toList());
		}

		/**
		 * Also sets the dropdown button's enabled state, so the menu cannot be opened while the
		 * field is disabled.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			getInput().getDropdownButton().setEnabled(enabled);
		}
	}

	/**
	 * Combo box for linking to another node. currentItem holds the last committed choice, so a
	 * cancelled confirmation can restore it.
	 */
	private static class LinkInputPanel extends BreezeComboBox {
		private Object currentItem;

		public LinkInputPanel(BreezeFrame frame, LinkedIDParameter function, Workflow workflow, FunctionTreeNode node, ChangeCallback callback) {
			// The option list is built once, from the workflow and node at construction time.
			for (Object obj : function.getOptions(workflow, node)) {
				addItem(obj);
			}
			currentItem = function.getValueObj();
			setSelectedItem(currentItem);
			setRenderer(new EditDescriptorPanel.DescriptorListCellRenderer());
			setCallback(selectedItem -> {
				// Choosing the item that is already committed does nothing, so no callback and no
				// dialog.
				if (selectedItem.equals(currentItem)) {
					return;
				}

				// Linking a segmentation that already has descriptors needs confirmation
				if (!selectedItem.toString().equals("None") && node instanceof SegmentationNode && ((SegmentationNode)node).getDefaultPort().getChildCount() > 0) {
					// The choice is committed only on confirm. Until then currentItem keeps the
					// old value.
					BreezeOptionDialog.showDialog(frame, MessageType.CONFIRM_OPTION.createConfig()
							.setColor(BreezeType.Project.getColor())
							.setTitle("Warning")
							.setText("Linking to another segmentation hides the current segmentation's descriptors from the results and the analysis tree (they will reappear if the link is removed). Only the descriptors of the linked segmentation will be displayed.\n\nDo you want to continue?")
							.setActionListener(new BreezeActionListener() {
								@Override
								public void actionPerformed(BreezeActionEvent e) {
									// Updates currentItem and reports the new item in one
									// expression, so later comparisons use the new link.
									callback.changed(function, currentItem = selectedItem, true);
								}

								@Override
								public boolean cancelPerformed(BreezeActionListener.BreezeActionEvent e) {
									// On cancel the combo box shows the previous choice again.
									// Because it matches currentItem, the callback above returns
									// at once instead of asking again.
									setSelectedItem(currentItem);
									return false;
								}
							})
					);
				} else {
					// Choosing "None", or any link for a node that is not a segmentation or has no
					// children on its default port, commits at once.
					currentItem = selectedItem;
					callback.changed(function, selectedItem, true);
				}
			});
		}
	}

	/**
	 * One text field per Expression, stacked in a single column. GridLayout(0, 1) allows any
	 * number of rows. All the fields get the same component name.
	 */
	private static class ExpressionInputPanel extends JPanel {
		public ExpressionInputPanel(ExpressionParameter function, ChangeCallback callback) {
			super(new GridLayout(0, 1));

			for (Expression expression : function.getExpressionLists()) {

				BreezeTextField expressionInput = new BreezeTextField();
				expressionInput.setName("function" + NiceDataFormat.initialLetter(function.getName()));
				expressionInput.setText(expression.getExpression());
				expressionInput.addChangeListener(evt -> {
					// The edited Expression is updated in place first. The callback then gets only
					// this field's text with the flag set to false, so the full set of expressions
					// lives in the Expression objects.
					expression.set(expressionInput.getText());
					callback.changed(function, expressionInput.getText(), false);
				});

				add(expressionInput);
			}
		}

		/**
		 * Passes the enabled state down to each expression field, since disabling the panel alone
		 * would not disable the fields inside it.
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
	 * Must be implemented by the function of any node that has a CategoryExpressionParameter.
	 * customInput calls getFactor with the node to build the category expression editor.
	 */
	public interface ExpressionClassificationFactorInterface {
		CategoryFactor getFactor(FunctionTreeNode node);

		CategoryExpressionParameter getExpression();
	}

	/**
	 * One-row text field with a button. The button opens a dialog supplied by the parameter, which
	 * also gets the workflow and entry stored here.
	 */
	private static class TextEditInputPanel extends BreezeTextEditButtonField {
		private final TextEditParameter function;
		private final Workflow workflow;
		private final Object entry;

		public TextEditInputPanel(TextEditParameter function, BreezeFrame frame, Workflow workflow, Object entry, ChangeCallback callback) {
			super(frame, "", function.getValueStr(), function.getButtonText(), evt -> callback.changed(function, evt.getText(), false), Format.OneRow);
			this.workflow = workflow;
			this.entry = entry;
			getInputField().setName("function" + NiceDataFormat.initialLetter(function.getName()));
			getInputField().getLabel().setVisible(false);

			// showDialog uses this field, which is set only after the super constructor has run.
			this.function = function;
		}

		@Override
		protected void showDialog(BreezeFrame frame, BreezeTextEditButtonField textEditButtonField) {
			function.showDialog(frame, workflow, entry, textEditButtonField);
		}
	}

	/**
	 * Checkbox editor. The plain constructor lets the workflow settings editors pass their own
	 * callback. The parameter constructor reports each toggle with the flag set to true.
	 */
	public static class BooleanInputPanel extends BreezeCheckBox implements CustomLabelInputInterface {
		public BooleanInputPanel(String text, boolean checked, CheckBoxCallback callback) {
			super(text, checked, callback);
		}

		public BooleanInputPanel(BooleanParameter function, ChangeCallback callback) {
			super(function.getAliasOrName(), function.getValueBool(), checked -> callback.changed(function, checked, true));
			setName("function" + NiceDataFormat.initialLetter(function.getName()));
		}
	}

	public static class WorkflowUnitInputField extends BreezeInputField.Number implements CustomLabelInputInterface {
		public WorkflowUnitInputField(WorkflowUnitParameter function, Workflow workflow, ChangeCallback callback) {
			// The unit text is the name of the workflow's default unit at construction time. Each
			// value change is reported with the flag set to true.
			super(function.getAliasOrName(), function.getValue(), workflow.getDefaultUnit().name(), evt -> callback.changed(function, evt.getValue(), true));
			setUsage(function.getUsage());
		}
	}

	private static class NumberSliderInputPanel extends BreezeSlider.BreezeSliderInputField {
		public NumberSliderInputPanel(BreezeFrame frame, NumberSliderParameter function, ChangeCallback callback) {
			// Slider bounds and the starting value come from the parameter, converted to float,
			// with its decimal factor and parity. Each move is reported with the flag set to
			// false.
			super(null, function.getMinMax().min().floatValue(), function.getMinMax().max().floatValue(), function.getValueFloat(), value -> callback.changed(function, value, false), function.getDecimalFactor());
			setParity(function.getParity());
		}
	}

	private static class NumberRangeInputPanel extends BreezeRangeSliderPanel {
		public NumberRangeInputPanel(NumberRangeParameter function, ChangeCallback callback) {
			// The range bounds and the selected min and max come from the parameter. Each change
			// is reported as the values' formatRange() string with the flag set to false, and the
			// values are returned unchanged to the slider.
			super(function.getRangeMinMax().min().floatValue(), function.getRangeMinMax().max().floatValue(), function.getSetValues().min().floatValue(), function.getSetValues().max().floatValue(), function.getDecimalFactor(), values -> {
				callback.changed(function, values.formatRange(), false);
				return values;
			});
		}
	}

	/**
	 * Chooses a settings editor by the parameter's name. Named settings get dedicated combo boxes.
	 * Any other setting gets a checkbox when its stored value looks boolean and a text field
	 * otherwise.
	 */
	private static class WorkflowSettingsPanel {
		public static JComponent create(WorkflowSettingsParameter function, BreezeFrame frame, Workflow workflow, ChangeCallback callback) {

			String name = function.getName();

			// The color scale comes from the workflow object, not from the properties. A change
			// saves, clears the data-set cache and updates the app-wide color scales, but it does
			// not call the callback or show the toast.
			if (name.equals("colorScale")) {
				return new XmlPropertyViewPanel.ColorScaleComboBoxPanel(workflow.getColorScale(), colorScale -> {
					workflow.setColorScale(new VisualisationNode.ColorScale(colorScale));
					workflow.save();
					DataSetCache.clearRecursive(workflow);
					Main_GUI.updateColorScales(colorScale.getName(), colorScale.isReversed());
				});
			}

			// Read once from the workflow's local properties. An absent property gives "", and the
			// generic fallback below then picks the editor from that default.
			String value = getValue(workflow, function);
			Color color = workflow.getType().getColor();

			if (name.equals("reduce")) {
				// Stores the chosen item's index as text. For example, index 2 is saved as "2".
				// The data-set cache is then cleared.
				return new ReduceComboBox(value, item -> setValueClearDataSetCache(workflow, function, String.valueOf(item.getIndex()), callback));
			} else if (name.equals("direction")) {
				// Direction values are lowercased before they are stored, like the other direction
				// settings below.
				return new XmlPropertyViewPanel.DirectionComboBox(value, str -> setValue(workflow, function, str.toLowerCase(), callback));
			} else if (name.equals("verticalDirection")) {
				return new VerticalDirectionComboBox(value, str -> setValue(workflow, function, str.toLowerCase(), callback));
			} else if (name.equals("horizontalDirection")) {
				return new HorizontalDirectionComboBox(value, str -> setValue(workflow, function, str.toLowerCase(), callback));
			} else if (name.equals("referenceConvertTo")) {
				// Besides the data-set cache, a change here also clears the workflow's
				// pixel-explore cache.
				return new ReferenceConvertToComboBox(frame, workflow, color, value, str -> {
					setValueClearDataSetCache(workflow, function, str.toLowerCase(), callback);
					workflow.clearPixelExploreCache();
				});
			} else if (name.equals("applyValueCorrection")) {
				// Stored as "true" or "false". Both caches are cleared, as for referenceConvertTo.
				return new BooleanInputPanel(function.getAliasOrName(), Boolean.parseBoolean(value), isPressed -> {
					setValueClearDataSetCache(workflow, function, Boolean.toString(isPressed).toLowerCase(), callback);
					workflow.clearPixelExploreCache();
				});
			} else if (name.equals("defaultUnit")) {
				// The stored value is parsed as an SiUnit, and the chosen unit is written back by
				// its enum name.
				return new UnitComboBox(frame, color, SiUnit.parse(value), item -> setValue(workflow, function, item.name(), callback));
			} else if (BooleanCheckBox.isBoolean(value)) {
				return new BooleanInputPanel(function.getAliasOrName(), Boolean.parseBoolean(value), isPressed -> setValue(workflow, function, Boolean.toString(isPressed).toLowerCase(), callback));
			} else {
				// Free text is written back exactly as typed, with no parsing.
				return new BreezeTextField(value, evt -> setValue(workflow, function, evt.getText(), callback));
			}
		}

		private static String getValue(Workflow workflow, WorkflowSettingsParameter function) {
			// Local lookup with "" as the default, so this never returns null for a missing
			// property.
			return workflow.getProperties().getPropertyLocal(function.getPath(), "");
		}

		/**
		 * The value is written and saved first, then the data-set cache is cleared recursively for
		 * this workflow.
		 */
		private static void setValueClearDataSetCache(Workflow workflow, WorkflowSettingsParameter function, String value, ChangeCallback callback) {
			setValue(workflow, function, value, callback);
			DataSetCache.clearRecursive(workflow);
		}

		/**
		 * Every setting edit writes the property, saves the workflow and shows the "Parameter
		 * saved" toast. The callback runs only when the parameter says changes must be applied,
		 * and then with the flag set to false.
		 */
		private static void setValue(Workflow workflow, WorkflowSettingsParameter function, String value, ChangeCallback callback) {
			workflow.getProperties().setPropertyLocal(function.getPath(), value);
			workflow.save();

			if (function.isApplyChangesNeeded()) {
				callback.changed(function, value, false);
			}

			ToastHandler.getInstance().showToast("Parameter saved");
		}
	}
}
