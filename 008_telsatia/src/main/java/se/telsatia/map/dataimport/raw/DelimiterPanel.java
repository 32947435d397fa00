package se.telsatia.map.dataimport.raw;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.EvinceBorderFactory;

/**
 * Panel for importing a text document.<br>
 * Here you can select a Delimiter for the file and see a preview of the result.
 */
public class DelimiterPanel extends CleanUpPanel {
	private final JRadioButton checkTab = new JRadioButton("Tab (tab)");
	private final JRadioButton checkSpace = new JRadioButton("Space (\" \")");
	private final JRadioButton checkComma = new JRadioButton("Comma (\",\")");
	private final JRadioButton checkLine = new JRadioButton("Line (\"-\")");
	private final JRadioButton checkColon = new JRadioButton("Colon (\":\")");
	private final JRadioButton checkSemiColon = new JRadioButton("Semi-Colon (\";\")");
	private final JCheckBox checkTCAD = new JCheckBox("<html>Treat consecutive<br>delimiters as one</html>");
	private JTable previewTable = new JTable();
	private TextImportModel model;
	/**
	 * Set while buttons are selected in code so the listeners do not react to those changes.
	 */
	private boolean noaction = false;
	
	/**
	 * Index into TextImportModel.DELIMITERS, 0 to 5 in button order; -1 means no delimiter chosen
	 * yet.
	 */
	private byte delimiterIndex = -1;
	

	/**
	 * Constructor
	 * @param model
	 */
	public DelimiterPanel(TextImportModel model){
		super(DelimiterPanel.class.getSimpleName(), new BorderLayout());
		this.model = model;
		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
		radioPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Delimiters"));
		
		DelCheckListener listener = new DelCheckListener();
		checkTab.addItemListener(listener);
		checkSpace.addItemListener(listener);
		checkComma.addItemListener(listener);
		checkLine.addItemListener(listener);
		checkColon.addItemListener(listener);
		checkSemiColon.addItemListener(listener);
		
		// Changing this option runs detection again without replacing the chosen delimiter, then
		// repaints the preview.
		checkTCAD.addItemListener(evt -> {
			if(!noaction){
				analyzeDelimiter(false);
				updatePreviewTable();
			}
		});
		
		add(radioPanel, BorderLayout.WEST);
		
		JScrollPane scroll = new JScrollPane();
		scroll.setOpaque(false);
		add(scroll, BorderLayout.CENTER);
		
		scroll.setBorder(EvinceBorderFactory.createEvinceBorder("Preview"));
		previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		previewTable.setEnabled(false);
		previewTable.getTableHeader().setReorderingAllowed(false);
		scroll.setViewportView(previewTable);
		scroll.getViewport().setOpaque(false);
		
		radioPanel.add(checkTab);
		radioPanel.add(checkSpace);
		radioPanel.add(checkComma);
		radioPanel.add(checkLine);
		radioPanel.add(checkColon);
		radioPanel.add(checkSemiColon);
		
		radioPanel.add(new JLabel(" "));
		radioPanel.add(checkTCAD);
		radioPanel.add(Box.createVerticalGlue());
		
		// The group makes the delimiter buttons mutually exclusive; the checkbox stays outside it.
		ButtonGroup group = new ButtonGroup();
		group.add(checkTab);
		group.add(checkComma);
		group.add(checkLine);
		group.add(checkSpace);
		group.add(checkColon);
		group.add(checkSemiColon);
	}
	
	
	/**
	 * @param replace Use the detected delimiter and select its button
	 */
	public void analyzeDelimiter(boolean replace){
		// Guard on so the setSelected calls below do not fire the listener and overwrite
		// delimiterIndex.
		noaction = true;
		byte val = model.analyzeDelimiter(checkTCAD.isSelected());
		if(replace){
			delimiterIndex = val;
			// Values outside 0 to 5 leave the buttons unchanged but still store the value in
			// delimiterIndex.
			switch(delimiterIndex){
			case 0:
				checkTab.setSelected(true);
				break;
			case 1:
				checkSpace.setSelected(true);
				break;
			case 2:
				checkComma.setSelected(true);
				break;
			case 3:
				checkLine.setSelected(true);
				break;
			case 4:
				checkColon.setSelected(true);
				break;
			case 5:
				checkSemiColon.setSelected(true);
				break;
			}
		}	
		// Reset without try/finally; if detection throws, the guard stays set and the listeners
		// stay silent.
		noaction = false;
	}
	
