/*
 * Shows a measurement's image with core lines drawn over it, and lets the user mark sections along
 * each line with the mouse: areas, compartment runs, true-depth markers and notes. Positions are
 * image pixels along or across a line. MeasurementDepthInfo turns them into depth units by
 * multiplying by a factor. showEntry must run first: it hands the measurement to the render panel,
 * which loads the image and the CoreReg, and to the logging panel, which fills its fields. Each
 * edit then goes through saveAndRepaint, which recomputes the end depth, refreshes the logging
 * fields, saves the measurement and repaints.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.common.error.ErrorHandler;

public class DepthRegistrationPanel extends AbstractViewPanel {
	/**
	 * Assigned in the constructor before LoggingPanel is built, because LoggingPanel reads this
	 * field from the outer instance in its own constructor.
	 */
	private final DepthRegistrationRenderPanel depthPanel;
	private final BreezeToggleButton coreButton;
	private final BreezeToggleButton rubbleButton;
	private final BreezeToggleButton lossButton;
	private final BreezeToggleButton trueButton;
	private final BreezeToggleButton compButton;
	private final BreezeToggleButton noteButton;
	private final BreezeButton deleteButton;
	private final PositionPanel statusBar = new PositionPanel();
	private final LoggingPanel loggingPanel;
	private final BreezeButton zoomInButton;
	private final BreezeButton zoomOutButton;
	private final BreezeButton linesButton;
	private final BreezeButton rotateButton;
	/**
	 * Set by showEntry and null until then; LinesPanel and the apply action read it, so both need
	 * showEntry to have run first.
	 */
	private Measurement measurement;
	private final BreezeButton applyChangesButton;

	/**
	 * Each mode carries the fill colour used to paint its marks; the colour's alpha makes area
	 * fills translucent over the image.
	 */
	public enum DepthMode {
		Core(255, 204, 0, 100), True(0, 204, 255, 255), Rubble(0, 204, 255, 100), Loss(205, 0, 0, 100), Comp(205, 204, 255, 150),
		Note(247, 241, 138, 255);

		public Color color;

		DepthMode(int r, int g, int b, int a) {
			color = new Color(r, g, b, a);
		}

		/**
		 * Core, Rubble, Loss and Comp cover a span from start to end; True and Note mark a single
		 * position, so double-clicking in those modes opens a dialog instead of starting an area.
		 */
		public boolean isArea() {
			return this.equals(DepthMode.Core) || this.equals(DepthMode.Rubble) ||
				this.equals(DepthMode.Loss) || this.equals(Comp);
		}

		/**
		 * Compares names without regard to case and falls back to Core when nothing matches, so
		 * "loss" gives Loss and an unknown name gives Core; name must not be null.
		 */
		public static DepthMode parse(String name) {
			for (DepthMode mode : values()) {
				if (name.equalsIgnoreCase(mode.name())) return mode;
			}
			return DepthMode.Core;
		}
	}

	/**
	 * Which end of an area a position lies on, or None when it is on neither end; mouse handling
	 * uses it to choose between resizing and moving.
	 */
	public enum EdgePos {Start, End, None}

	/**
	 * Builds the toolbar buttons, the scrollable render panel with the status bar below it, and
	 * the logging side panel; the buttons are only placed on the main panel later, in
	 * addComponent.
	 */
	public DepthRegistrationPanel(final BreezeMainPanel mainPanel, Workflow workflow) {
		super(mainPanel);

		setLayout(new GridBagLayout());
		setBackground(BreezeTheme.getInstance().getPanelBackground());
		depthPanel = new DepthRegistrationRenderPanel(mainPanel, statusBar);
		// All mode buttons share this group, so only one is selected; Core starts selected, which
		// matches the render panel's default mode.
		ButtonGroup buttonGroup = new ButtonGroup();

		linesButton = EntryMainHelper.createButton("setLines", "Lines", "setcomp", () -> BreezeOptionDialog
				.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(),
						AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Lines", "",
						new LinesPanel(), null, evt -> {
							((LinesPanel) evt.getBreezeCustomPanel()).apply();
							getLoggingPanel().setMeasurement(measurement);
							depthPanel.reload();
						}));
		coreButton = new BreezeToggleButton("Core", "depthcore", buttonGroup, true, () -> {
			depthPanel.setMode(DepthMode.Core);
		});
		rubbleButton = new BreezeToggleButton("Rubble", "depthrubble", buttonGroup, false, () -> {
			depthPanel.setMode(DepthMode.Rubble);
		});
		lossButton = new BreezeToggleButton("Loss", "depthloss", buttonGroup, false, () -> {
			depthPanel.setMode(DepthMode.Loss);
		});
		trueButton = new BreezeToggleButton("True", "depthtrue", buttonGroup, false, () -> {
			depthPanel.setMode(DepthMode.True);
		});
		trueButton.setToolTipText("True depth marker");
		compButton = new BreezeToggleButton("Comp.", "depthcomp", buttonGroup, false, () -> {
			depthPanel.setMode(DepthMode.Comp);
		});
		compButton.setToolTipText("Compartments");
		noteButton = new BreezeToggleButton("Note", "depthnote", buttonGroup, false, () -> {
			depthPanel.setMode(DepthMode.Note);
		});
		zoomInButton = EntryMainHelper.createButton("Zoom in", "explore/zoom_in", depthPanel::zoomIn);
		zoomOutButton = EntryMainHelper.createButton("Zoom out", "explore/zoom_out", depthPanel::zoomOut);
		deleteButton = EntryMainHelper.createButton("Delete", "delete2", depthPanel::delete);
		rotateButton = EntryMainHelper.createButton("Rotate", "rotate", depthPanel::rotate);
		// Saves the current measurement first so its edits are included, then applies changes to
		// every measurement selected in the main panel and marks the main panel dirty.
		applyChangesButton = EntryMainHelper.createApplyButton(mainPanel, new ProgressAction() {

			@Override
			public void runAction() throws Exception {
				measurement.save();
				ApplyChanges.applyChanges(getProgressManager(), Measurement.getMeasurements(mainPanel.getSelectedEntries()));
				mainPanel.setDirty(true);
			}
		});

		GridBagConstraints cd = new GridBagConstraints();
		cd.weightx = 1.0;
		cd.weighty = 1.0;
		cd.fill = GridBagConstraints.BOTH;
		// The scroll pane takes all extra space in row 0; its scroll range follows the render
		// panel's preferred size, which setScale changes.
		add(new BreezeScrollPane(depthPanel), cd);

		GridBagConstraints cs = new GridBagConstraints();
		cs.gridy = 1;
		cs.fill = GridBagConstraints.BOTH;
		cs.insets = new Insets(2, 0, 0, 0);
		add(statusBar, cs);

		// Constructed after depthPanel is assigned, because the LoggingPanel constructor reads
		// depthPanel from this instance.
		setRightSettingsPanel(loggingPanel = new LoggingPanel(workflow, this));

		// The render panel must be focusable to get key events; mousePressed also requests focus
		// so the Delete key acts on the view that was just clicked.
		depthPanel.setFocusable(true);
		depthPanel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					// Goes through the delete button so the key and the button run the same
					// action.
					deleteButton.doClick();
				}
			}
		});
	}

	@Override
	public boolean showRightSettingsPanel() {
		return true;
	}

	@Override
	public void addComponent(final BreezeMainPanel mainPanel) {
		super.addComponent(mainPanel);
		mainPanel.addRightButton(linesButton);
		mainPanel.addRightButton(new BreezeSeparator(SwingConstants.VERTICAL));
		mainPanel.addRightButton(coreButton);
		mainPanel.addRightButton(rubbleButton);
		mainPanel.addRightButton(lossButton);
		mainPanel.addRightButton(trueButton);
		mainPanel.addRightButton(compButton);
		mainPanel.addRightButton(noteButton);
		mainPanel.addRightButton(new BreezeSeparator(SwingConstants.VERTICAL));
		mainPanel.addRightButton(rotateButton);
		mainPanel.addRightButton(zoomInButton);
		mainPanel.addRightButton(zoomOutButton);
		mainPanel.addRightButton(new BreezeSeparator(SwingConstants.VERTICAL));
		mainPanel.addRightButton(deleteButton);
		mainPanel.addRightButton(new BreezeSeparator(SwingConstants.VERTICAL));
		mainPanel.addRightButton(applyChangesButton);
	}

	/**
	 * Draws the (possibly rotated) image at the current scale with the lines and marks of the
	 * CoreReg over it, and turns mouse input into edits. In the rotated view a line runs across
	 * the screen, so x is the position along the line and y picks the line. Otherwise the roles
	 * swap and x is mirrored.
	 */
	private class DepthRegistrationRenderPanel extends JPanel {
		/**
		 * The image as drawn, turned by 90 or -90 degrees when rotate is on; image keeps the
		 * unturned original so rotate() can redo the turn.
		 */
		private BufferedImage bufferedImage;
		private BufferedImage image;
		private CoreReg coreReg = new CoreReg();

		/**
		 * curLine and curArea hold the selection made by the last plain press; delete and paint's
		 * highlight act on curArea.
		 */
		private CoreReg.CoreLine curLine;
		private CoreReg.CoreType curArea;
		/**
		 * A new area being rubber-banded: mouseMoved moves its end, and the next press adds it to
		 * curLine.
		 */
		private CoreReg.CoreArea newArea;
		/**
		 * A span being cut out of curArea: it follows the mouse like newArea, and the next press
		 * splits curArea around it.
		 */
		private CoreReg.CoreArea emptyArea;
		/**
		 * Drag state: an edge of curArea, a whole area with the last mouse position, or a whole
		 * line. mouseReleased clears each one and re-sorts.
		 */
		private EdgePos dragEdge;
		private CoreReg.CoreType dragArea;
		private int dragPosition;
		private CoreReg.CoreLine dragLine;
		@Setter
		private DepthMode mode = DepthMode.Core;
		private boolean rotate = true;
		/**
		 * Screen pixels per image pixel; mouse coordinates are divided by it and paint multiplies
		 * by it.
		 */
		private float scale = 2;
		private Measurement measurement;
		private MeasurementDepthInfo measurementDepthInfo;
		/**
		 * Running depth, in display units, written on labels during paint. Each drawn area adds
		 * its length, so labels continue down a line and on to the next line.
		 */
		private double actualDepth;
		private final Color stringBackgroundColor = new Color(255, 255, 255, 150);
		/**
		 * Gap between a marker's line and its symbol, set in paint to a fifth of the label size.
		 */
		private int offset;

		public DepthRegistrationRenderPanel(final BreezeMainPanel mainPanel, final PositionPanel statusBar) {
			setBackground(BreezeTheme.getInstance().getPanelBackground());
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					requestFocus();
					if (newArea != null) {
						// The new area is added or merged into the line it was started on and then
						// saved; a compartment area also opens its settings dialog at once.
						if (curLine != null) curLine.addOrMerge(newArea);
						saveAndRepaint();
						if (newArea instanceof CoreReg.CompArea) {
							final CoreReg.CompArea compArea = (CoreReg.CompArea) newArea;
							BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(),
								AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Compartments", "",
								new CompartmentPanel(measurement, measurementDepthInfo, null),
								null, evt -> {
									((CompartmentPanel) evt.getBreezeCustomPanel()).apply(compArea);
									saveAndRepaint();
								});
						}
						newArea = null;
					} else if (emptyArea != null) {
						// A split runs only if the cut has a length and the selection is an area;
						// a zero-length cut from a double-click with no movement is dropped, but
						// the save and repaint still run.
						if ((curLine != null) && (emptyArea.length() > 0) &&
							(curArea instanceof CoreReg.CoreArea)) {
							curLine.split((CoreReg.CoreArea) curArea, emptyArea);
							curLine.sortAndMerge();
						}
						emptyArea = null;
						saveAndRepaint();
					} else {
						// Picks the line from the cross position and the area from the position
						// along it; either one may be null when the press misses.
						curLine = coreReg.getLine(getPositionW(e));
						int position = getPosition(e);
						curArea = curLine != null ? curLine.getArea(position) : null;
						// A double-click on a line opens an editor for what is under it. If
						// nothing is there, the current mode decides what to create.
						if ((e.getClickCount() >= 2) && (curLine != null)) {
							if (((curArea instanceof CoreReg.TrueDepth)) || ((curArea == null) && mode.equals(DepthMode.True))) {
								// curArea is null when a marker is being created, so td is null
								// too; the dialog then starts empty and the OK handler adds a new
								// marker instead of changing one.
								final CoreReg.TrueDepth td = (CoreReg.TrueDepth) curArea;
								BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(),
									AbstractBreezeDialog.MessageType.INPUT_OPTION, "Depth marker",
									"Enter true depth (" + measurementDepthInfo.unit + ")",
									td != null ? format(td.depth * measurementDepthInfo.factor) : "",
									evt -> {
										// The entered depth is in display units and is stored
										// divided by the factor. For example, with factor 0.01, an
										// entry of 12.5 stores 1250.
										double depth = RtDataFormat.toNumberFloat(evt.result().toString())/measurementDepthInfo.factor;
										if (td != null) {
											td.depth = depth;
										} else {
											curLine.addTrue(position, depth);
										}
										saveAndRepaint();
									});
							} else if (((curArea instanceof CoreReg.DepthNote)) || ((curArea == null) && mode.equals(DepthMode.Note))) {
								// As with true-depth markers, a null note means the dialog creates
								// one at the pressed position with addNote.
								final CoreReg.DepthNote note = (CoreReg.DepthNote) curArea;
								BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(),
									AbstractBreezeDialog.MessageType.INPUT_AREA_OPTION, "Depth note",
									"Enter note", note != null ? note.value : "",
									evt -> {
										String value = evt.result().toString();
										if (note != null) {
											note.value = value;
										} else {
											curLine.addNote(position, value);
										}
										saveAndRepaint();
									});
							} else if (curArea instanceof CoreReg.CompArea) {
								final CoreReg.CompArea compArea = (CoreReg.CompArea) curArea;
								BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(),
									AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Compartments", "",
									new CompartmentPanel(measurement, measurementDepthInfo, compArea),
									null, evt -> {
										((CompartmentPanel) evt.getBreezeCustomPanel()).apply(compArea);
										saveAndRepaint();
									});
							} else if (mode.isArea()) {
								// On empty space a double-click starts a new area; inside an
								// existing area it starts a span to cut out. Both begin with zero
								// length at the pressed position.
								if (curArea == null) {
									newArea = createArea(position);
								} else {
									emptyArea = createArea(position);
								}
							}
						} else if (curArea != null) {
							// A single press on an area's end arms an edge resize. A press
							// anywhere else inside it arms a move from this position.
							EdgePos edge = curArea.getEdge(position);
							if (!edge.equals(EdgePos.None))
								dragEdge = edge;
							else {
								dragArea = curArea;
								dragPosition = position;
							}
						} else if ((curLine != null) && curLine.isEdge(position, getMaxPosition())) {
							dragLine = curLine;
						}
						repaint();
					}
				}

				// Comp mode makes a compartment area; every other area mode makes a plain area
				// tagged with the mode, which sets its colour.
				private CoreReg.CoreArea createArea(int position) {
					if (mode.equals(DepthMode.Comp)) {
						return new CoreReg.CompArea(curLine, position, position);
					}
					return new CoreReg.CoreArea(mode, curLine, position, position);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// Each drag kind ends here. Areas are re-sorted and merged on their line, and
					// lines are re-sorted after a line moves, before saving.
					if (dragEdge != null) {
						dragEdge = null;
						curLine.sortAndMerge();
						saveAndRepaint();
					}
					if (dragArea != null) {
						dragArea = null;
						curLine.sortAndMerge();
						saveAndRepaint();
					}
					if (dragLine != null) {
						dragLine = null;
						coreReg.sort();
						saveAndRepaint();
					}
				}
			});
			addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseMoved(MouseEvent e) {
					int position = getPosition(e);
					int positionW = getPositionW(e);
					// The status bar shows both positions turned into depth units by the current
					// factor.
					statusBar.setPositon(position, positionW, measurementDepthInfo.factor);

					if (newArea != null) {
						newArea.update(position);
						repaint();
					} else if (emptyArea != null) {
						emptyArea.update(position);
						repaint();
					} else {
						CoreReg.CoreLine line = coreReg.getLine(positionW);
						CoreReg.CoreType area = (line != null) ? line.getArea(position) : null;
						setCursor(getCursor(position, line, area));
					}
				}

				// Resize cursors point along the line for area ends and across it for line edges.
				// Which of W and N that is depends on whether the view is rotated.
				private Cursor getCursor(int position, CoreReg.CoreLine line, CoreReg.CoreType area) {
					if (area != null) {
						EdgePos edge = area.getEdge(position);
						if (!edge.equals(EdgePos.None)) {
							return isRotate() ? Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR) :
								Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
						}
						return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
					} else if ((line != null) && line.isEdge(position, getMaxPosition())) {
						return isRotate() ? Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR) :
							Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
					} else {
						return Cursor.getDefaultCursor();
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					int position = getPosition(e);
					if (dragEdge != null) {
						// Resizing uses curArea, which the press that set dragEdge selected.
						curArea.moveEdge(dragEdge, position);
						repaint();
					}
					if (dragArea != null) {
						// Moves the area by the change since the last event, then stores the new
						// position. For example, a press at 100 and drags to 110 then 115 move it
						// by 10 and then by 5.
						dragArea.move(position - dragPosition);
						repaint();
						dragPosition = position;
					}
					if (dragLine != null) {
						// The line's position follows the cross coordinate, so it uses
						// getPositionW, not getPosition.
						dragLine.setPosition(getPositionW(e));
						repaint();
					}
				}
			});
		}

		/**
		 * Builds the depth info before loading the image. The thumbnail comes from the shared
		 * manager; the CoreReg from the measurement replaces the current one.
		 */
		public void setMeasurement(Measurement measurement) {
			this.measurement = measurement;
			updateFactor(measurement);
			setBufferedImage(ThumbnailManager.getInstance(0).getImage(measurement.getThumbnailFile()),
				measurement.getCoreReg());
		}

		/**
		 * Reads the image, the CoreReg and the factor again from the stored measurement, so
		 * outside changes (for example from the lines dialog) show up.
		 */
		public void reload() {
			setMeasurement(measurement);
		}

		public void updateFactor(Measurement measurement) {
			measurementDepthInfo = new MeasurementDepthInfo(measurement);
		}

		public double getFactor() {
			return measurementDepthInfo.factor;
		}

		/**
		 * Updates the stored end depth and the logging fields before saving, so the saved
		 * measurement holds the new end depth.
		 */
		private void saveAndRepaint() {
			loggingPanel.setEndDepth(measurement);
			measurement.save();
			repaint();
		}

		/**
		 * Whether the drawn image is in the rotated layout, where x runs along a line. With rotate
		 * on this follows the CoreReg direction; with rotate off it is the opposite.
		 */
		private boolean isRotate() {
			if (rotate) {
				return coreReg.isVertical();
			} else {
				return !coreReg.isVertical();
			}
		}

		public void rotate() {
			rotate = !rotate;
			// Turns the kept original image again for the new setting; the CoreReg stays the same.
			setBufferedImage(image, coreReg);
		}

		public void setBufferedImage(BufferedImage image, CoreReg coreReg) {
			this.image = image;
			if (rotate) {
				// Vertical registrations turn by -90 degrees and others by 90 degrees; the mouse
				// mapping assumes this turn.
				bufferedImage = ImageHelper.rotate(image, coreReg.isVertical() ? -90 : 90);
			} else {
				bufferedImage = image;
			}
			this.coreReg = coreReg;
			// Called again so the preferred size matches the new image dimensions.
			setScale(scale);
		}

		public void zoomIn() {
			// Zooming in and then out does not return to the start scale: 2 × 1.1 × 0.9 gives
			// 1.98.
			setScale(scale * 1.1f);
		}

		public void zoomOut() {
			setScale(scale * 0.9f);
		}

		public void setScale(float scale) {
			// The preferred size is the image size times the scale; revalidate makes the scroll
			// pane take the new size.
			this.scale = scale;
			setPreferredSize(new Dimension((int) (bufferedImage.getWidth() * scale), (int) (bufferedImage.getHeight() * scale)));
			revalidate();
			repaint();
		}

		/**
		 * Cross position that selects a line, in image pixels. Rotated, it is y / scale. Otherwise
		 * it is mirrored from the right: with width 400 and scale 2, x = 100 gives 400 − 50 = 350.
		 */
		private int getPositionW(MouseEvent e) {
			if (isRotate()) {
				return (int) (e.getPoint().y / scale);
			} else {
				return bufferedImage.getWidth() - (int) (e.getPoint().x / scale);
			}
		}

		/**
		 * Position along a line in image pixels, never below 0. For example, with scale 2 in the
		 * rotated view, point (300, 80) gives 150.
		 */
		private int getPosition(MouseEvent e) {
			if (isRotate()) {
				return (int) Math.max(0, (e.getPoint().x / scale));
			} else {
				return (int) Math.max(0, (e.getPoint().y / scale));
			}
		}

		/**
		 * Length of a line in the drawn image; isEdge uses it to tell whether a position is at a
		 * line's edge.
		 */
		public int getMaxPosition() {
			if (isRotate()) {
				return bufferedImage.getWidth();
			} else {
				return bufferedImage.getHeight();
			}
		}

		/**
		 * The same length measured on the unturned original, chosen by the registration direction;
		 * LinesPanel lays out new lines with it.
		 */
		public int getMaxPositionOrigWidth() {
			if (coreReg.isVertical()) {
				return image.getWidth();
			} else {
				return image.getHeight();
			}
		}

		public void delete() {
			// Removes the selected mark from its own line's list, saves, and clears the selection
			// so another delete does nothing.
			if (curArea != null) {
				curArea.line.areas.remove(curArea);
				saveAndRepaint();
				curArea = null;
			}
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);

			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			// Everything after this is in image pixels, so marks line up with the image at any
			// zoom.
			g2.scale(scale, scale);
			g2.drawImage(bufferedImage, 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null);

			int lineWidth = coreReg.lineWidth;
			// Stroke and text sizes scale with the line width. For example, width 50 gives strokes
			// of 1 and 2, text size 10 and marker offset 2.
			BasicStroke normalStroke = new BasicStroke(lineWidth / 50f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0F);
			BasicStroke doubleStroke = new BasicStroke(lineWidth / 25f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0F);

			// Labels start at the logging start depth turned into display units, then build up as
			// areas are drawn in list order.
			actualDepth = measurementDepthInfo.startDepth * measurementDepthInfo.factor;
			int ts = lineWidth / 5;
			int fs = lineWidth / 5;
			offset = ts / 5;
			g2.setFont(new Font("Tahoma", Font.PLAIN, fs));
			FontMetrics fm = g2.getFontMetrics();
			int fontHeight = fm.getHeight();
			for (CoreReg.CoreLine line : coreReg.lines) {
				g2.setStroke(normalStroke);
				// Left or top edge of the line's band. In the unrotated view it is mirrored from
				// the right, as in getPositionW, so a band is centred on the line's position.
				int lineStart = (isRotate() ? line.position : bufferedImage.getWidth() - line.position) - lineWidth / 2;
				for (CoreReg.CoreType area : line.areas) {
					if (area instanceof CoreReg.CoreArea) {
						CoreReg.CoreArea ca = (CoreReg.CoreArea) area;
						if (area instanceof CoreReg.CompArea) {
							drawComp(g2, lineStart, (CoreReg.CompArea) area, ca == curArea);
						} else if (area == curArea && emptyArea != null) {
							drawArea(g2, lineStart, ca.start, emptyArea.start, ca.getColor(), false);
							drawArea(g2, lineStart, emptyArea.end, ca.end, ca.getColor(), false);
						} else {
							drawArea(g2, lineStart, ca, ca == curArea);
						}
					} else if (area instanceof CoreReg.TrueDepth) {
						g2.setColor(Color.black);
						CoreReg.TrueDepth t = (CoreReg.TrueDepth) area;
						int p = t.position;
						GeneralPath path = new GeneralPath();
						if (isRotate()) {
							g2.drawLine(p, lineStart, p, lineStart + lineWidth - offset);
							path.moveTo(p, lineStart - offset);
							path.lineTo(p + ts / 1.5, lineStart - ts - offset);
							path.lineTo(p - ts / 1.5, lineStart - ts - offset);
							path.closePath();
						} else {
							g2.drawLine(lineStart - offset, p, lineStart + lineWidth, p);
							path.moveTo(lineStart - offset, p);
							path.lineTo(lineStart - offset - ts, p + ts / 1.5);
							path.lineTo(lineStart - offset - ts, p - ts / 1.5);
							path.closePath();
						}
						// The selected marker is drawn in a brighter shade of its mode colour.
						g2.setColor(t == curArea ? DepthMode.True.color.brighter() : DepthMode.True.color);
						g2.fill(path);
						g2.setColor(Color.black);
						g2.draw(path);
						g2.setColor(Color.black);
						// A true-depth marker resets the running depth to its own value, so areas
						// after it are labelled from the marker's depth.
						String trueText = format(actualDepth = t.depth * measurementDepthInfo.factor);
						// Label boxes are 10% wider than the text. Text starts 5% in, and its
						// baseline sits 20% of the font height above the box bottom.
						int trueWidth = (int) (fm.stringWidth(trueText) * 1.1);
						int sx;
						int sy;
						if (isRotate()) {
							sx = p + 1;
							sy = lineStart + fontHeight;
						} else {
							sx = lineStart + offset;
							sy = p + fontHeight + 1;
						}
						g2.setColor(stringBackgroundColor);
						g2.fillRect(sx, sy - fontHeight, trueWidth, fontHeight);
						g2.setColor(Color.black);
						g2.drawString(trueText, sx + (int) (trueWidth * 0.05), sy - (int) (fontHeight * 0.2));
					} else if (area instanceof CoreReg.DepthNote) {
						g2.setColor(Color.black);
						CoreReg.DepthNote note = (CoreReg.DepthNote) area;
						int p = note.position;
						GeneralPath path = new GeneralPath();
						if (isRotate()) {
							g2.drawLine(p, lineStart - 1, p, lineStart + lineWidth - offset);
							path.moveTo(p - ts / 1.5, lineStart - offset);
							path.lineTo(p + ts / 1.5, lineStart - offset);
							path.lineTo(p + ts / 1.5, lineStart - ts - offset);
							path.lineTo(p - ts / 1.5, lineStart - ts - offset);
							path.closePath();
						} else {
							g2.drawLine(lineStart - offset, p, lineStart + lineWidth, p);
							path.moveTo(lineStart - offset, p - ts / 1.5);
							path.lineTo(lineStart - offset - ts, p - ts / 1.5);
							path.lineTo(lineStart - offset - ts, p + ts / 1.5);
							path.lineTo(lineStart - offset, p + ts / 1.5);
							path.closePath();
						}
						g2.setColor(note == curArea ? DepthMode.Note.color.brighter() : DepthMode.Note.color);
						g2.fill(path);
						g2.setColor(Color.black);
						g2.draw(path);
						g2.setColor(Color.black);
						// Notes show at most 10 characters, shortened with an ellipsis.
						String trueText = StringUtils.abbreviate(note.value, 10);
						int trueWidth = (int) (fm.stringWidth(trueText) * 1.1);
						int sx;
						int sy;
						if (isRotate()) {
							sx = p + 1;
							sy = lineStart + fontHeight;
						} else {
							sx = lineStart + offset;
							sy = p + fontHeight + 1;
						}
						g2.setColor(stringBackgroundColor);
						g2.fillRect(sx, sy - fontHeight, trueWidth, fontHeight);
						g2.setColor(Color.black);
						g2.drawString(trueText, sx + (int) (trueWidth * 0.05), sy - (int) (fontHeight * 0.2));
					}
				}
				// A pending new area is drawn on top of the line it was started on.
				if (line == curLine && newArea != null) {
					drawArea(g2, lineStart, newArea, false);
				}

				// A white frame marks each line's full band, drawn after its marks so it stays on
				// top.
				g2.setColor(Color.white);
				g2.setStroke(doubleStroke);
				if (isRotate()) {
					g2.drawRect(1, lineStart, bufferedImage.getWidth() - 2, lineWidth);
				} else {
					g2.drawRect(lineStart, 1, lineWidth, bufferedImage.getHeight() - 2);
				}
			}
		}

		private void drawArea(Graphics2D g2, int lineStart, CoreReg.CoreArea area, boolean selected) {
			drawArea(g2, lineStart, area.start, area.end, area.getColor(), selected);
		}

		/**
		 * Fills the span and writes its start and end depths. The end adds (end − start) × factor
		 * to the running depth; for example, 200 pixels at factor 0.01 turn a 10.000 label into
		 * 12.000.
		 */
		private void drawArea(Graphics2D g2, int lineStart, int start, int end, Color color, boolean selected) {
			g2.setColor(selected ? color.brighter() : color);
			if (isRotate()) {
				g2.fillRect(start, lineStart, end - start, coreReg.lineWidth);
			} else {
				g2.fillRect(lineStart, start, coreReg.lineWidth, end - start);
			}
			FontMetrics fm = g2.getFontMetrics();
			int fontHeight = fm.getHeight();
			String startText = format(actualDepth);
			int startWidth = (int) (fm.stringWidth(startText) * 1.1);
			actualDepth += (end - start) * measurementDepthInfo.factor;
			String endText = format(actualDepth);
			int endWidth = (int) (fm.stringWidth(endText) * 1.1);
			int sx, sy, ex, ey;
			if (isRotate()) {
				sx = start;
				sy = lineStart + coreReg.lineWidth;
				ex = end - endWidth;
				ey = lineStart + fontHeight;
			} else {
				sx = lineStart + offset;
				sy = start + fontHeight;
				ex = lineStart + coreReg.lineWidth - endWidth;
				ey = end;
			}
			g2.setColor(stringBackgroundColor);
			g2.fillRect(sx, sy - fontHeight, startWidth, fontHeight);
			g2.fillRect(ex, ey - fontHeight, endWidth, fontHeight);
			g2.setColor(Color.black);
			g2.drawString(startText, sx + (int) (startWidth * 0.05), sy - (int) (fontHeight * 0.2));
			g2.drawString(endText, ex + (int) (endWidth * 0.05), ey - (int) (fontHeight * 0.2));
		}

		/**
		 * Starts labels at the area's own depth, not the running one, and splits the span into
		 * equal compartments with gaps between them.
		 */
		private void drawComp(Graphics2D g2, int lineStart, CoreReg.CompArea area, boolean selected) {
			actualDepth = area.depth * measurementDepthInfo.factor;
			Color color = area.getColor();
			int start = area.start;
			int end = area.end;

			g2.setColor(selected ? color.brighter() : color);
			if (isRotate()) {
				g2.fillRect(start, lineStart, end - start, coreReg.lineWidth);
			} else {
				g2.fillRect(lineStart, start, coreReg.lineWidth, end - start);
			}
			FontMetrics fm = g2.getFontMetrics();
			int fontHeight = fm.getHeight();
			double gap = area.gap;
			// Compartment length fills the span after removing the gaps. For example, span 0–100,
			// 3 compartments and gap 5 give (100 − 10) / 3 = 30, so 0–30, 35–65 and 70–100.
			double compLength = (end - start - gap * (area.number - 1d)) / area.number;
			for (int i = 0; i < area.number; i++) {
				int compStart = (int) (area.start + (compLength + gap) * i);
				int compEnd = (int) (compStart + compLength);

				g2.setColor(DepthMode.Rubble.color);
				if (isRotate()) {
					g2.fillRect(compStart, lineStart, compEnd - compStart, coreReg.lineWidth);
				} else {
					g2.fillRect(lineStart, compStart, coreReg.lineWidth, compEnd - compStart);
				}


				String startText = format(actualDepth);
				int startWidth = (int) (fm.stringWidth(startText) * 1.1);
				// Each compartment adds the set step length to the label depth, not its drawn
				// length, so the depths follow the entered interval.
				actualDepth += area.stepLength * measurementDepthInfo.factor;
				String endText = format(actualDepth);
				int endWidth = (int) (fm.stringWidth(endText) * 1.1);
				int sx, sy, ex, ey;
				if (isRotate()) {
					sx = compStart;
					sy = lineStart + coreReg.lineWidth;
					ex = compEnd - endWidth;
					ey = lineStart + fontHeight;
				} else {
					sx = lineStart + offset;
					sy = compStart + fontHeight;
					ex = lineStart + coreReg.lineWidth - endWidth;
					ey = compEnd;
				}
				g2.setColor(stringBackgroundColor);
				g2.fillRect(sx, sy - fontHeight, startWidth, fontHeight);
				g2.fillRect(ex, ey - fontHeight, endWidth, fontHeight);
				g2.setColor(Color.black);
				g2.drawString(startText, sx + (int) (startWidth * 0.05), sy - (int) (fontHeight * 0.2));
				g2.drawString(endText, ex + (int) (endWidth * 0.05), ey - (int) (fontHeight * 0.2));
			}
		}
	}

	/**
	 * Side panel with one number field per logging value of the workflow, plus a button that
	 * recomputes start and end depths for the whole group.
	 */
	private static class LoggingPanel extends DefaultSettingsPanel {
		private final DepthRegistrationRenderPanel depthPanel;
		private final List<BreezeInputField.Number> loggingFields = new ArrayList<>();
		private Measurement measurement;
		private final BreezeLabel warningLabel;

		public LoggingPanel(Workflow workflow, DepthRegistrationPanel depthRegistrationPanel) {
			depthPanel = depthRegistrationPanel.depthPanel;
			SectionPanel loggingSection = addSection("Logging");
			SpatialDescriptor.SiUnit defaultUnit = workflow.getDefaultUnit();
			for (Workflow.Logging value : workflow.getLoggins()) {
				// An edit is stored in internal units (value / factor) under "logging/<name>". The
				// factor is then rebuilt, because a changed start depth or resolution affects what
				// is drawn.
				BreezeInputField.Number loggingField = new BreezeInputField.Number(value.formatName(), 0d,
					defaultUnit.getUnit(), evt -> {
					measurement.getProperties().setPropertyLocal("logging/" + value.name(),
						RtDataFormat.toStringAll(evt.getValue() / depthPanel.getFactor()));
					measurement.save();
					depthPanel.updateFactor(measurement);
					depthPanel.repaint();
				});
				// The field name is the logging key; setMeasurement uses it to read the stored
				// value back.
				loggingField.setName(value.name());
				loggingSection.addComponentHorizontal(loggingField);
				loggingFields.add(loggingField);
			}
			loggingSection.addComponentHorizontal(new BreezeSeparator());

			loggingSection.addComponentHorizontal(EntryMainHelper.createButton("Update start and end depths",
				"material/sync", () -> BreezeOptionDialog
				.showDialog(depthRegistrationPanel.getFrame(), depthRegistrationPanel.getPageColor(),
					AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Update start/end depths",
					"Do you want to update the start and end depth for all measurements in the group?",
					null, event -> {
						// Runs over all children of the measurement's parent, then shows this
						// measurement again so the view and fields reload.
						CoreReg.updateStartEndDepth(measurement.getParent().getChildList());
						depthRegistrationPanel.showEntry(measurement, null);
					})));
			warningLabel = new BreezeLabel("Warning, update depths", ImageHelper.getResourceIcon("warningSmall"), 12);
			loggingSection.addComponentHorizontal(warningLabel);
			warningLabel.setVisible(false);
		}

		public void setEndDepth(Measurement measurement) {
			// The end depth comes from the CoreReg marks; it is stored and the fields are
			// refreshed so the display follows each edit.
			double endDepth = measurement.getCoreReg().getEndDepth(measurement);
			measurement.getProperties().setPropertyLocal("logging/endDepth", RtDataFormat.toStringAll(endDepth));
			setMeasurement(measurement);
		}

		public void setMeasurement(Measurement measurement) {
			this.measurement = measurement;
			SpatialDescriptor.SiUnit defaultUnit = measurement.getWorkflow().getDefaultUnit();
			for (BreezeInputField.Number field : loggingFields) {
				// Stored values are in internal units and are shown multiplied by the current
				// factor; a missing value shows 0.
				field.setValue(format(measurement.getProperties().getPropertyDoubleLocal("logging/" + field.getName(), 0d) * depthPanel.getFactor()));
				field.setUnit(defaultUnit.getUnit());
			}
			// The warning shows only for registrations at version 0.
			warningLabel.setVisible(measurement.getCoreReg().version == 0);
		}
	}

	/**
	 * Status bar showing the mouse position turned into depth units.
	 */
	public static class PositionPanel extends JPanel {
		private final BreezeLabelField xLabel;
		private final BreezeLabelField yLabel;

		public PositionPanel() {
			setLayout(new GridBagLayout());
			setBackground(BreezeTheme.getInstance().getPanelBackground150());
			xLabel = new BreezeLabelField("X", 20, "0", 60);
			yLabel = new BreezeLabelField("Y", 20, "0", 60);
			GridBagConstraints c1 = new GridBagConstraints();
			c1.insets = new Insets(2, 5, 2, 0);
			add(xLabel, c1);
			GridBagConstraints c2 = new GridBagConstraints();
			c2.weightx = 1.0;
			c2.insets = new Insets(2, 2, 2, 0);
			c2.anchor = GridBagConstraints.WEST;
			add(yLabel, c2);
		}

		/**
		 * Both values are multiplied by the factor; showEntry passes factor 0 so both start at 0.
		 */
		public void setPositon(int x, int y, double factor) {
			xLabel.setValue(x * factor);
			yLabel.setValue(y * factor);
		}
	}

	@Override
	public String getType() {
		return "DepthRegistration";
	}

	@Override
	public void showEntry(Object entrydata, Object viewdata) {
		measurement = Measurement.getMeasurement(entrydata);
		if (measurement != null) {
			depthPanel.setMeasurement(measurement);
			loggingPanel.setMeasurement(measurement);
			statusBar.setPositon(0, 0, 0);
		} else {
			throw new ErrorHandler.InformationMessageException("No measurement avaiable");
		}
	}

	@Override
	public void leaveEntry() {
		// Saves on leave so edits are kept.
		if (measurement != null) {
			measurement.save();
		}
	}

	public LoggingPanel getLoggingPanel() {
		return loggingPanel;
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	/**
	 * Dialog body for the line count, line width and direction. It is an inner class because it
	 * uses the current measurement and the render panel.
	 */
	public class LinesPanel extends AbstractBreezeCustomPanel {
		private final BreezeInputField linesInputField = new BreezeInputField.Number("Enter number of lines", 0d, "");
		private final BreezeInputField lineWidthInputField = new BreezeInputField.Number("Line width", 0d, "");
		private final BreezeComboBoxInputField<String> directionInputField =
			new BreezeComboBoxInputField<>("Direction");

		public LinesPanel() {
			setOpaque(false);
			setLayout(new GridBagLayout());
			add(linesInputField, GridBagHelper.create(0, new Insets(36, 0, 0, 0)));
			add(lineWidthInputField, GridBagHelper.create(1, new Insets(36, 0, 0, 0)));
			directionInputField.addItem("Vertical");
			directionInputField.addItem("Horizontal");
			GridBagConstraints cl = GridBagHelper.createLast(2, new Insets(36, 0, 0, 0));
			cl.fill = GridBagConstraints.HORIZONTAL;
			add(directionInputField, cl);
			setPreferredSize(new Dimension(500, 500));

			// An existing registration fills the fields from its own settings; otherwise they come
			// from workflow defaults, 3 lines of width 50, vertical.
			CoreReg coreReg = measurement.getCoreReg();
			if (coreReg.hasData()) {
				linesInputField.setValue(coreReg.lines.size());
				lineWidthInputField.setValue(coreReg.lineWidth);
				directionInputField.setValue(coreReg.direction);
			} else {
				XmlProperties properties = measurement.getWorkflow().getProperties();
				linesInputField.setValue(properties.getPropertyIntLocal("depth/lines", 3));
				lineWidthInputField.setValue(properties.getPropertyIntLocal("depth/width", 50));
				directionInputField.setValue(properties.getPropertyLocal("depth/direction", "Vertical"));
			}
			linesInputField.requestFocusAndSelectAll();
		}

		@Override
		public boolean usePreferredSize() {
			return true;
		}

		public void apply() {
			CoreReg coreReg = measurement.getCoreReg();
			// Read before setLines rebuilds the lines, so the previous-measurement step runs only
			// when setting up a registration that had no data.
			boolean hasData = coreReg.hasData();
			coreReg.lineWidth = lineWidthInputField.getNumberInt();
			coreReg.direction = directionInputField.getSelectedItem();
			// Lines are laid out across the unturned image size for the chosen direction.
			coreReg.setLines(linesInputField.getNumberInt(), depthPanel.getMaxPositionOrigWidth());
			if (!hasData) {
				Measurement prevMeasurement = measurement.getPrevious();
				if (prevMeasurement != null) {
					CoreReg prevCoreReg = prevMeasurement.getCoreReg();
					MeasurementDepthInfo depthInfo = new MeasurementDepthInfo(measurement);
					double endDepth = prevCoreReg.getEndDepth(prevMeasurement);
					// The new measurement starts where the previous one ends. Line positions are
					// copied only when both have the same number of lines.
					depthInfo.updateDepth(endDepth);
					if (prevCoreReg.lines.size() == coreReg.lines.size()) {
						for (int i = 0; i < coreReg.lines.size(); i++) {
							coreReg.lines.get(i).setPosition(prevCoreReg.lines.get(i).position);
						}
					}
				}
			}
			measurement.save();

			Workflow workflow = measurement.getWorkflow();
			XmlProperties properties = workflow.getProperties();
			// The settings are also stored as workflow defaults, so the next new registration
			// opens with them.
			properties.setPropertyLocal("depth/lines", String.valueOf(coreReg.lines.size()));
			properties.setPropertyLocal("depth/width", String.valueOf(coreReg.lineWidth));
			properties.setPropertyLocal("depth/direction", coreReg.direction);
			workflow.save();
		}

		@Override
		public Object getResult() {
			return null;
		}
	}

	/**
	 * Dialog body for a compartment run. Fields are in display units and are divided by the factor
	 * when applied.
	 */
	public static class CompartmentPanel extends AbstractBreezeCustomPanel {
		private final BreezeInputField startPositionInputField = new BreezeInputField.Number("Start position", 0d, "");
		private final BreezeInputField compartmentsInputField = new BreezeInputField.Number("Number of compartments", 1d, "");
		private final BreezeInputField stepInputField = new BreezeInputField.Number("Compartment interval length", 1d, " ");
		private final BreezeInputField gapInputField = new BreezeInputField.Number("Gap", 1d, "");
		private final Measurement measurement;
		private final MeasurementDepthInfo depthInfo;

		public CompartmentPanel(Measurement measurement, MeasurementDepthInfo depthInfo, CoreReg.CompArea compArea) {
			this.measurement = measurement;
			this.depthInfo = depthInfo;
			setOpaque(false);
			setLayout(new GridBagLayout());
			startPositionInputField.setUnit(depthInfo.unit.getUnit());
			startPositionInputField.setUnitLabelWidth(50);
			add(startPositionInputField, GridBagHelper.create(0, new Insets(24, 0, 0, 0)));
			compartmentsInputField.setUnitLabelWidth(50);
			add(compartmentsInputField, GridBagHelper.create(1, new Insets(24, 0, 0, 0)));
			stepInputField.setUnit(depthInfo.unit.getUnit());
			stepInputField.setUnitLabelWidth(50);
			add(stepInputField, GridBagHelper.create(2, new Insets(24, 0, 0, 0)));
			gapInputField.setUnit(depthInfo.unit.getUnit());
			gapInputField.setUnitLabelWidth(50);
			add(gapInputField, GridBagHelper.createLast(3, new Insets(24, 0, 0, 0)));
			setPreferredSize(new Dimension(500, 500));

			// Editing fills the fields from the area. A new area gets workflow defaults of 10
			// compartments, step 15 and gap 5 in internal units, shown times the factor, with
			// start 0.
			if (compArea != null) {
				startPositionInputField.setValue(compArea.depth * depthInfo.factor);
				compartmentsInputField.setValue(compArea.number);
				stepInputField.setValue(compArea.stepLength * depthInfo.factor);
				gapInputField.setValue(compArea.gap * depthInfo.factor);
			} else {
				XmlProperties properties = measurement.getWorkflow().getProperties();
				compartmentsInputField.setValue(properties.getPropertyIntLocal("depth/compNumber", 10));
				stepInputField.setValue(properties.getPropertyDoubleLocal("depth/compStepLength", 15d) * depthInfo.factor);
				gapInputField.setValue(properties.getPropertyDoubleLocal("depth/compGap", 5d) * depthInfo.factor);
			}
			startPositionInputField.requestFocusAndSelectAll();
		}

		@Override
		public boolean usePreferredSize() {
			return true;
		}

		/**
		 * Writes the values into the area in internal units and saves the count, step and gap as
		 * workflow defaults; saving the measurement is left to the caller.
		 */
		public void apply(CoreReg.CompArea compArea) {
			compArea.depth = startPositionInputField.getNumber()/depthInfo.factor;
			compArea.number = compartmentsInputField.getNumberInt();
			compArea.stepLength = stepInputField.getNumber()/depthInfo.factor;
			compArea.gap = gapInputField.getNumber()/depthInfo.factor;

			Workflow workflow = measurement.getWorkflow();
			XmlProperties properties = workflow.getProperties();
			properties.setPropertyLocal("depth/compNumber", RtDataFormat.toString(compArea.number));
			properties.setPropertyLocal("depth/compStepLength", RtDataFormat.toString(compArea.stepLength));
			properties.setPropertyLocal("depth/compGap", RtDataFormat.toString(compArea.gap));
			workflow.save();
		}

		@Override
		public Object getResult() {
			return null;
		}
	}

	/**
	 * Stand-alone demo: a measurement with three lines laid over a width of 380, shown in a frame
	 * with the toolbar below the view.
	 */
	public static void main(String[] arg) {
		JFrame frame = new JFrame();
		frame.setTitle("Depth Registration");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		MeasurementWithoutIO measurement = new MeasurementWithoutIO() {
			@Override
			public File getThumbnailFile() {
				return new File("E:\\Data\\BreezeDemo2222\\Record\\Study\\Group\\Box 128_ref\\measurement.jpg");
			}

			@Override
			public CoreReg getCoreReg() {
				CoreReg coreReg = super.getCoreReg();
				coreReg.setLines(3, 380);
				return coreReg;
			}
		};
		EntryMainPanel mainPanel = new EntryMainPanel() {
		};
		DepthRegistrationPanel comp = new DepthRegistrationPanel(mainPanel, measurement.getWorkflow());
		comp.addComponent(mainPanel);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(comp, BorderLayout.CENTER);
		panel.add(mainPanel.getRightButtonPanel(), BorderLayout.SOUTH);
		comp.showEntry(measurement, null);
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		frame.setSize(1000, 500);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Three decimals in the default locale, so 12.3456 gives "12.346"; the decimal separator
	 * follows the locale.
	 */
	public static String format(double value) {
		return String.format("%.3f", value);
	}

	/**
	 * Gets the display unit, the start depth and the pixel-to-depth factor once per measurement;
	 * rebuild it after changing any of these.
	 */
	public static class MeasurementDepthInfo {
		public final SpatialDescriptor.SiUnit unit;
		public final double startDepth;
		public final double factor;
		private final Measurement measurement;

		public MeasurementDepthInfo(Measurement measurement) {
			this.measurement = measurement;
			// Resolution comes from the measurement metadata and is 1 when missing.
			float resolution = RtDataFormat.toNumberFloat(measurement.getMetaProperties().getMetaValue("Resolution", "1"));
			unit = measurement.getWorkflow().getDefaultUnit();
			startDepth = measurement.getProperties().getPropertyDoubleLocal("logging/startDepth", 0d);
			CoreReg coreReg = measurement.getCoreReg();
			// Version-0 registrations use the unit's old factor when the unit asks for it. For
			// example, resolution 0.1 and a unit factor of 10 give factor 1.
			if (coreReg.version == 0 && unit.checkOldFactor()) {
				factor = resolution * unit.getOldFactor();
			} else {
				factor = resolution * unit.getFactor();
			}
		}

		/**
		 * Writes the new start depth and resets the end depth to 0 in the measurement's
		 * properties; this object's own fields keep their old values.
		 */
		public void updateDepth(double startDepth) {
			measurement.getProperties().setPropertyLocal("logging/startDepth", RtDataFormat.toStringAll(startDepth));
			measurement.getProperties().setPropertyLocal("logging/endDepth", "0");
		}
	}
}
