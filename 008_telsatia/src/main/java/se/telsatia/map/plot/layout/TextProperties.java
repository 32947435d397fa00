/*
 * Edits the text, border shape, alignment, colors, border width and connecting line of one or more
 * plot elements at once. The constructor lays out the controls, then walks the selection in order.
 * The first element fills every control, and each later element that disagrees with a control's
 * current value disables that control. applyChanges then writes only the values of controls still
 * enabled into every selected element, so a setting that differed across the selection keeps each
 * element's own value. Shape and alignment are held as small byte codes that getShapeType and
 * getTextAlignment read back from the radio buttons.
 */
package se.telsatia.map.plot.layout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;
import se.telsatia.map.plot.axisplot.settings.Color.ScalePanel;

public class TextProperties extends JPanel 
{
	/**
	 * The constructor and applyChanges both read this list and cast each element to
	 * PlotEditInterface, so every element must implement it.
	 */
	private final ArrayList<PlotWindowInterface> selectedWindows;
	
	private final JRadioButton radioButtonNone = new JRadioButton("None");
	private final JRadioButton radioButtonLine = new JRadioButton("Line");
	private final JRadioButton radioButtonEllipse = new JRadioButton("Ellipse");
	private final JRadioButton radioButtonRect = new JRadioButton("Rectangle");
	
	private final JRadioButton radioButtonLeft = new JRadioButton("Left");
	private final JRadioButton radioButtonCenter = new JRadioButton("Center");
	private final JRadioButton radioButtonRight = new JRadioButton("Right");

	private final JCheckBox checkBoxAutoText = new JCheckBox("Auto text");
	private final JCheckBox checkBoxTransparent = new JCheckBox("Transparent");
	
	private final JTextArea textArea = new JTextArea();
	/**
	 * Set once any element's float text differs from the one shown, and never cleared. It keeps
	 * the text area disabled even if the auto text box is later unchecked.
	 */
	private boolean textDiffers = false;
	
