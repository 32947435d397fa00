/*
 * Builds the advanced size dialog for an axis plot. It has a "Size" tab holding a card panel with
 * one radio button for each leading main item of the settings combo box, and a "Size Source" tab
 * holding a data search panel. Main types 0, 1, 4 and 9 all map to one shared min/max slider
 * panel. Types 7, 101 and 19 each map to their own ClassPanel, which keeps one byte-sized number
 * field per class type. SyncronizeComboBox copies the combo box state into the dialog, and
 * applyChanges writes the chosen card, sub-index and slider values back. Both constructors must
 * create every panel before jbInit adds them to the layout, and cleanUpChild releases them and
 * nulls the fields.
 */
package se.telsatia.map.plot.axisplot.settings.Size;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JSlider;

import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.PlotImages;
import se.telsatia.map.plot.axisplot.settings.AbstractAdvanceSettings;
import se.telsatia.map.plot.axisplot.settings.AbstractClassPanel;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Axis.DataSearchPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxSize;

public class SizeAdvanceFrame extends AbstractAdvanceSettings
{

	private class ClassPanel extends AbstractClassPanel
	{

		/**
		 * Rebuilds the class rows when an item becomes selected, or when called with a null event.
		 * It repaints the whole dialog on every state change, deselection included.
		 */
		private class ItemSelector implements ItemListener
		{

			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if((e == null) || (e.getStateChange() == ItemEvent.SELECTED))
				{
					updateItems(false);
				}

				SizeAdvanceFrame.this.repaint();
			}
		}

		/**
		 * Picks the axis, 0 when true and 1 when false, that pageShown uses to fetch data info
		 * from the layer.
		 */
		private final boolean isPrimary;
		private final SizeAdvanceFrame.ClassPanel.ItemSelector itemSelector = new SizeAdvanceFrame.ClassPanel.ItemSelector();
		/**
		 * One field per class row, where index i holds the size for class type i. updateItemsLocal
		 * rebuilds it, and getContinuousSize and Save read it.
		 */
		private final Vector<JValidateNumberField> classSizes = new Vector<JValidateNumberField>();

		public ClassPanel(boolean isPrimary, AbstractDataInfo dataInfo)
		{
			super(dataInfo);
			this.isPrimary = isPrimary;
			setItemSelector(itemSelector);
		}

		public ClassPanel(MapProperty settings, boolean isPrimary, AbstractDataInfo dataInfo) throws IOException
		{
			super(settings, dataInfo);
			this.isPrimary = isPrimary;
			setItemSelector(itemSelector, true);

			// Restores sizes written by Save. The loop stops at the smaller of the saved count and
			// the current number of fields, so extra saved entries are ignored and rows without a
			// saved entry keep their defaults.
			if(settings.hasProperty("nsizes"))
			{
				int nsizes = settings.getLVInt();

				for(int i = 0; (i < nsizes) && (i < classSizes.size()); i++)
				{
					if(settings.hasProperty("s" + i))
					{
						classSizes.elementAt(i).setNumber(settings.getLVByte());
					}
				}
			}
		}

		public ContinuousSize getContinuousSize()
		{
			// Copies the current field values into a ContinuousSize of the same length, so it
			// follows the rows on screen.
			ContinuousSize ret = new ContinuousSize(classSizes.size());

			for(int i = 0; i < classSizes.size(); i++)
			{
				// The fields are limited to 1–50, so the value fits a byte. The int cast drops any
				// fraction, for example 12.7 becomes 12.
				ret.setSize(i, (byte)(int)classSizes.elementAt(i).getNumber());
			}

			return ret;
		}

		@Override
		public void pageShown()
		{
			// Refreshes the data info from the layer for the matrix currently picked in the Size
			// Source tab, on axis 0 or 1 depending on isPrimary.
			setDataInfo(((AbstractPlotSettingsBox)settingsBox).getLayer().getDataInfoFromAxis(
				dataSearchPanel.getMatrix(),
				isPrimary ? 0 : 1));
		}

		@Override
		public void Save(RandomOutputStream rs) throws IOException
		{
			super.Save(rs);
			// The count is written before the sizes so the settings constructor can bound its
			// restore loop. Each size is stored as a byte under "s" plus its index.
			rs.writePropertyInt("nsizes", classSizes.size());

			for(int i = 0; i < classSizes.size(); i++)
			{
				rs.writePropertyByte("s" + i, (byte)(int)classSizes.elementAt(i).getNumber());
			}
		}

