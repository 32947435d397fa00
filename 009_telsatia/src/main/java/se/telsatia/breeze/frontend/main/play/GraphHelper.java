/*
 * Provides helpers for the function-tree screens. addNewFunction shows a dialog of functions
 * grouped into four toggles, each filtered by getMethods for the page type. Confirming the dialog
 * builds a node for the chosen function and hands it to an OnAddCallback. Also provided are a
 * component-bounds helper for nested Swing containers and EditFunctionButton, a panel showing a
 * clickable card for a tree node's function.
 */
package se.telsatia.breeze.frontend.main.play;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationPort;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.NoneEvaluate;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.card.BreezeNodeTogglePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.card.NodeCard;

public class GraphHelper {
	
	public static void addNewFunction(
			EntryMainPanelInterface entry, OnAddCallback cb, String title, String functionTypeName) {
		List<AbstractBreezeFunctionInfo> allFcts = FunctionHelper.getFunctionsSorted();
		BreezeType pageType = entry.getPageType();

		//Setup toggles
		List<BreezeTogglePanel.ToggleItem> toggles = new ArrayList<>();
		// All four toggles filter the same sorted list, so each one keeps the order returned by
		// FunctionHelper.getFunctionsSorted.
		toggles.add(new BreezeTogglePanel.ToggleItem("All", "All", "Method", getMethods(allFcts, pageType, AbstractBreezeFunctionInfo.FunctionType.All))); //$NON-NLS-1$ //$NON-NLS-2$
		toggles.add(new BreezeTogglePanel.ToggleItem("Segmentation", "Add new segmentation", "Method", getMethods(allFcts, pageType, AbstractBreezeFunctionInfo.FunctionType.Segmentation))); //$NON-NLS-1$ //$NON-NLS-2$
		toggles.add(new BreezeTogglePanel.ToggleItem("Descriptor", "Add new descriptor", "Method", getMethods(allFcts, pageType, AbstractBreezeFunctionInfo.FunctionType.Descriptor))); //$NON-NLS-1$ //$NON-NLS-2$
		toggles.add(new BreezeTogglePanel.ToggleItem("Action", "Add new action", "Method", getMethods(allFcts, pageType, AbstractBreezeFunctionInfo.FunctionType.Action))); //$NON-NLS-1$ //$NON-NLS-2$
		
		//Show dialog
		var config = AbstractBreezeDialog.MessageType.CANCEL_OPTION.createConfig()
				.setColor(entry.getPageColor())
				.setTitle(title)
				.setCustomPanel(new BreezeNodeTogglePanel(toggles, pageType, functionTypeName))
				.setActionListener((e) -> {
					// The chosen function info is read back from the dialog's custom panel and
					// turned into a new tree node for the callback.
					BreezeNodeTogglePanel tp = (BreezeNodeTogglePanel) e.getBreezeCustomPanel();
					cb.added(FunctionHelper.createNew((AbstractBreezeFunctionInfo) tp.getType()));
				});
		BreezeOptionDialog.showDialog(entry.getFrame(), config);
	}
	
    /**
     * An info passes when the function type is All or matches its type, when it supports the page
     * type, and when it is visible in lists; the input order is kept.
     */
    public static List<AbstractBreezeFunctionInfo> getMethods(
			List<AbstractBreezeFunctionInfo> allInfos, BreezeType type, AbstractBreezeFunctionInfo.FunctionType functionType) {
    	
        List<AbstractBreezeFunctionInfo> temp = new ArrayList<>();
        for (AbstractBreezeFunctionInfo info: allInfos) {
            if((functionType.equals(AbstractBreezeFunctionInfo.FunctionType.All)
            		|| functionType.equals(info.getType()))
            		&& info.support(type)
            		&& info.isVisibleInList()) {
                temp.add(info);
            }
        }
        return temp;
    }

	/**
	 * Adds the x and y offsets of every container between child and ancestor, not counting the
	 * ancestor itself. A child at (5,5) in a panel at (10,20) that sits directly in the ancestor
	 * yields (15,25) with its own width and height. If the ancestor is not in the parent chain,
	 * the offsets up to and including the topmost container are summed.
	 */
	public static Rectangle getBoundsRelativeToAncestor(Component child, Component ancestor) {
	    if (child == null || ancestor == null) {
	        throw new IllegalArgumentException("Components cannot be null");
	    }

	    Rectangle bounds = new Rectangle(child.getX(), child.getY(), child.getWidth(), child.getHeight());
	    Container parent = child.getParent();
	    while (parent != null && parent != ancestor) {
	        bounds.x += parent.getX();
	        bounds.y += parent.getY();
	        if (parent.getParent() == null) {
	            // If we've reached the top-level container and it's not the desired ancestor
	            if (parent != ancestor) {
	                break;
	            }
	        }
	        parent = parent.getParent();
	    }
	    return bounds;
	}

	public interface OnAddCallback {

		/**
		 * Receives the node built from the function chosen in addNewFunction.
		 */
		void added(FunctionTreeNode node);
	}

	public static class EditFunctionButton extends JPanel {
		
		private final EntryMainHelper.ClickCallBack cb;

		public EditFunctionButton(String title, EntryMainHelper.ClickCallBack cb) {
			super(new BorderLayout());
			
			this.cb = cb;

			// A width of 0 with a height of 75 fixes only the height, leaving the width to the
			// layout.
			setPreferredSize(new Dimension(0, 75));

			setOpaque(false);
		}

		public void setNode(FunctionTreeNode node) {
			// Null nodes, segmentation ports and NoneEvaluate functions hide the panel and leave
			// its old content in place.
			if (node == null 
					|| node instanceof SegmentationPort
					|| node.getFunction() instanceof NoneEvaluate) {
				setVisible(false);
				return;
			}
			
			// Clearing first keeps repeated calls from stacking cards; revalidate and repaint then
			// lay out and show the new card.
			removeAll();
			
			// A click on the card is forwarded to the callback given to the constructor.
			NodeCard nodeCard = new NodeCard(node.getFunction().getInfo(), true, "", (e) -> {
				cb.doClick();
			});
			add(nodeCard, BorderLayout.CENTER);
	
			revalidate();
			repaint();
			
			setVisible(true);
		}
	}
}
