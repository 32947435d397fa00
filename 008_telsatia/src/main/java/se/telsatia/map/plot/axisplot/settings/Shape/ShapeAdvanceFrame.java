/*
 * Builds the advanced shape dialog as a set of cards, one per leading main item of the plot's
 * settings combo box: fixed shape, primary, secondary and predicted class, and image. Each card
 * hands out its shapes as a ContinuesShape, and the selected card decides what applyChanges,
 * getContinuesShape and getProperties return. Both constructors create the cards before jbInit
 * registers them as radio buttons, so jbInit must run last. The MapProperty constructor reads each
 * card under the caller's prefix plus cf, cc, cc2 or ccp, and Save writes under the same suffixes,
 * so the two must be changed together.
 */
package se.telsatia.map.plot.axisplot.settings.Shape;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.resource.ResourceManager;
import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.settings.AbstractAdvanceSettings;
import se.telsatia.map.plot.axisplot.settings.AbstractClassPanel;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxShape;

public class ShapeAdvanceFrame extends AbstractAdvanceSettings {

	/**
	 * getContinuesShape of the frame casts whichever card is selected to this type, so every card
	 * registered in jbInit implements it.
	 */
	protected interface AbstractShapePanel {
		ContinuesShape getContinuesShape();
	}

	/**
	 * Class card: keeps one ShapeRenderingBox per category of the chosen class type and rebuilds
	 * them in updateItemsLocal.
	 */
	private class ClassPanel extends AbstractClassPanel implements AbstractShapePanel {

		private class ItemSelector implements ItemListener {

			@Override
			public void itemStateChanged(ItemEvent event) {
				// A null event also rebuilds; the DESELECTED half of a combo change is skipped, so
				// one change rebuilds once, while the frame is repainted for every event.
				if (event == null || event.getStateChange() == ItemEvent.SELECTED)
					updateItems(false);
				ShapeAdvanceFrame.this.repaint();
			}

		}

		private final ItemSelector itemSelector = new ItemSelector();

		/**
		 * Entry i holds the shape for category i; updateItemsLocal caps the list at 127 entries.
		 */
		private final Vector<ShapeRenderingBox> classShapes = new Vector<ShapeRenderingBox>();

		public ClassPanel(AbstractDataInfo box) {
			super(box);
			setItemSelector(itemSelector);
		}

		public ClassPanel(MapProperty property, AbstractDataInfo matrix) throws IOException {
			super(property, matrix);
			setItemSelector(itemSelector, true);

			// The count read after nshapes limits the loop together with the boxes already
			// present, so saved entries beyond either bound are left unread, and nothing is
			// applied while classShapes is still empty.
			if (property.hasProperty("nshapes")) {
				int nrDefinedClazzes = property.getLVInt();

				for (int i = 0; i < nrDefinedClazzes && i < classShapes.size(); i++) {
					if (property.hasProperty("s" + i)) {
						classShapes.elementAt(i).setCurrentShape(property.getLVByte());
					}
				}
			}
		}

		/**
		 * Writes the script form read back by setProperties: shapescheme [CUSTOM] plus 1-based
		 * keys, for example three categories give shape1, shape2 and shape3, each holding the
		 * selected box's description.
		 */
		public void addProperties(Properties property) {
			property.put("shapescheme", "[CUSTOM]");
			for (int i = 0; i < classShapes.size(); i++) {
				String shapeName = classShapes.elementAt(i).getCurrentName();
				property.put("shape" + (i + 1), shapeName);
			}

		}

		/**
		 * Copies selected indexes pairwise over the shorter list; extra boxes on either side keep
		 * their shapes, and a null source changes nothing.
		 */
		public void copySettings(ClassPanel sourcePanel) {
			if (sourcePanel != null) {
				int minSize = Math.min(classShapes.size(), sourcePanel.classShapes.size());

				for (int i = 0; i < minSize; i++) {
					classShapes.get(i).setSelectedIndex(sourcePanel.classShapes.get(i).getSelectedIndex());
				}
			}
		}