		@Override
		protected DataTreeInterface getSpecificDti()
		{
			if(settingsBox != null)
			{
				return settingsBox.getMatrix();
			}

			return null;
		}

		@Override
		protected void updateComboItems()
		{
			settingsBox.updateClasses();

		}

		@Override
		protected void updateItemsLocal(boolean alsoRadioButton)
		{
			// May be null, in which case only the two header labels are laid out and classSizes
			// stays empty.
			ClassTypes types = (ClassTypes)comboClassTypes.getSelectedItem();
			centerPanel.removeAll();

			centerPanel.add(
				new JLabel("Category"),
				new GridBagConstraints(
					0,
					0,
					1,
					1,
					0.0,
					0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0, 6, 0, 0),
					0,
					0));
			centerPanel.add(
				new JLabel("Size"),
				new GridBagConstraints(
					1,
					0,
					1,
					1,
					1.0,
					0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0, 6, 0, 0),
					0,
					0));
			// Cleared before rebuilding so that field indexes restart at zero and line up with the
			// new type's class indexes.
			classSizes.clear();

			if(types != null)
			{
				int j = 0;
				int i = types.size();

				// Sizes are stored as bytes
				if(i > 127)
				{
					// For example, 200 class types produce only 127 rows.
					i = 127;
				}

				for(j = 0; j < i; j++)
				{
					JValidateNumberField jvnf = new JValidateNumberField(1.0, 50.0, false);
					// The default size is the row number plus one, so class 0 starts at 1 and
					// class 4 at 5.
					jvnf.setNumber(j + 1);
					classSizes.addElement(jvnf);

					JLabel jl = new JLabel(types.getTypeDescription(j));
					centerPanel.add(
						jl,
						new GridBagConstraints(
							0,
							j + 1,
							1,
							1,
							0.0,
							0.0,
							GridBagConstraints.WEST,
							GridBagConstraints.NONE,
							new Insets(0, 6, 0, 0),
							0,
							0));
					centerPanel.add(
						jvnf,
						new GridBagConstraints(
							1,
							j + 1,
							1,
							1,
							1.0,
							0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 6, 0, 12),
							0,
							0));
				}

				// After the loop j equals the row count, so this empty label fills the row below
				// the last class. Its weights of 1.0 soak up spare space and keep the rows packed
				// at the top.
				centerPanel.add(
					new JLabel(""),
					new GridBagConstraints(
						1,
						j + 1,
						1,
						1,
						1.0,
						1.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0),
						0,
						0));
			}
		}

	}

	private class FixedSizePanel extends AbstractSettingsPanel
	{

		/**
		 * Previews the marker at the size chosen on its slider, drawn orange when enabled and
		 * light grey when disabled.
		 */
		private class ShapePanel extends CleanUpPanel
		{

			/**
			 * The size passed here is overwritten from the slider on each paint, so only the shape
			 * and colour matter.
			 */
			private ZoneLeaf zoneLeaf = new ZoneLeaf(Color.orange, (byte)0, 0, 0, null);
			private JSlider slider;

			public ShapePanel(JSlider slider)
			{
				this.slider = slider;
			}

			@Override
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D)g;

				if(zoneLeaf != null)
				{
					if(isEnabled())
					{
						zoneLeaf.setColor(Color.orange);
					}
					else
					{
						zoneLeaf.setColor(Color.lightGray);
					}

					zoneLeaf.setSize((byte)slider.getValue());
					int y = getHeight() / 2;

					g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					// Places the marker at x = twice half the height and y = half the height. For
					// a 40-pixel-high panel, y is 20 and the marker is drawn at (40, 20) with
					// scale 1.0.
					PlotImages.draw(null, g2, zoneLeaf, new int[]
						{
							y * 2, y
						}, 1.0, true);
				}
			}

			@Override
			protected void cleanUpChild()
			{
				// Drops references for cleanup. Because paintComponent checks zoneLeaf for null
				// first, a repaint after this draws nothing instead of touching the nulled slider.
				slider = null;
				zoneLeaf = null;
			}

		}

		/**
		 * Both sliders run from 1 to 50, the same range as the class size fields.
		 */
		private final JSlider minSlider = new JSlider();
		private SizeAdvanceFrame.FixedSizePanel.ShapePanel minShapePanel = new ShapePanel(minSlider);
		private final JLabel minLabel = new JLabel();
		private final JSlider maxSlider = new JSlider();
		private SizeAdvanceFrame.FixedSizePanel.ShapePanel maxShapePanel = new ShapePanel(maxSlider);
		private final JLabel maxLabel = new JLabel();

		public FixedSizePanel()
		{

			minSlider.setMinorTickSpacing(1);
			minSlider.setMajorTickSpacing(10);
			minSlider.setMinimum(1);
			minSlider.setMaximum(50);
			minSlider.setPaintTicks(true);
			minSlider.setPaintLabels(true);
			minSlider.addChangeListener(e -> minShapePanel.repaint());

			minLabel.setFont(new Font("SansSerif", Font.BOLD, 11));

			maxSlider.setMinorTickSpacing(1);
			maxSlider.setMajorTickSpacing(10);
			maxSlider.setMinimum(1);
			maxSlider.setMaximum(50);
			maxSlider.setPaintTicks(true);
			maxSlider.setPaintLabels(true);
			maxSlider.addChangeListener(e -> maxShapePanel.repaint());

			maxLabel.setFont(new Font("SansSerif", Font.BOLD, 11));

			northPanel.add(
				new JLabel("Select min and max size"),
				new GridBagConstraints(
					0,
					0,
					1,
					1,
					1.0,
					0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(6, 6, 6, 6),
					0,
					0));
			centerPanel.add(
				minLabel,
				new GridBagConstraints(
					0,
					0,
					1,
					1,
					0.0,
					0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(6, 6, 6, 6),
					0,
					0));
			centerPanel.add(
				minShapePanel,
				new GridBagConstraints(
					0,
					1,
					1,
					1,
					1.0,
					1.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(6, 24, 6, 6),
					0,
					0));

			centerPanel.add(
				minSlider,
				new GridBagConstraints(
					0,
					2,
					1,
					1,
					1.0,
					0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(6, 24, 6, 6),
					0,
					0));

			centerPanel.add(
				maxLabel,
				new GridBagConstraints(
					0,
					3,
					1,
					1,
					1.0,
					0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL,
					new Insets(6, 6, 6, 6),
					0,
					0));
			centerPanel.add(
				maxShapePanel,
				new GridBagConstraints(
					0,
					4,
					1,
					1,
					1.0,
					1.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(6, 24, 6, 6),
					0,
					0));

			centerPanel.add(
				maxSlider,
				new GridBagConstraints(
					0,
					5,
					1,
					1,
					1.0,
					0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(6, 24, 6, 6),
					0,
					0));
		}

		public int getMaxValue()
		{
			return maxSlider.getValue();
		}

		public int getMinValue()
		{
			return minSlider.getValue();
		}

		@Override
		public void pageShown(String parameters)
		{
			// Only the strings "0", "1", "4" and "9" change the layout. "1" is fixed size, which
			// greys out the max slider and preview, "0" and "4" use min and max, "9" uses far and
			// near, and any other value leaves the panel as it was.
			if(parameters.equals(String.valueOf(1)))
			{
				maxSlider.setEnabled(false);
				maxLabel.setEnabled(false);
				minLabel.setText("Fixed Size");
				maxLabel.setText("Disabled");
				maxShapePanel.setEnabled(false);
			}
			else if(parameters.equals(String.valueOf(0))
				|| parameters.equals(String.valueOf(4)))
			{
				maxSlider.setEnabled(true);
				maxLabel.setEnabled(true);
				minLabel.setText("Minimum Value Size");
				maxLabel.setText("Maximum Value Size");
				maxShapePanel.setEnabled(true);
			}
			else if(parameters.equals(String.valueOf(9)))
			{
				maxSlider.setEnabled(true);
				maxLabel.setEnabled(true);
				minLabel.setText("Far Size");
				maxLabel.setText("Near Size");
				maxShapePanel.setEnabled(true);
			}
		}

		public void setMaxValue(int size)
		{
			maxSlider.setValue(size);
		}

		public void setMinValue(int size)
		{
			minSlider.setValue(size);
		}

		@Override
		protected void cleanUpChild()
		{
			super.cleanUpChild();

			if(minShapePanel != null)
			{
				minShapePanel.cleanUp();
				minShapePanel = null;
			}

			if(maxShapePanel != null)
			{
				maxShapePanel.cleanUp();
				maxShapePanel = null;
			}
		}
	}

	/**
	 * Fields stay null after cleanUpChild; secClassCard is also null whenever the settings box
	 * lacks main type 101.
	 */
	private FixedSizePanel fixedSizePanel;
	private SizeAdvanceFrame.ClassPanel primClassCard;
	private SizeAdvanceFrame.ClassPanel secClassCard;
	private SizeAdvanceFrame.ClassPanel predClassCard;

	public SizeAdvanceFrame(AbstractPlotSettingsBox settingsBox, PlotInit plotInit)
	{
		super("Advanced Size Settings", settingsBox, plotInit);
		dataSearchPanel = new DataSearchPanel(settingsBox, plotInit);
		fixedSizePanel = new FixedSizePanel();
		// The primary card reads data info from axis 0.
		primClassCard = new SizeAdvanceFrame.ClassPanel(true, settingsBox.getDataInfoFromAxis(0));

		if(settingsBox.hasMainType(101))
		{
			// A secondary card is built only when main type 101 exists, and it reads axis 1.
			secClassCard = new SizeAdvanceFrame.ClassPanel(false, settingsBox.getDataInfoFromAxis(1));
		}

		// The prediction card also uses axis 0 and primary mode, so its pageShown queries the same
		// axis as the primary card.
		predClassCard = new SizeAdvanceFrame.ClassPanel(true, settingsBox.getDataInfoFromAxis(0));
		jbInit();
	}

	public SizeAdvanceFrame(MapProperty settings, AbstractPlotSettingsBox settingsBox, PlotInit plotInit) throws IOException
	{
		super("Advanced Size Settings", settingsBox, plotInit);
		dataSearchPanel = new DataSearchPanel(settingsBox, plotInit);
		fixedSizePanel = new FixedSizePanel();

		String prefix = settings.getPrefix();
		// Each card reads its settings under its own prefix, "cc", "cc2" or "ccp", appended to the
		// current one, so the three cards' "nsizes" and "s<i>" entries do not collide.
		settings.setPrefix(prefix + "cc");
		primClassCard = new SizeAdvanceFrame.ClassPanel(settings, true, settingsBox.getDataInfoFromAxis(0));

		if(settingsBox.hasMainType(101))
		{
			settings.setPrefix(prefix + "cc2");
			secClassCard = new SizeAdvanceFrame.ClassPanel(settings, false, settingsBox.getDataInfoFromAxis(1));
		}

		settings.setPrefix(prefix + "ccp");
		predClassCard = new SizeAdvanceFrame.ClassPanel(settings, true, settingsBox.getDataInfoFromAxis(0));
		// Restores the caller's prefix so later reads from the same settings object use the
		// original names.
		settings.setPrefix(prefix);
		jbInit();
	}

	public ContinuousSize getContinuousSize()
	{
		// Returns null when the selected card is the shared slider panel and not a class card.
		if(settingsCardPanel.getSelectedPanel() instanceof SizeAdvanceFrame.ClassPanel)
		{
			return ((SizeAdvanceFrame.ClassPanel)settingsCardPanel.getSelectedPanel()).getContinuousSize();
		}

		return null;
	}

	@Override
	public void Save(RandomOutputStream rs) throws IOException
	{

	}

	@Override
	public void SyncronizeComboBox(AbstractDataMatrix matrix, int mainType, int subType)
	{
		// Main type 0 syncs the data search panel. Types 7, 101 and 19 set the class index on
		// their matching card, and any other type only switches the card.
		if(0 == mainType)
		{
			dataSearchPanel.synchronize(matrix, subType);
		}
		else if(7 == mainType)
		{
			primClassCard.setClassIndex(mainType, subType);
		}
		else if(101 == mainType)
		{
			secClassCard.setClassIndex(mainType, subType);
		}
		else if(19 == mainType)
		{
			predClassCard.setClassIndex(mainType, subType);
		}

		settingsCardPanel.setSelected(mainType);

		// The settings box must be a ComboBoxSize here. The slider values are copied for every
		// main type, not just the fixed-size ones.
		fixedSizePanel.setMinValue(((ComboBoxSize)settingsBox).getMinValue());
		fixedSizePanel.setMaxValue(((ComboBoxSize)settingsBox).getMaxValue());
	}

	@Override
	protected void applyChanges()
	{
		// subType stays 0 for types 1, 4 and 9, which have no sub-selection.
		int mainType = settingsCardPanel.getSelected();
		// The slider values are written back before the branch, so they are saved whichever card
		// is selected.
		int subType = 0;
		((ComboBoxSize)settingsBox).setMinValue(fixedSizePanel.getMinValue());
		((ComboBoxSize)settingsBox).setMaxValue(fixedSizePanel.getMaxValue());

		if(0 == mainType)
		{
			// Each data-driven type first stores the matrix picked in the Size Source tab, then
			// reads its sub-index.
			settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
			subType = dataSearchPanel.getIndex();
		}
		else if(7 == mainType)
		{
			settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
			subType = primClassCard.getClassIndex();
		}
		else if(101 == mainType)
		{
			settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
			subType = secClassCard.getClassIndex();
		}
		else if(19 == mainType)
		{
			settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
			subType = predClassCard.getClassIndex();
		}

		// Reports the chosen card and sub-index back to the settings box in one call.
		settingsBox.setSelected(mainType, subType);
	}

	@Override
	protected void cleanUpChild()
	{
		// Parent cleanup runs first; each child is cleaned and nulled only if it still exists, so
		// calling this twice is harmless.
		super.cleanUpChild();

		if(dataSearchPanel != null)
		{
			dataSearchPanel.cleanUp();
			dataSearchPanel = null;
		}

		if(fixedSizePanel != null)
		{
			fixedSizePanel.cleanUp();
			fixedSizePanel = null;
		}

		if(primClassCard != null)
		{
			primClassCard.cleanUp();
			primClassCard = null;
		}

		if(secClassCard != null)
		{
			secClassCard.cleanUp();
			secClassCard = null;
		}

		if(predClassCard != null)
		{
			predClassCard.cleanUp();
			predClassCard = null;
		}
	}

	private void jbInit()
	{
		// Tabs appear in the order they are added, so "Size" comes first and "Size Source" is
		// added last.
		settingsTabbed.addTab("Size", settingsCardPanel);

		// Go through all items
		for(int i = 0, k = settingsBox.getItemCount(); i < k; i++)
		{
			// Get current item
			Object item = settingsBox.getItemAt(i);

			// Check that we didn't reach subitems
			if(!(item instanceof ComboItem) || !((ComboItem)item).isMainitem())
			{
				// This assumes main items come before sub-items, so a main item listed after any
				// sub-item gets no radio button.
				break;
			}

			// Insert correct panel into layout manager
			switch(((ComboItem)item).getType())
			{
			// Types 0, 1, 4 and 9 all share the single fixedSizePanel, so its slider values are
			// common to those four choices.
			case 0:
			{
				settingsCardPanel.addRadioButtonGlobal(
					settingsBox.getNiceMainString(0),
					0,
					fixedSizePanel,
					"Size Settings");
				break;
			}
			case 1:
			{
				// Fixed size uses a literal label here instead of the settings box's display
				// string.
				settingsCardPanel.addRadioButtonGlobal("Fixed Size", 1, fixedSizePanel, "Size Settings");
				break;
			}
			case 4:
			{
				settingsCardPanel.addRadioButtonGlobal(
					settingsBox.getNiceMainString(4),
					4,
					fixedSizePanel,
					"Size Settings");
				break;
			}
			case 9:
			{
				settingsCardPanel.addRadioButtonGlobal(
					settingsBox.getNiceMainString(9),
					9,
					fixedSizePanel,
					"Size Settings");
				break;
			}
			// Class-based types each get their own card. A type not listed in this switch adds no
			// button.
			case 7:
			{
				settingsCardPanel.addRadioButton(
					settingsBox.getNiceMainString(7),
					7,
					primClassCard);
				break;
			}
			case 101:
			{
				settingsCardPanel.addRadioButton(
					settingsBox.getNiceMainString(101),
					101,
					secClassCard);
				break;
			}
			case 19:
			{
				settingsCardPanel.addRadioButton(
					settingsBox.getNiceMainString(19),
					19,
					predClassCard);
				break;
			}
			}
		}

		settingsTabbed.addTab("Size Source", dataSearchPanel);
	}
}
