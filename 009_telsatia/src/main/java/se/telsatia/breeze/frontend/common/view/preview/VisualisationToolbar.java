/*
 * Builds a toolbar panel around a combo box supplied by the caller. It holds an optional label
 * with a camera icon, the combo box, a hidden placeholder panel that can take the combo box's
 * place, and a popup button that holds the blend and legend toggle buttons. Whenever the combo box
 * reports a SELECTED item, and once at the end of construction, triggerChange enables or disables
 * the two toggles to suit the kind of item, then passes that item to the ToolbarCallback. Toggle
 * clicks go straight to the callback, and the blend choice is also stored in BreezeProperties,
 * which seeds the blend button's state next time.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.Getter;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.RtCategoryVariable;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezePopupButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public class VisualisationToolbar extends JPanel {

	@Getter private final BreezeComboBox comboBox;
	/**
	 * Placeholder that starts hidden; showComboBox makes it visible in place of the combo box.
	 */
	@Getter private final JPanel emptyPanel = new JPanel(new BorderLayout());
	@Getter private final BreezeToggleButton blendButton;
	@Getter private final BreezeToggleButton legendButton;
	/**
	 * Container for every toggle created through addButton; the constructor places it in the
	 * toolbar with grid index 500.
	 */
	@Getter private final BreezePopupButton popupButton = new BreezePopupButton(new ArrayList<>());

	/**
	 * Padding in pixels, read each time a component is added, so changing it only affects
	 * components added later.
	 */
	public static int insets = 5;
	/**
	 * Receives the current combo box item and the blend and legend toggle states.
	 */
	public interface ToolbarCallback {
		void itemChanged(Object anObject);

		void blend(boolean selected);

		void legend(boolean selected);
	}

	public interface ToggleButtonCallback {
		void changed(boolean selected);
	}

	public VisualisationToolbar(String prefixLabel, BreezeComboBox comboBox, ToolbarCallback callback) {
		super(new GridBagLayout());
		this.comboBox = comboBox;
		if (prefixLabel != null) {
			BreezeLabel label = new BreezeLabel(prefixLabel);
			label.setResourceIcon("material/videocam");
			add(label, GridBagHelper.create(getComponentCount(), new Insets(0, insets, 0, insets), false));
		}
		// The same constraints object is reused for emptyPanel below, so both components get
		// identical grid settings.
		GridBagConstraints gridBagConstraints = GridBagHelper.create(getComponentCount(), new Insets(insets, insets, insets, insets), true);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(comboBox, gridBagConstraints);
		emptyPanel.setVisible(false);
		add(emptyPanel, gridBagConstraints);

		setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
		// The initial state comes from the stored blend property, and each click both notifies the
		// callback and stores the new state.
		blendButton = addButton("Blend background", "blend", "Blend background", BreezeProperties.getInstance().isBlend(), (boolean selected)->{
			callback.blend(selected);
			BreezeProperties.getInstance().setBlend(selected);
		}, 100);
		legendButton = addButton("Legend", "legend", "Legend", false, callback::legend, 101);
		addWithIndex(popupButton, 500);
		// The listener is registered only after both toggles exist, because triggerChange reads
		// blendButton and legendButton.
		comboBox.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				triggerChange(callback, comboBox.getSelectedItem());
			}
		});
		// Runs the change logic once for whatever item is already selected, because no item event
		// fires for it.
		triggerChange(callback, comboBox.getSelectedItem());
	}

	/**
	 * The toggle is added to the popup button, not directly to this panel.
	 */
	public BreezeToggleButton addButton(String title, String icon, String toolTip, boolean selected, ToggleButtonCallback callback) {
		return addButton(title, icon, toolTip, selected, callback, getComponentCount());
	}
	public BreezeToggleButton addButton(String title, String icon, String toolTip, boolean selected, ToggleButtonCallback callback, int index) {
		BreezeToggleButton button = createButton(title, icon, toolTip, selected, callback);
		addButton(button);
		return button;
	}
	public void addButton(JComponent button){
		popupButton.addButton(button);
	}
	public void addWithIndex(Component component, int index){
		add(component, GridBagHelper.create(index, new Insets(insets, 0, insets, insets), false));
	}

	/**
	 * Only user clicks reach the callback, because JToggleButton.setSelected does not fire an
	 * ActionEvent.
	 */
	public static BreezeToggleButton createButton(String title, String icon, String toolTip, boolean selected, ToggleButtonCallback callback){
		BreezeToggleButton button = new BreezeToggleButton(title, toolTip);
		button.setResourceIcon(icon);
		button.setPreferredSize(new Dimension(25, 25));
		button.setSelected(selected);
		button.addActionListener(e -> callback.changed(button.isSelected()));
		return button;
	}

	/**
	 * Toggle availability is updated before the callback runs, so the callback sees buttons that
	 * match the new item.
	 */
	private void triggerChange(ToolbarCallback callback, Object anObject) {
		blendButton.setEnabled(supportBlend(anObject));
		legendButton.setEnabled(supportLegend(anObject));
		callback.itemChanged(anObject);
	}

	/**
	 * Factors and RtCategoryVariable items always support blending, and null or any other unlisted
	 * type never does. A thumbnail item whose node has a ThumbnailDescriptor supports blending
	 * only when its thumb type at the node's index is ThumbClassification. A thumbnail with a null
	 * node or a different function type supports blending.
	 */
	private boolean supportBlend(Object anObject) {
		if (anObject instanceof Factor) {
			return true;
		} else if(anObject instanceof ThumbnailComboBox.ThumbnailWithDescriptor){
			ThumbnailComboBox.ThumbnailWithDescriptor thumbnail = (ThumbnailComboBox.ThumbnailWithDescriptor)anObject;
			DescriptorTreeNode node = thumbnail.getNode();
			if(node != null && node.getFunction() instanceof ThumbnailDescriptor){
				ThumbnailDescriptor descriptor = (ThumbnailDescriptor)node.getFunction();
				if(descriptor.getThumbType(node.getIndex()).equals(ThumbnailDescriptor.ThumbType.ThumbClassification)){
					return true;
				} else {
					return false;
				}
			}
			return true;
		} else if (anObject instanceof RtCategoryVariable){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the blend toggle only for an RgbModeSetup and copies its blending flag. The
	 * setSelected call fires no action, so neither the callback nor BreezeProperties is updated
	 * here.
	 */
	public void initBlending(RtPredictionMode mode) {
		final var setup = mode.getPredictionSetup();
		if (setup instanceof RtPredictionMode.RgbModeSetup) {
			final RtPredictionMode.RgbModeSetup rgbModeSetup = (RtPredictionMode.RgbModeSetup) setup;
			blendButton.setVisible(true);
			blendButton.setSelected(rgbModeSetup.isBlending());
		} else {
			blendButton.setVisible(false);
		}
	}

	/**
	 * For an RtBasicVariable the variable decides. For a thumbnail with a ThumbnailDescriptor, the
	 * thumb type at the node's index decides.
	 */
	private boolean supportLegend(Object anObject) {
		if (anObject instanceof RtBasicVariable) {
			RtBasicVariable variable = (RtBasicVariable)anObject;
			return variable.supportLegend();
		} else if (anObject instanceof ThumbnailComboBox.ThumbnailWithDescriptor){
			ThumbnailComboBox.ThumbnailWithDescriptor thumbnail = (ThumbnailComboBox.ThumbnailWithDescriptor)anObject;
			DescriptorTreeNode node = thumbnail.getNode();
			if(node != null && node.getFunction() instanceof ThumbnailDescriptor){
				ThumbnailDescriptor descriptor = (ThumbnailDescriptor)node.getFunction();
				ThumbnailDescriptor.ThumbType type = descriptor.getThumbType(node.getIndex());
				return type.hasLegend();
			}
		}
		// Any other item, including a thumbnail without a descriptor node, gets legend support
		// exactly when it supports blending.
		return supportBlend(anObject);
	}

	public boolean isLegend() {
		return legendButton.isSelected();
	}

	public boolean isBlend() {
		return blendButton.isSelected();
	}

	/**
	 * An unmatched object maps to index 0, so it selects the first item. With an empty combo box,
	 * index 0 is not below 0, so nothing happens. If the chosen index is a different item, the
	 * item listener then runs triggerChange.
	 */
	public void setItem(Object anObject) {
		int index = getIndexForObject(anObject);
		if (index < comboBox.getItemCount()) {
			comboBox.setSelectedIndex(index);
		}
	}

	// Matches either the item itself or the node wrapped by a thumbnail item; falls back to the first index
	private int getIndexForObject(Object anObject) {
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			Object compairObject = comboBox.getItemAt(i);
			// Matches by reference identity, not equals.
			if (compairObject == anObject) {
				return i;
			} else if (compairObject instanceof ThumbnailComboBox.ThumbnailWithDescriptor && ((ThumbnailComboBox.ThumbnailWithDescriptor) compairObject).getNode() == anObject) {
				return i;
			}
		}
		return 0;

	}
    /**
     * Swaps the combo box and the placeholder so exactly one of them is visible.
     */
    public void showComboBox(boolean show) {
        this.comboBox.setVisible(show);
        this.emptyPanel.setVisible(!show);
    }
}