	/**
	 * @return Return the delimiter as a Byte value. Returns -1 if there is no valid value
	 */
	public byte getDelimiterIndex(){
		return delimiterIndex;
	}
	
	/**
	 * @param addLB Automatically adds the line break character "\n"
	 * @return Return the delimiter as a RegExp String (to be embeded in larger RegExp classes)
	 */
	public String getDelimiterRegExp(boolean addLB){
		StringBuilder sb = new StringBuilder();
		// An out-of-range index adds no delimiter, so the result may be only the line break part
		// or empty.
		if(delimiterIndex >= 0 && delimiterIndex < TextImportModel.DELIMITERS.length){
			sb.append(TextImportModel.DELIMITERS[delimiterIndex]);
			if(checkTCAD.isSelected()){
				// "+" makes a run of delimiters match as one, e.g. two tabs count as a single
				// separator.
				sb.append("+");
			}
		}
		if(addLB){
			// Adds an alternative so a line break also separates fields.
			sb.append("|\n");
		}
		return sb.toString();
	}
	
	/**
	 * @return Return the TableModel used by the PreviewTable
	 */
	public TableModel getTableModel(){
		return previewTable.getModel();
	}
	
	/**
	 * @param def The delimiter represented as an String. This String could be equals one of the
	 * following values (values within parenthesis): Tab ("tab" or "\t"), Space ("space" or " "), 
	 * Comma ("comma" or ","), Line ("line" or "-"), Colon ("colon" or ":"), Semi-Comma ("semicomma" or ";")
	 */
	public void setDelimiter(String def){
		// Names are case-insensitive, single characters must match exactly. An unknown string
		// leaves the index as it was, and a null argument throws. Buttons are not updated here.
		if(def.equalsIgnoreCase("tab") || def.equals("\t")){
			delimiterIndex = (byte)0;
		}else if(def.equalsIgnoreCase("space") || def.equals(" ")){
			delimiterIndex = (byte)1;
		}else if(def.equalsIgnoreCase("comma") || def.equals(",")){
			delimiterIndex = (byte)2;
		}else if(def.equalsIgnoreCase("line") || def.equals("-")){
			delimiterIndex = (byte)3;
		}else if(def.equalsIgnoreCase("colon") || def.equals(":")){
			delimiterIndex = (byte)4;
		}else if(def.equalsIgnoreCase("semicomma") || def.equals(";")){
			delimiterIndex = (byte)5;
		}
	}

	@Override
	public void setEnabled(boolean newStatus){
		// Enables or disables each control as well, since disabling the panel alone does not reach
		// its children.
		super.setEnabled(newStatus);
		checkTab.setEnabled(newStatus);
		checkSpace.setEnabled(newStatus);
		checkComma.setEnabled(newStatus);
		checkLine.setEnabled(newStatus);
		checkColon.setEnabled(newStatus);
		checkSemiColon.setEnabled(newStatus);
		checkTCAD.setEnabled(newStatus);
	}
	
	/**
	 * @param model The new TableModel to be used by the PreviewTable
	 */
	public void setTableModel(TableModel model){
		previewTable.setModel(model);
	}
	
	/**
	 * @return Returns whether Multiple Delimiters should be treated as one
	 */
	public boolean treatConsecutiveDelimitersAsOne(){
		return checkTCAD.isSelected();
	}
	
	/**
	 * Tells the PreviewTable to repaint
	 */
	public void updatePreviewTable(){
		previewTable.repaint();
	}

	@Override
	protected void cleanUpChild() {
		// Drops references on cleanup; the panel must not be used after this.
		model = null;
		previewTable = null;
	}
	
	/**
	 * This class is used as an ItemListener for the JRadioButtons.
	 * It will be added to all buttons, detect which one the user
	 * selected and update the delimiter and the preview.
	 */
	private class DelCheckListener implements ItemListener{
		
		/*
		 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Only the selected event is handled, as the group also fires a deselected event for
			// the previous button.
			if(e.getStateChange() == ItemEvent.SELECTED && !noaction){
				
				Object source = e.getSource();
				if(source == checkTab){
					delimiterIndex = (byte)0;
				}else if(source == checkSpace){
					delimiterIndex = (byte)1;
				}else if(source == checkComma){
					delimiterIndex = (byte)2;
				}else if(source == checkLine){
					delimiterIndex = (byte)3;
				}else if(source == checkColon){
					delimiterIndex = (byte)4;
				}else if(source == checkSemiColon){
					delimiterIndex = (byte)5;
				}
				updatePreviewTable();
			}
		}
	}
	
}