		/**
		 * Builds a new object on each call; position i is category i's shape type, or -1 when that
		 * box has no shape item selected. The class index stays at its default 0.
		 */
		@Override
		public ContinuesShape getContinuesShape() {
			ContinuesShape continuesShape = new ContinuesShape(classShapes.size());

			for (int i = 0; i < classShapes.size(); i++) {
				continuesShape.setShape(i, classShapes.elementAt(i).getCurrentShape());
			}

			return continuesShape;
		}

		@Override
		public void pageShown() {
		}

		/**
		 * Writes the parent state first, then nshapes and bytes s0 to s(n-1), the layout the
		 * MapProperty constructor reads back.
		 */
		@Override
		public void Save(RandomOutputStream stream) throws IOException {
			super.Save(stream);
			stream.writePropertyInt("nshapes", classShapes.size());

			for (int i = 0; i < classShapes.size(); i++) {
				stream.writePropertyByte("s" + i, classShapes.elementAt(i).getCurrentShape());
			}
		}

		/**
		 * Acts only when shapescheme equals [CUSTOM], ignoring case. Names are looked up, with
		 * spaces removed, in the fixed-shape box of the settings combo. The first unknown name
		 * throws, leaving earlier categories already changed.
		 */
		public void setProperties(Properties property) {

			if (ScriptHelper.hasKey(property, "shapescheme") && ScriptHelper
					.getProperty(property, "shapescheme").equalsIgnoreCase("[CUSTOM]")) {
				ShapeRenderingBox boxShapeFixed = ((ComboBoxShape) ShapeAdvanceFrame.this.settingsBox)
						.getBoxShapeFixed();
				String shape;

				for (int i = 0; i < classShapes.size(); i++) {
					if (ScriptHelper.hasKey(property, "shape" + (i + 1))) {
						shape = EvinceScriptCommands.removeSpace(
								ScriptHelper.getProperty(property, "shape" + (i + 1)));
						int shapeId = boxShapeFixed.getShapeByName(shape);
						if (shapeId < 0)
							throw new RuntimeException("Illegal shape option: " + shape);
						else {
							// For built-in shapes the type equals the list index; setCurrentShape
							// shifts larger values past the separator.
							classShapes.elementAt(i).setCurrentShape(shapeId);
						}
					}
				}

			}
		}

		@Override
		protected DataTreeInterface getSpecificDti() {
			// Returns null when the frame has no settings box yet.
			if (ShapeAdvanceFrame.this.settingsBox != null) {
				return ShapeAdvanceFrame.this.settingsBox.getMatrix();
			}

			return null;
		}

		@Override
		protected void updateComboItems() {
			if (ShapeAdvanceFrame.this.settingsBox != null)
				ShapeAdvanceFrame.this.settingsBox.updateClasses();
		}

		/**
		 * Rebuilds the grid: headers in row 0, category i in row i+1, and a filler row below. Each
		 * new box starts on shape i, so with three categories they show shapes 0, 1 and 2.
		 */
		@Override
		protected void updateItemsLocal(boolean isEnabled) {

			ClassTypes types = (ClassTypes) comboClassTypes.getSelectedItem();

			centerPanel.removeAll();

			centerPanel.add(new JLabel("Category"),
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 6, 0, 0), 0, 0));

