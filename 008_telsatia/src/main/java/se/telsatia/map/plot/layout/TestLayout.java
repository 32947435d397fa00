/*
 * Shows a Scatter2D plot in a 600 by 600 frame, with the plot's first toolbar above it and a "Save
 * and Open" button below, as a round trip of plot persistence. Without saved properties the
 * constructor builds a small random data set and a new plot from it. With saved properties it
 * rebuilds the plot from a property stream instead. The button writes the current plot into
 * test.map, reads the file back and opens a second frame from what was read, so each press adds
 * another window.
 */
package se.telsatia.map.plot.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.Smiles;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;

public class TestLayout extends JFrame 
{
	/**
	 * The constructor sets this before jbInit, which adds it to the content pane; the save button
	 * writes it out.
	 */
	private Scatter2D scatter2D;
	public static void main(String[] args)
	{
		try 
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} 
		catch (Exception e) 
		{
			ErrorHandler.logAndReportException(e);
		}
		
		// Passing both arguments as null takes the constructor branch that builds demo data
		// instead of reading a stream.
		new TestLayout(null, null);
	}
	
	public TestLayout(RandomInputStream in, MapProperty layoutProperties)
	{
		try 
		{
			// Main_GUI and Project_GUI are created before any plot, because the Scatter2D
			// constructor and setCreated both take project_GUI.getPlot_GUI().
			new Main_GUI(true);
			Project_GUI project_GUI = new Project_GUI("", 0);
			ExtClassLoader.findExtendedLibrariesByClassDir();
			
			if(layoutProperties == null)
			{
				// The case and the matrix are both 5 rows by 2 columns, so the fill loop below
				// writes 10 random values and 5 strings.
				Case tmpCase = new Case(5,2);
				MVmatrix tmpMat = new MVmatrix(5, 2, "test");
				tmpCase.setOriginalMatrix(tmpMat);

				Smiles smiles = (Smiles) tmpCase.getDataInfo(0).getGroupColumnByType(8);
				smiles.addColumn("smiles");

				InnerColumnString iCol = smiles.getPrimaryColumn();
				
				
				// Seed 0 makes the generated values the same on every run.
				Random rand = new Random(0);
				
				for(int i = 0; i < tmpMat.getN(); i++)
				{
					iCol.setValue(i, "c1ccc(cc1)CN");
					
					for(int k = 0; k < tmpMat.getK(); k++)
					{
						tmpMat.setValue(i,k,rand.nextDouble());
					}
				}
				
				PlotInit plotInit = new PlotInit(tmpMat);
				plotInit.setDataTreeInterface(tmpMat);
				
				scatter2D = new Scatter2D(project_GUI.getPlot_GUI(), plotInit);
			}
			else
			{
				// Reads the plot back under the name the save button wrote it with; the listener
				// closes in only after this constructor returns.
				scatter2D = (Scatter2D) layoutProperties.resolveNodeFromName(in, "scatter2D");
			}
			
			jbInit();
			this.setSize(600, 600);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			
			scatter2D.setCreated(project_GUI.getPlot_GUI(), false);
		} 
		catch (Exception e) 
		{
			ErrorHandler.logAndReportException(e);
		}
	}
	
	private void jbInit() throws Exception
	{
		JPanel jPanel = (JPanel) this.getContentPane();
		jPanel.setLayout(new BorderLayout());
		jPanel.add(scatter2D, BorderLayout.CENTER);
		
		Vector tools = new Vector<>();
		scatter2D.getToolbars(tools);
		// Only the first toolbar returned is shown. An empty vector makes elementAt throw, and the
		// constructor's catch reports that.
		jPanel.add((Component) tools.elementAt(0), BorderLayout.NORTH);
		
		JButton button = new JButton("Save and Open");
		button.addActionListener(new ActionListenerTest());
		JPanel jp = new JPanel();
		jp.add(button);
		jPanel.add(jp, BorderLayout.SOUTH);
	}
	
	class ActionListenerTest implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			try 
			{
				File file = new File("test.map");
				
				RandomOutputStream out = new RandomOutputStream(file, false, null);
				byte fileTypeIdentifier = 8;
				// The steps run in this order: header, index table, start index, property block,
				// end index, database id, then the index table again, so the last table is written
				// after every set call.
				out.writeHeader(fileTypeIdentifier);
				out.writeIndexTable();
				out.setStartIndex(fileTypeIdentifier, out.getFilePointer());
				
				out.beginProperty("TestLayout");
				
				out.writePropertyNode("scatter2D", scatter2D);
			
				out.endProperty();

				out.setEndIndex(fileTypeIdentifier, out.getFilePointer());
				out.setDatabaseID(5); //OBS we write a dummy databaseID
				out.writeIndexTable();
				out.close();
				
				// The file is read back using the block name given to beginProperty, and the
				// resulting properties open a new frame.
				RandomInputStream in = new RandomInputStream(file, null);
				in.readFileFramework(true);
				MapProperty mapProperty = in.readProperties("TestLayout");
				new TestLayout(in, mapProperty);
				in.close();
			} 
			catch (IOException e1) 
			{
				ErrorHandler.logAndReportException(e1);
			}
		}
	}
}
