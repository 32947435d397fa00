/*
 * Edits a camera's spectral ROI string: semicolons separating one 1 or 0 per band, or a single 1
 * for all bands. The outer panel shows the string in an input field beside an Edit button. Edit
 * opens a confirm dialog holding a SpectralROIInputPanel, built from the camera's band names and
 * the field's current text. On confirm, the handler reads the panel's band list, joins each band's
 * included flag as 1 or 0 in list order, and puts the result back into the field. Inside the
 * dialog, Include, Include Only and Exclude change the flags of the selected table rows.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectInformationPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;

public class SpectralRoiInputField extends JPanel
{
	/**
	 * Holds the ROI string. The dialog is seeded from its value and writes its result back here;
	 * the listener passed to the constructor observes its changes.
	 */
	private final BreezeInputField inputField;

	public SpectralRoiInputField(BreezeFrame frame, RemoteCamera<? extends RemoteCameraTypeSettingsWithRoi> _camera, String _value, TextActionEvent.TextActionListener _listener)
	{
		super(new GridBagLayout());
		
		setOpaque(false);
		
		inputField = new BreezeInputField("Spectral ROI", _value, "", BreezeInputFieldHelper.Format.OneRow);
		inputField.setLabelWidth(250);
		inputField.setUsage("Spectral region of interest per wave length (example: 0;0;1) - or 1 for all bands");
		inputField.addChangeListener(_listener);
		// The input field fills both directions and takes all spare space; the Edit button goes in
		// the next column, anchored to the top.
		GridBagConstraints c1 = new GridBagConstraints();
		c1.fill=GridBagConstraints.BOTH;
		c1.weighty=1;
		c1.weightx=1;
		c1.insets=new Insets(2,0,0,0);			
		add(inputField,c1);
		
		BreezeButton editButton = new BreezeButton();
		editButton.setPreferredSize(new Dimension(90, 30));
		editButton.setEnabled(true);
		editButton.setText("Edit");
		editButton.setTextFont(new Font("Tahoma", 0, 16)); // NOI18N
		editButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent evt)
			{
				// A fresh panel is built on each click from the field's current value, so text
				// typed into the field is reflected in the table.
				BreezeOptionDialog.showDialog(frame, BreezeType.Settings.getColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Spectral ROI", "", new SpectralROIInputPanel(_camera, inputField.getValue()), null, _e ->
				{
					SpectralROIInputPanel panel = (SpectralROIInputPanel) _e.getBreezeCustomPanel();
					StringBuilder sb = new StringBuilder();
					// Output follows wList order, not the table's sort order. Example: three bands
					// with the first and third included give "1;0;1". With no bands the string is
					// empty.
					for (SelectWavelengthPanelStep.WavelengthClass wc : panel.getwList())
					{
						if (sb.length() > 0)
							sb.append(";");
						sb.append(wc.isIncluded() ? "1" : "0");
					}
					inputField.setTextAndTrigger(sb.toString());
				});
			}
		});
		
		c1 = new GridBagConstraints();
		c1.gridx=1;
		c1.anchor=GridBagConstraints.NORTH;
		c1.insets=new Insets(0,10,0,10);			
		add(editButton,c1);
	}
	
	/**
	 * Dialog body: a toolbar row above a sortable, multi-select band table, with an information
	 * panel to its right.
	 */
	public static class SpectralROIInputPanel extends AbstractBreezeCustomPanel
    {
        private final BreezeTablePanel wavelengthTablePanel;
        private final SelectInformationPanel selectInformationPanel;
        /**
         * One WavelengthClass per camera band, in band order. Each entry's index is its position
         * both here and in the ROI string, and this list is what the confirm handler reads.
         */
        private final ArrayList<SelectWavelengthPanelStep.WavelengthClass> wList;
        private final BreezeTextField inputTextField;
        
        public SpectralROIInputPanel(RemoteCamera<? extends RemoteCameraTypeSettingsWithRoi> _camera, String _value)
		{
        	super(null);
            wavelengthTablePanel = new BreezeTablePanel();
            selectInformationPanel = new SelectInformationPanel();
            wList = new ArrayList<>();

            setLayout(new java.awt.GridBagLayout());

            setOpaque(false);

            JPanel toolBarPanel = new JPanel(new java.awt.FlowLayout(FlowLayout.LEFT));
            toolBarPanel.setOpaque(false);

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 0);
            add(toolBarPanel, gridBagConstraints);

            toolBarPanel.add(EntryMainHelper.createButton("Include", "include", () -> changeIncluded(true, false)));
            toolBarPanel.add(EntryMainHelper.createButton("Include Only", "include", () -> changeIncluded(true, true)));
            toolBarPanel.add(EntryMainHelper.createButton("Exclude", "exclude", () -> changeIncluded(false, false)));

            wavelengthTablePanel.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            // The table model is given a function that returns 0 for every band index.
            wavelengthTablePanel.initTable(new SelectWavelengthPanelStep.WavelengthTableModel(false,(index) -> 0F), null, false);

            wavelengthTablePanel.setSortable(true);

            wavelengthTablePanel.addRowHeader();

            // Interval changes in column 0 refresh the information panel.
            wavelengthTablePanel.addIntervalListener(new int[]
            {
                0
            }, () -> selectInformationPanel.updateInformation(wavelengthTablePanel));

            wavelengthTablePanel.getScrollPane().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            
            wavelengthTablePanel.getTable().getSelectionModel().addListSelectionListener((e) ->
            {
            });

            // Example: value "1;0" with three bands includes band 0, excludes band 1, and leaves
            // band 2 at the WavelengthClass default. Exactly "1" includes every band rather than
            // only the first.
            String[] values = _value.split(";");
            boolean includeBands = _value.equals("1");

            BandNames bandNames = _camera.settings.getAllBandNames();
			for (int i=0; i< bandNames.size(); i++)
			{
				// The index is wList.size() before the add, which equals i, so indices match band
				// positions.
				SelectWavelengthPanelStep.WavelengthClass wc=new SelectWavelengthPanelStep.WavelengthClass(bandNames.getFormated(i),wList.size());
				if (includeBands)
					wc.setIncluded(true);
				else if (wc.index < values.length)
					wc.setIncluded(values[wc.index].trim().equals("1"));
				wList.add(wc);
			}
			
            // The first band starts selected; the selection is null when the camera reports no
            // bands.
            wavelengthTablePanel.setTableList(wList, wList.isEmpty() ? null : wList.get(0));

            selectInformationPanel.updateInformation(wavelengthTablePanel);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
            add(wavelengthTablePanel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
            add(selectInformationPanel, gridBagConstraints);

			inputTextField = new BreezeTextField();

			// The dialog is sized to half the width and 85% of the height, relative to the frame.
			BreezeFrame.setRelativeSize(this,0.5,0.85);
		}

        /**
         * With only set, every row is cleared first, so Include Only leaves just the selected rows
         * included. Rows are read through column 0 of the table, covering all of them whatever the
         * sort. The selected rows then get the new flag, and the table and information panel are
         * refreshed.
         */
        private void changeIncluded(boolean included, boolean only)
        {
            if (only)
            {
                // Set all to not included
                JTable table = wavelengthTablePanel.getTable();
                for (int i = 0; i < table.getRowCount(); i++)
                {
                    BreezeIntervalClass bandClass = (BreezeIntervalClass) table.getValueAt(i, 0);
                    bandClass.setIncluded(false);
                }
            }

            //Apply to all selected
            for (Object object : wavelengthTablePanel.getSelectedValues())
            {
                BreezeIntervalClass bandClass = (BreezeIntervalClass) object;
                bandClass.setIncluded(included);
            }

            wavelengthTablePanel.repaint();

            selectInformationPanel.updateInformation(wavelengthTablePanel);
        }
		
		@Override
		public boolean usePreferredSize()
		{
			return true;
		}
		
		/**
		 * Returns the text field's contents; the outer confirm handler reads getwList instead of
		 * this result.
		 */
		@Override
		public Object getResult()
		{
			return inputTextField.getText();
		}

		/**
		 * Returns the list itself rather than a copy.
		 */
		public ArrayList<SelectWavelengthPanelStep.WavelengthClass> getwList()
		{
			return wList;
		}
    }

}
