/*
 * Builds a non-floating toolbar for a 3D plot with a rotate toggle and a drop-down of seven
 * view-reset buttons, and exchanges byte messages with other components. A pressed reset button,
 * or a menu item tied to one, reaches a shared listener that parses the button's action command as
 * a byte and hands it to the renderer's resetView. Toggling rotate switches renderer rotation on
 * or off, and when switched on it posts ROTATE3D through the float plot window. Incoming messages
 * take the other path: SendGlobalMessage maps each code to the control it selects, without calling
 * the renderer itself.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatButtonComboBox;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.axisplot.FloatPlotWindow;

public class Plot3DToolbar extends CleanUpToolBar implements
		GlobalMessageInterface {

	/**
	 * When this is null, PostGlobalMessage drops outgoing messages.
	 */
	private final FloatPlotWindow floatPlotWindow;
	private final FloatWindowPlot3D.PlotRenderer renderer;
	/**
	 * The caller supplies this group and rotate3D joins it, so selecting another member of the
	 * group deselects rotation.
	 */
	private final ButtonGroup plotButtonGroup;
	private final JFlatToggleButton rotate3D = new JFlatToggleButton();
	private final JFlatButtonComboBox resetComboBox = new JFlatButtonComboBox();
	private final JFlatButton reset3D = new JFlatButton();
	private final JFlatButton resetXZ = new JFlatButton();
	private final JFlatButton resetXY = new JFlatButton();
	private final JFlatButton resetYZ = new JFlatButton();
	private final JFlatButton resetNegXZ = new JFlatButton();
	private final JFlatButton resetNegXY = new JFlatButton();
	private final JFlatButton resetNegYZ = new JFlatButton();	
	/**
	 * One instance serves all seven reset buttons; each button's action command carries the code
	 * the listener reads.
	 */
	private final ResetListener resetListener = new ResetListener();  
	
	/**
	 * Resolves the pressed control to a JFlatButton, parses its action command as a byte and
	 * passes that to renderer.resetView.
	 */
	class ResetListener implements ActionListener{

		public void actionPerformed(final ActionEvent e) {
			JFlatButton button = null;
			if(e.getSource() instanceof CMenuItem) {
				// A menu item reports its button, which must be a JFlatButton or the cast throws
				// ClassCastException. Any other source leaves button null, and nothing happens.
				button = (JFlatButton)((CMenuItem)e.getSource()).getButton();
			}else if(e.getSource() instanceof JFlatButton) {
				button = (JFlatButton)e.getSource();
			}
			if(button!=null) {
				try {
					// Byte.parseByte throws NumberFormatException for a null, non-numeric or
					// out-of-range command such as "200". In those cases no view reset happens.
					final byte view=Byte.parseByte(button.getActionCommand());
					renderer.resetView(view);
				}catch(NumberFormatException numException) {
					//we get here if we do not have a byte stored in the command;
				}
			}
		}
	}

	/**
	 * These codes serve both as outgoing message values and as the codes stored in action
	 * commands.
	 */
	private static final byte ROTATE3D = 0;
	private static final byte RESET3D = 1;
	private static final byte RESETXZ = 2;
	private static final byte RESETXY = 3;
	private static final byte RESETYZ = 4;
	private static final byte RESETNEGXZ = 5;
	private static final byte RESETNEGXY = 6;
	private static final byte RESETNEGYZ = 7;	

	

	
	public Plot3DToolbar(final FloatPlotWindow floatPlotWindow,
			final FloatWindowPlot3D.PlotRenderer renderer, final ButtonGroup plotButtonGroup) {
		this.floatPlotWindow = floatPlotWindow;
		this.renderer = renderer;
		this.plotButtonGroup = plotButtonGroup;
		jbInit();
	}

	public void PostGlobalMessage(final byte message) {
		if (floatPlotWindow != null) {
			// The first argument is the fixed value 4, and the message byte is passed through
			// unchanged.
			floatPlotWindow.PostGlobalMessage((byte) 4, message);
		}
	}

	/**
	 * Selects the control matching an incoming code and returns 1 for every input. Codes outside 0
	 * to 7 change nothing.
	 */
	public byte SendGlobalMessage(final byte userData) {
		switch (userData) {
		case ROTATE3D:
			rotate3D.setSelected(true);
			break;
		case RESET3D:
			resetComboBox.setSelectedButton(reset3D);
			break;
		case RESETXZ:
			resetComboBox.setSelectedButton(resetXZ);
			break;
		case RESETXY:
			resetComboBox.setSelectedButton(resetXY);
			break;
		case RESETYZ:
			resetComboBox.setSelectedButton(resetYZ);
			break;
		case RESETNEGXZ:
			resetComboBox.setSelectedButton(resetNegXZ);
			break;
		case RESETNEGXY:
			resetComboBox.setSelectedButton(resetNegXY);
			break;
		case RESETNEGYZ:
			resetComboBox.setSelectedButton(resetNegYZ);
			break;			
		}

		return 1;
	}
	
	@Override
	protected void cleanUpChild() {
		
	}

	private void jbInit() {
		// A non-floatable toolbar cannot be dragged out of its container.
		this.setFloatable(false);

		rotate3D.setToolTipText("Rotate 3D");
		rotate3D.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/rotate3D.gif")));
		rotate3D
				.addItemListener(event -> rotate3D_itemStateChanged(event));

		reset3D.setToolTipText("Reset 3D View");
		reset3D.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/reset.gif")));
		reset3D.setActionCommand(Byte.toString(ROTATE3D));
		reset3D.addActionListener(resetListener);
		
		resetYZ.setToolTipText("Show Y-Z plane from -X");
		resetYZ.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/reset.gif")));
		resetYZ.setActionCommand(Byte.toString(RESET3D));
		resetYZ.addActionListener(resetListener);
		
		resetXZ.setToolTipText("Show X-Z plane from -Y");
		resetXZ.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/reset.gif")));
		resetXZ.setActionCommand(Byte.toString(RESETXZ));
		resetXZ.addActionListener(resetListener);
		
		resetXY.setToolTipText("Show X-Y plane from -Z");
		resetXY.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/reset.gif")));
		resetXY.setActionCommand(Byte.toString(RESETXY));
		resetXY.addActionListener(resetListener);
		
		
		resetNegYZ.setToolTipText("Show Y-Z plane from X");
		resetNegYZ.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/reset.gif")));
		resetNegYZ.setActionCommand(Byte.toString(RESETYZ));
		resetNegYZ.addActionListener(resetListener);
		
		resetNegXZ.setToolTipText("Show X-Z plane from Y");
		resetNegXZ.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/reset.gif")));
		resetNegXZ.setActionCommand(Byte.toString(RESETNEGXZ));
		resetNegXZ.addActionListener(resetListener);
		
		resetNegXY.setToolTipText("Show X-Y plane from Z");
		resetNegXY.setIcon(new ImageIcon(AbstractPlot.class
				.getResource("image/reset.gif")));
		resetNegXY.setActionCommand(Byte.toString(RESETNEGXY));
		resetNegXY.addActionListener(resetListener);
		

		// Buttons enter the drop-down in this order, and reset3D is the selection shown at start.
		resetComboBox.addButton(reset3D);
		resetComboBox.addButton(resetXZ);
		resetComboBox.addButton(resetXY);
		resetComboBox.addButton(resetYZ);
		resetComboBox.addButton(resetNegXZ);
		resetComboBox.addButton(resetNegXY);
		resetComboBox.addButton(resetNegYZ);
		resetComboBox.setSelectedButton(reset3D);
		resetComboBox.setToolTipText("View");
		// Only rotate3D joins the shared group; the reset buttons act as plain buttons.
		plotButtonGroup.add(rotate3D);

		addSeparator();

		add(rotate3D, null);
		add(resetComboBox, null);
	}

	private void rotate3D_itemStateChanged(final ItemEvent event) {
		// The renderer receives whether this event is a selection, so a deselection switches
		// rotation off.
		renderer.setCanRotate(event.getStateChange() == ItemEvent.SELECTED);
		// Only turning rotation on is posted as a message; switching it off stays local.
		if (event.getStateChange() == ItemEvent.SELECTED) {
			PostGlobalMessage(ROTATE3D);
		}
	}

}