	/**
	 * Each color panel starts with a fixed color, which the first selected element's color then
	 * overwrites.
	 */
	private final ScalePanel fontColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.black));
	private final ScalePanel borderColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.black));
	private final JTextFieldButtonUppDown borderWidth = new JTextFieldButtonUppDown(0.0,100.0,true);
	private final ScalePanel backgroundColor = new ScalePanel(new PlotContinuousColor("Fixed", Color.white));
	
	private final JCheckBox checkDrawLine = new JCheckBox("Draw line to object");
	

	public TextProperties(ArrayList<PlotWindowInterface> selected) 
	{
		super(new GridBagLayout());
		selectedWindows = selected;
		try 
		{
			jbInit();

			for(int i = 0; i < selected.size(); i++) //All selected elements must match in some properties to be displayed and all properties is just displayed for the last
			{
				PlotEditInterface editSelected = (PlotEditInterface) selected.get(i);
				
				// For i equal to 0 the else branch always runs, so the first element seeds the
				// check box. A later element with a different auto text flag disables it.
				if(i != 0 && (checkBoxAutoText.isSelected() != editSelected.hasAutoText()))
				{
					checkBoxAutoText.setEnabled(false);
				}
				else
				{
					checkBoxAutoText.setSelected(editSelected.hasAutoText());
				}
				
				// textDiffers is tested first, so after one mismatch every later element takes
				// this branch even when its text equals the area's.
				if(i != 0 && (textDiffers || !textArea.getText().equals(editSelected.getFloatText())))
				{
					textDiffers = true;
					textArea.setEnabled(false);
				}
				else
				{
					textArea.setText(editSelected.getFloatText());
					
					if(i == 0 && checkBoxAutoText.isEnabled())
					{
						// The listener is added only on a branch where the texts matched. It makes
						// the auto text checkbox drive whether the text area is editable: checked
						// locks the text, unchecked unlocks it unless the texts differ.
						checkBoxAutoText.addItemListener((a) -> textArea.setEnabled(!textDiffers && a.getStateChange() == ItemEvent.DESELECTED));
					}
					
					// When the texts match, the area is editable only while auto text is off. For
					// example, a single element with auto text on opens with the text area locked.
					textArea.setEnabled(!checkBoxAutoText.isSelected());
				}
				
				// Types 3 and 4 both select Line, and getShapeType reads Line back as 3. For
				// example, with two elements of type 4, this.getShapeType() is 3 after the first,
				// so the second compares unequal. Any mismatch disables both radio groups.
				if(i != 0 && editSelected.getShapeType() != this.getShapeType())
				{
					this.enableRadioButtons(false);
				}
				else
				{
					switch(editSelected.getShapeType())
					{
						case 1:		radioButtonRect.setSelected(true);	break;
						case 2:		radioButtonEllipse.setSelected(true); break;
						case 3: 
						case 4: 	radioButtonLine.setSelected(true); break;
						default:	radioButtonNone.setSelected(true);	break;
					}
				}
				
				// Alignment codes map as Left 2, Center 0, Right 4. Other values select Left,
				// which reads back as 2. A mismatch here also disables the shape buttons, because
				// enableRadioButtons covers both groups.
				if(i != 0 && editSelected.getTextAlignment() != this.getTextAlignment())
				{
					this.enableRadioButtons(false);
				}
				else
				{
					switch(editSelected.getTextAlignment())
					{
						case 2:		radioButtonLeft.setSelected(true);		break;
						case 0:		radioButtonCenter.setSelected(true);	break;
						case 4:		radioButtonRight.setSelected(true);		break;
						default:	radioButtonLeft.setSelected(true);		break;
					}
				}
				
				// Compared with equals against the color last set from a matching element; a
				// difference greys out the panel so applyChanges skips it.
				if(i != 0 && !this.fontColor.getFixedColor().equals(editSelected.getFontColor()))
				{
					this.fontColor.setEnabled(false);
				}
				else
				{
					this.fontColor.setFixedColor(editSelected.getFontColor());
				}

				if(i != 0 && !this.borderColor.getFixedColor().equals(editSelected.getBorderColor()))
				{
					this.borderColor.setEnabled(false);
				}
				else
				{
					this.borderColor.setFixedColor(editSelected.getBorderColor());
				}
								
				// The numbers are compared exactly, so any difference at all disables the width
				// field.
				if(i != 0 && this.borderWidth.getNumber() != editSelected.getBorderWidth())
				{
					this.borderWidth.setEnabled(false);
				}
				else
				{
					this.borderWidth.setNumber(editSelected.getBorderWidth());
				}

				if(i != 0 && editSelected.isTransparent() != this.checkBoxTransparent.isSelected())
				{
					this.checkBoxTransparent.setEnabled(false);
				}
				else
				{
					this.checkBoxTransparent.setSelected(editSelected.isTransparent());
				}

				// A differing background also disables the transparent box. applyChanges writes
				// the background only through that box, so each element keeps its own background.
				if(i != 0 && !this.backgroundColor.getFixedColor().equals(editSelected.getBackground()))
				{
					this.backgroundColor.setEnabled(false);
					this.checkBoxTransparent.setEnabled(false);
				}
				else
				{
					this.backgroundColor.setFixedColor((editSelected.getBackground()));
				}
				
				if(i != 0 && editSelected.isDrawLine() != this.checkDrawLine.isSelected())
				{
					this.checkDrawLine.setEnabled(false);
				}
				else
				{
					this.checkDrawLine.setSelected(editSelected.isDrawLine());
				}
			}
		} 
		catch (Exception e) 
		{
			// Any exception while filling the controls is shown in an error dialog, and the panel
			// keeps whatever state it reached.
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}
	
	/**
	 * For every selected element, writes each control that is still enabled and then calls
	 * contentPaint((byte) 1) on it. Disabled controls mark values that differed and are skipped.
	 */
	public void applyChanges() 
	{
		for(PlotWindowInterface window: selectedWindows)
		{
			PlotEditInterface element = (PlotEditInterface) window;
			
			if(this.checkBoxAutoText.isEnabled())
			{
				element.setAutoText(this.checkBoxAutoText.isSelected());
			}
			
			if(this.textArea.isEnabled())
			{
				element.setFloatText(this.textArea.getText(), false);
			}
			
			// radioButtonNone stands for the whole shape group and radioButtonLeft for the
			// alignment group. enableRadioButtons switches all seven together, so both settings
			// are applied or both are skipped.
			if(this.radioButtonNone.isEnabled())
			{
				element.setShapeType(this.getShapeType());
			}
			
			if(this.radioButtonLeft.isEnabled())
			{
				element.setTextAlignment(this.getTextAlignment());
			}
			
			if(this.fontColor.isEnabled())
			{
				element.setFontColor(this.fontColor.getFixedColor());
			}
			
			if(this.borderColor.isEnabled())
			{
				element.setBorderColor(this.borderColor.getFixedColor());
			}
					
			if(this.borderWidth.isEnabled())
			{
				// The field's number is narrowed to float before it is set.
				element.setBorderWidth((float)this.borderWidth.getNumber());
			}
			
			// Only this box's enabled state gates the background: checked sets a null background,
			// unchecked sets the background color field's value.
			if(this.checkBoxTransparent.isEnabled())
			{
				if(this.checkBoxTransparent.isSelected())
				{
					element.setBackground(null);
				}
				else
				{
					element.setBackground(this.backgroundColor.getFixedColor());
				}
			}
			
			if(this.checkDrawLine.isEnabled())
			{
				element.setDrawLine(this.checkDrawLine.isSelected());
			}
			
			element.contentPaint((byte) 1);
		}
	}
	
	/**
	 * Covers both the shape group and the alignment group.
	 */
	private void enableRadioButtons(boolean enable)
	{
		radioButtonNone.setEnabled(enable);
		radioButtonRect.setEnabled(enable);
		radioButtonEllipse.setEnabled(enable);
		radioButtonLine.setEnabled(enable);
		radioButtonLeft.setEnabled(enable);
		radioButtonCenter.setEnabled(enable);
		radioButtonRight.setEnabled(enable);
	}
	
	/**
	 * Returns 1, 2 or 3 for Rectangle, Ellipse or Line, and -1 when None or nothing is selected.
	 * The constructor's comparisons and setShapeType use these same codes.
	 */
	private byte getShapeType()
	{
		if(radioButtonRect.isSelected())
		{
			return 1;
		}
		else if(radioButtonEllipse.isSelected())
		{
			return 2;
		}
		else if(radioButtonLine.isSelected())
		{
			return 3;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Returns 2, 0 or 4 for Left, Center or Right, and 2 when nothing is selected, matching the
	 * constructor's default case.
	 */
	private byte getTextAlignment()
	{
		if(radioButtonLeft.isSelected())
		{
			return 2;
		}
		else if(radioButtonCenter.isSelected())
		{
			return 0;
		}
		else if(radioButtonRight.isSelected())
		{
			return 4;
		}
		else
		{
			return 2;
		}
	}

	/**
	 * Stacks five titled sections in rows 0 to 4 of this panel: text, border shape, alignment,
	 * colors and other settings. Only the last has weight 1.0, so it takes any extra space.
	 */
	private void jbInit() throws Exception
	{
		JScrollPane scrollPane = new JScrollPane();
		
		fontColor.setText("Foo");
		borderColor.setText("Foo");
		backgroundColor.setText("Foo");
		
		JPanel textPanel = new JPanel(new GridBagLayout());
		textPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Text"));

		// The text area sits in a scroll pane with a preferred size of 100 by 100, and weights of
		// 1.0 let it grow inside its section.
		scrollPane.setPreferredSize(new Dimension(100,100));
		scrollPane.getViewport().add(textArea);
		textPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));
		textPanel.add(checkBoxAutoText, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		textPanel.add(checkDrawLine, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		this.add(textPanel, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		JPanel borderAppear = new JPanel(new GridBagLayout());
		borderAppear.setBorder(EvinceBorderFactory.createEvinceBorder("Border shape"));
		borderAppear.add(radioButtonNone, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		borderAppear.add(radioButtonRect, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		borderAppear.add(radioButtonEllipse, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		borderAppear.add(radioButtonLine, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		// The button group keeps at most one shape selected; with none selected, getShapeType
		// returns -1.
		ButtonGroup borderGroup = new ButtonGroup();
		borderGroup.add(radioButtonNone);
		borderGroup.add(radioButtonRect);
		borderGroup.add(radioButtonEllipse);
		borderGroup.add(radioButtonLine);
		this.add(borderAppear, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		JPanel textAppear = new JPanel(new GridBagLayout());
		textAppear.setBorder(EvinceBorderFactory.createEvinceBorder("Text alignment"));
		textAppear.add(radioButtonLeft, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		textAppear.add(radioButtonCenter, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		textAppear.add(radioButtonRight, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		ButtonGroup selectGroup = new ButtonGroup();
		selectGroup.add(radioButtonLeft);
		selectGroup.add(radioButtonCenter);
		selectGroup.add(radioButtonRight);
		this.add(textAppear, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		JPanel colorPanel = new JPanel(new GridBagLayout());
		colorPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Color"));
		colorPanel.add(new JLabel("Text"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so each color field fills the rest
		// of its row.
		colorPanel.add(fontColor, new GridBagConstraints(1, 0, 0, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		colorPanel.add(new JLabel("Border"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		colorPanel.add(borderColor, new GridBagConstraints(1, 1, 0, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		colorPanel.add(new JLabel("Background"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		colorPanel.add(backgroundColor, new GridBagConstraints(1, 2, 0, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		// The transparent box is given cell (1, 2), the same cell as backgroundColor.
		colorPanel.add(checkBoxTransparent,new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		this.add(colorPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(EvinceBorderFactory.createEvinceBorder("Other settings"));
		this.add(panel, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		panel.add(new JLabel("Border width"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		// The width field uses gridwidth 0 (REMAINDER) and weight 1.0, so it stretches across the
		// section.
		panel.add(borderWidth, new GridBagConstraints(1, 0, 0, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
	}
}
