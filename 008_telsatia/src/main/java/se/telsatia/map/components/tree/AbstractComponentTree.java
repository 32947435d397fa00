/*
 * Tree with a shared node renderer that tracks the last selected AbstractComponentNode from
 * selection events and, when built as draggable, starts drags of that node. On a drag gesture the
 * subclass's createTransferable supplies the data. getDragCursor builds the cursor by drawing the
 * node's icon onto a base cursor image, caching one cursor per icon object. cleanUpChild drops the
 * selection reference.
 */
package se.telsatia.map.components.tree;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import se.telsatia.map.common.cleanup.CleanUpTree;
import se.telsatia.map.main.Main_GUI;

abstract public class AbstractComponentTree extends CleanUpTree implements DragSourceListener,
																			DragGestureListener,
																			TreeSelectionListener {
	
	/**
	 * Static, so all trees share it and each icon object has its cursor built only once and then
	 * reused.
	 */
	private static final Hashtable<ImageIcon, Cursor> customCursors = new Hashtable<ImageIcon, Cursor>();

	private static Cursor getDragCursor(AbstractComponentNode node) {
		ImageIcon icon = node.getIcon((byte) 0);
		if (icon != null) {

			Cursor cursor = customCursors.get(icon);
			if (cursor == null) {
				// The node icon is drawn in the bottom-right corner of a 32x32 image over the base
				// cursor, so a 16x16 icon lands at (16,16); the hotspot stays at the top-left
				// (0,0).
				BufferedImage bufImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
				// create a Graphics that can be used to draw into the
				// bufImage
				Graphics2D g2 = bufImage.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

				ImageIcon cursorIcon = new ImageIcon(Main_GUI.class.getResource("cursor/normal.gif"));
				cursorIcon.paintIcon(null, g2, 0, 0);
				// draw icon
				icon.paintIcon(null, g2, bufImage.getWidth() - icon.getIconWidth(),
						bufImage.getHeight() - icon.getIconHeight());
				cursor = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(bufImage, new Point(0, 0),
						"Custom Drag");
				customCursors.put(icon, cursor);
			}
			return cursor;
		}
		// With no icon the drag starts with a null cursor, which lets DragSource pick its default
		// drag cursors.
		return null;
	}

	private DragSource dragSource = null;

	protected AbstractComponentNode selectedNode;

	public AbstractComponentTree() {
		// No root and no drag support.
		this(null, false);
	}

	public AbstractComponentTree(DefaultMutableTreeNode root, boolean dragable) {

		super(root, "AbstractComponentTree");

		setShowsRootHandles(true);
		setRootVisible(false);

		CustomNodeRenderer renderer = new CustomNodeRenderer();
		setCellRenderer(renderer);
		setFont(new Font("Dialog", 0, 10));
		setRowHeight(16);
		renderer.setFont(getFont());

		addTreeSelectionListener(this);

		// dragSource is assigned only here, where this tree is also registered for drag gestures,
		// so dragGestureRecognized always has a drag source to use.
		if (dragable) {
			// Use the default DragSource
			dragSource = DragSource.getDefaultDragSource();

			// Create a DragGestureRecognizer and
			// register this component as the DragGesture Listener.
			DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(this, // source
																							// component
					DnDConstants.ACTION_COPY_OR_MOVE, // action
					this);

			// Clear bit 0x1000 from the allowed source actions
			dgr.setSourceActions(dgr.getSourceActions() & ~0x1000);
		}
	}

	// /////////////////////////////////
	// Interface to DragSourceListener
	// /////////////////////////////////

	@Override
	public void dragDropEnd(DragSourceDropEvent event) {
	}

	@Override
	public void dragEnter(DragSourceDragEvent event) {
	}

	@Override
	public void dragExit(DragSourceEvent event) {
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent event) {

		// selectedNode is the node tracked by valueChanged; nothing is dragged when the selection
		// is empty or the subclass returns no Transferable.
		selectedNode = getSelectedNode();

		if (selectedNode == null)
			return;

		Transferable trans = createTransferable(selectedNode);

		if (trans == null)
			return;

		dragSource.startDrag(event, getDragCursor(selectedNode), trans, this);

	}

	protected abstract Transferable createTransferable(AbstractComponentNode node);

	@Override
	public void dragOver(DragSourceDragEvent event) {
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent event) {
	}

	public AbstractComponentNode getSelectedNode() {
		return selectedNode;
	}

	@Override
	public void valueChanged(TreeSelectionEvent event) {
		TreePath selectedPath = event.getNewLeadSelectionPath();
		// Only the lead selection counts; every node in this tree must be an AbstractComponentNode
		// or the cast throws ClassCastException.
		if (selectedPath == null)
			selectedNode = null;
		else
			selectedNode = (AbstractComponentNode) (selectedPath.getLastPathComponent());
	}

	@Override
	protected void cleanUpChild() {
		selectedNode = null;
	}
}
