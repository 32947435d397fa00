/*
 * Builds a fixed toolbar of buttons that act on an axis plot's rubberband selection and on its
 * data set. Include and exclude send the selection to the rubberband. Train and test appear only
 * for observation data. Apply Changes updates the data set, and save and exit act on the project
 * and the main window. The data set and data info are read once in the constructor and held by the
 * listeners.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.TextIcon;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;

/**
 * Toolbar with actions on the rubberband selection of an axis plot
 */
public class ActionToolbar extends CleanUpToolBar implements GlobalMessageInterface{
	
	//========================================================================
	// Variables
	//========================================================================
	//buttons
	private final JFlatButton buttonSave = new JFlatButton();
	/**
	 * The buttons are created with the object but join the toolbar only if the constructor adds
	 * them, so train and test may stay outside it.
	 */
	private final JFlatButton buttonInclude = new JFlatButton();
	private final JFlatButton buttonExclude = new JFlatButton();
	private final JFlatButton buttonTrain = new JFlatButton();
	private final JFlatButton buttonTest = new JFlatButton();
	private final JFlatButton buttonApplyChanges = new JFlatButton();
	private final JFlatButton buttonExit = new JFlatButton();
	/******************************** Constructor *******************************/
	public ActionToolbar(final AxisPlotRubberband axisPlotRubberband, ButtonGroup buttonGroup){
		// Both values are captured by the listeners, so the buttons keep acting on the data set
		// and data info present when the toolbar was built.
		DataSet ds = axisPlotRubberband.getDataSet();
		AbstractDataInfo adi = axisPlotRubberband.getDataInfo();
		
		/*** include button ***/
		buttonInclude.setToolTipText("Include Selected Rows");
		buttonInclude.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/inc.png")));
		buttonInclude.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// true means include; the exclude button passes false to the same method.
				axisPlotRubberband.includeExclude(true);
			}
		});
		
		/*** exclude button ***/
		buttonExclude.setToolTipText("Exclude Selected Rows");
		buttonExclude.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/exc.png")));
		buttonExclude.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				axisPlotRubberband.includeExclude(false);
			}
		});
		
		/*** Toolbar ***/
		setBorder(null);
		// Not floatable, so the toolbar cannot be dragged out of its container.
		setFloatable(false);
		addSeparator();
		add(buttonInclude);
		add(buttonExclude);
		
		/*** Train-Test buttons ***/
		if (adi instanceof ObservationInfo){
			/*** train button ***/
			buttonTrain.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// The same data set and info are passed back with true, which sets the train
					// case.
					axisPlotRubberband.setTrainTest(ds, adi, true);
				}
			});
			buttonTrain.setIcon(new TextIcon("Tr", Color.black));
			
			/*** test button ***/
			buttonTest.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// false sets the test case on the same selection.
					axisPlotRubberband.setTrainTest(ds, adi, false);
				}
			});
			buttonTest.setIcon(new TextIcon("Te", Color.black));
			
			/*** add in toolbar ***/
			addSeparator();
			add(buttonTrain);
			add(buttonTest);
		}
		
		/*** Apply Changes button ***/
		buttonApplyChanges.setToolTipText("Apply Changes");
		buttonApplyChanges.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/update.png")));
		buttonApplyChanges.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// doUpdate is called with null, so the update is not tied to a given caller.
				ds.doUpdate(null);
			}
		});
		
		/*** add in toolbar ***/
		addSeparator();
		add(buttonApplyChanges);
		
		/*** save button ***/
		buttonSave.setToolTipText("Save Project");
		buttonSave.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png")));
		buttonSave.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Saves the project that owns the data set, passing null and three false flags.
				ds.getProject_GUI().save(null, false, false, false);
			}
		});
		
		/*** exit button ***/
		buttonExit.setToolTipText("Exit");
		buttonExit.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/close.png")));
		buttonExit.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Closes the application's main window through its shared instance, not just this
				// plot.
				Main_GUI.get().thisWindowClosing();
			}
		});
		
		// The final group follows Apply Changes, giving the order include/exclude, train/test when
		// present, apply, then save and exit.
		addSeparator();
		add(buttonSave);
		add(buttonExit);	
	}
	/******************************** Methods *******************************/
	protected void cleanUpChild() {
	}
}