			centerPanel.add(new JLabel("Shape"),
					new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 6, 0, 0), 0, 0));

			// Cleared before the null check, so with no class type or no settings box only the
			// headers remain.
			classShapes.clear();

			if (types != null && ShapeAdvanceFrame.this.settingsBox != null) {
				// Capped at 127 because the index is cast to a byte for the box; for example 200
				// categories yield 127 boxes.
				int categoryLength = Math.min(types.size(), 127);
				int count = 0;

				ResourceNode node = ((AbstractPlotSettingsBox) ShapeAdvanceFrame.this.settingsBox)
						.getRootResourceNode();

				for (int i = 0; i < categoryLength; i++) {
					ShapeRenderingBox shapeBox = new ShapeRenderingBox(node, (byte) (i));
					classShapes.addElement(shapeBox);

					centerPanel.add(new JLabel(types.getTypeDescription(i)),
							new GridBagConstraints(0, i + 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));

					centerPanel.add(shapeBox,
							new GridBagConstraints(1, i + 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 12), 0, 0));

					count = i + 1;

				}

				// The filler takes all extra vertical space (weighty 1.0) and keeps the rows at
				// the top; with no categories, count stays 0 and the filler sits in row 1.
				centerPanel.add(new JLabel(""), new GridBagConstraints(1, count + 1, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			}

		}
	}

	/**
	 * Fixed card: a single list selection, mirrored into a one-element ContinuesShape.
	 */
	private class FixedShapePanel extends AbstractSettingsPanel implements AbstractShapePanel {
		private ShapeRenderingList shapeRenderingList;
		private final ContinuesShape fixedShape;

		public FixedShapePanel(int frameShape) {

			fixedShape = new ContinuesShape(1);
			init(frameShape);
		}

		public FixedShapePanel(MapProperty property) throws IOException {
			fixedShape = new ContinuesShape(1);

			// The default is position 0 of a new ContinuesShape, which is 0; a saved sh value
			// replaces it.
			int frameShape = fixedShape.getShape(0);

			if (property.hasProperty("sh")) {
				frameShape = property.getLVInt();
			}

			init(frameShape);
		}

		/**
		 * Returns the same instance on every call after storing the current list index into it,
		 * narrowed to a byte.
		 */
		@Override
		public ContinuesShape getContinuesShape() {
			fixedShape.setShape(0, (byte) shapeRenderingList.getSelectedIndex());
			return fixedShape;
		}

		/**
		 * Written as an int under sh, which the MapProperty constructor reads back.
		 */
		public void Save(RandomOutputStream stream) throws IOException {
			stream.writePropertyInt("sh", shapeRenderingList.getSelectedIndex());
		}

		public void setFixedShape(int shape) {
			// The list is null until init has run in a constructor.
			if (shapeRenderingList != null) {
				shapeRenderingList.setSelectedIndex(shape);
			}
		}

		/**
		 * Requires settingsBox to be an AbstractPlotSettingsBox; the list draws its icons from
		 * that box's root resource node.
		 */
		private void init(int frameShape) {
			ResourceNode node = ((AbstractPlotSettingsBox) ShapeAdvanceFrame.this.settingsBox).getRootResourceNode();

			shapeRenderingList = new ShapeRenderingList(node);
			shapeRenderingList.setSelectedIndex(frameShape);

			northPanel.add(new JLabel("Select fixed shape in the list below"), new GridBagConstraints(0, 0, 1, 1, 1.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

			centerPanel.add(shapeRenderingList, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(6, 12, 12, 12), 0, 0));
		}
	}

	/**
	 * Card references; secClassCard stays null unless the box has main type 101, and cleanUpChild
	 * clears all of them.
	 */
	private FixedShapePanel fixedShapeCard;
	private ClassPanel primClassCard;
	private ClassPanel secClassCard;
	private ClassPanel predClassCard;
	private ImagePanel imageCard;

	/**
	 * Only position 0 of the given shapes is used, to pick the fixed shape; the class cards start
	 * from their own defaults.
	 */
	public ShapeAdvanceFrame(ContinuesShape continuesShape, AbstractPlotSettingsBox box, PlotInit init) {

		super("Advanced Shape Settings", box, init);

		fixedShapeCard = new FixedShapePanel(continuesShape.getShape(0));

		{
			AbstractDataInfo primMatrix = box.getDataInfoFromAxis(0);

			primClassCard = new ClassPanel(primMatrix);
		}

		if (box.hasMainType(101)) {
			secClassCard = new ClassPanel(box.getDataInfoFromAxis(1));
		}

		// The predicted and image cards use the axis 0 data info, the same as the primary card.
		predClassCard = new ClassPanel(box.getDataInfoFromAxis(0));
		imageCard = new ImagePanel(box.getDataInfoFromAxis(0));

		jbInit();
	}

	/**
	 * With a caller prefix P, the cards read under P+cf, P+cc, P+cc2 (only with main type 101) and
	 * P+ccp; the image card reads nothing.
	 */
	public ShapeAdvanceFrame(MapProperty property, AbstractPlotSettingsBox box, PlotInit init) throws IOException {
		super("Advanced Shape Settings", box, init);
		String prefixOld = property.getPrefix();

		property.setPrefix(prefixOld + "cf");
		fixedShapeCard = new FixedShapePanel(property);

		property.setPrefix(prefixOld + "cc");
		primClassCard = new ClassPanel(property, box.getDataInfoFromAxis(0));

		if (box.hasMainType(101)) {
			property.setPrefix(prefixOld + "cc2");
			secClassCard = new ClassPanel(property, box.getDataInfoFromAxis(1));
		}
		property.setPrefix(prefixOld + "ccp");
		predClassCard = new ClassPanel(property, box.getDataInfoFromAxis(0));
		imageCard = new ImagePanel(box.getDataInfoFromAxis(0));
		// The prefix is restored so the caller's later reads use its own keys.
		property.setPrefix(prefixOld);

		jbInit();
	}

	@Override
	public void applyChanges() {
		// Card types are the ComboItem main types registered in jbInit: 1 fixed, 7 primary class,
		// 101 secondary class, 19 predicted, 21 image.
		int cardType = settingsCardPanel.getSelected();

		// The fixed card pushes its shape into the combo before selecting item 0 of type 1; class
		// cards pass their class index, the image card passes 0, and any other type leaves the box
		// unchanged.
		if (cardType == 1) {
			((ComboBoxShape) settingsBox).setFixedShape(getFixedShape());
			settingsBox.setSelected(cardType, 0);
		} else if (cardType == 7 || cardType == 101 || cardType == 19) {
			settingsBox.setSelected(cardType, getClassIndex());
		} else if (cardType == 21) {
			settingsBox.setSelected(cardType, 0);
		}
	}

	public void copySettings(AbstractAdvancedFrame sourceFrame) {
		// The source must be a ShapeAdvanceFrame, or the cast throws ClassCastException.
		ShapeAdvanceFrame frame = (ShapeAdvanceFrame) sourceFrame;

		// Fixed shape
		fixedShapeCard.setFixedShape(frame.fixedShapeCard.shapeRenderingList.getSelectedIndex());

		// Primary/secondary class
		primClassCard.copySettings(frame.primClassCard);
		if (secClassCard != null)
			secClassCard.copySettings(frame.secClassCard);
		// Predicted class
		predClassCard.copySettings(frame.predClassCard);

		// Pushes the copied selection to the settings box.
		applyChanges();
	}

	/**
	 * Type 101 reads the secondary card and 7 the primary; every other type, fixed and image
	 * included, falls through to the predicted card.
	 */
	public int getClassIndex() {
		if (settingsCardPanel.getSelected() == 101)
			return secClassCard.getClassIndex();
		else if (settingsCardPanel.getSelected() == 7) {
			return primClassCard.getClassIndex();
		} else
			return predClassCard.getClassIndex();
	}

	public ContinuesShape getContinuesShape() {
		// With the image card selected this returns null, since ImagePanel returns null.
		return ((AbstractShapePanel) settingsCardPanel.getSelectedPanel()).getContinuesShape();
	}

	public int getFixedShape() {
		// The list index passes through a byte on the way, so it comes back in the range -128 to
		// 127.
		return fixedShapeCard.getContinuesShape().getShape(0);
	}

	/**
	 * Empty unless a class card is selected.
	 */
	public Properties getProperties() {
		Properties properties = new Properties();
		JPanel selectedPanel = settingsCardPanel.getSelectedPanel();

		if (selectedPanel instanceof ClassPanel) {
			ClassPanel panel = (ClassPanel) selectedPanel;
			panel.addProperties(properties);
		}

		return properties;
	}

	@Override
	public void Save(RandomOutputStream stream) throws IOException {
		// Mirrors the MapProperty constructor's prefixes and order. cc2 is written only when
		// secClassCard exists, which holds exactly when the constructor found main type 101. The
		// image card is not saved.
		String prefixOld = stream.getPrefix();

		stream.setPrefix(prefixOld + "cf");
		fixedShapeCard.Save(stream);

		stream.setPrefix(prefixOld + "cc");
		primClassCard.Save(stream);

		if (secClassCard != null) {
			stream.setPrefix(prefixOld + "cc2");
			secClassCard.Save(stream);
		}

		stream.setPrefix(prefixOld + "ccp");
		predClassCard.Save(stream);
		stream.setPrefix(prefixOld);
	}

	public void setFixedShape(int shape) {
		// Switches to the fixed card (type 1) before setting the list.
		settingsCardPanel.setSelected(1);
		fixedShapeCard.setFixedShape(shape);
	}

	public void setProperties(Properties props) {
		// Applies only when a class card is selected, then pushes the result to the settings box.
		JPanel selectedPanel = settingsCardPanel.getSelectedPanel();

		if (selectedPanel instanceof ClassPanel) {
			ClassPanel panel = (ClassPanel) selectedPanel;
			panel.setProperties(props);
			applyChanges();
		}
	}

	@Override
	public void SyncronizeComboBox(AbstractDataMatrix matrix, int typeNumber, int index) {
		// Shows the card for typeNumber. Types 7, 101 and 19 receive the class index; any other
		// type, 21 included, reloads the fixed shape from the combo.
		settingsCardPanel.setSelected(typeNumber);

		if (typeNumber == 7) {
			primClassCard.setClassIndex(typeNumber, index);
		} else if (typeNumber == 101) {
			secClassCard.setClassIndex(typeNumber, index);
		} else if (typeNumber == 19) {
			predClassCard.setClassIndex(typeNumber, index);
		} else {
			fixedShapeCard.setFixedShape(((ComboBoxShape) settingsBox).getFixedShape());
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		fixedShapeCard = null;
		primClassCard = null;
		secClassCard = null;
		predClassCard = null;
		imageCard = null;
	}

	/**
	 * Walks the combo items from the start and stops at the first item that is not a main
	 * ComboItem, so only the leading main items become radio buttons, in combo order. Types other
	 * than 1, 7, 101, 19 and 21 are skipped.
	 */
	private void jbInit() {

		settingsTabbed.addTab("Shape", settingsCardPanel);
		int count = settingsBox.getItemCount();
		String nra;
		int type;

		for (int i = 0; i < count; i++) {
			Object item = settingsBox.getItemAt(i);

			if (item instanceof ComboItem && ((ComboItem) item).isMainitem()) {

				type = ((ComboItem) item).getType();

				switch (type) {
				case 1:
					settingsCardPanel.addRadioButton("Fixed Shape", type, fixedShapeCard);
					break;

				case 7:
					nra = settingsBox.getNiceMainString(7);
					settingsCardPanel.addRadioButton(nra, type, primClassCard);
					break;

				case 101:
					nra = settingsBox.getNiceMainString(101);
					settingsCardPanel.addRadioButton(nra, type, secClassCard);
					break;

				case 19:
					nra = settingsBox.getNiceMainString(19);
					settingsCardPanel.addRadioButton(nra, type, predClassCard);
					break;

				case 21:
					nra = settingsBox.getNiceMainString(21);
					settingsCardPanel.addRadioButton(nra, type, imageCard);
					break;

				}
			} else
				break;
		}
		{
			// The global panel holds an empty label and a button that opens a new ResourceManager
			// on the project's root node on each click.
			JPanel fillPanel = new JPanel(new GridBagLayout());

			settingsCardPanel.addGlobalSettingsPanel(fillPanel);

			JButton addCustomImageButton = new JButton("Add Custom Image");

			addCustomImageButton.addActionListener(e -> {

				ResourceManager resourceManager = new ResourceManager(this,
						(DataContainer) settingsBox.getWindow_GUI().getProject_GUI().getRootNode());

				resourceManager.setVisible(true);
			});
			fillPanel.add(new JLabel(""), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));

			fillPanel.add(addCustomImageButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		}
	}

}
