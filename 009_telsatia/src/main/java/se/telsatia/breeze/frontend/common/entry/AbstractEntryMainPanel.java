package se.telsatia.breeze.frontend.common.entry;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.map.common.SwingTimer;

/**
 * The abstract parent class for all Main panels. A Main panel shows a collection of entries
 * (preferably of the same type) and details about the highlighted/selected Entry.
 */
public abstract class AbstractEntryMainPanel extends JPanel implements EntryPanelInterface {

    /**
     * The current frame.
     */
    protected BreezeFrame frame;
    /**
     * Created on the first setDirty(true) and kept until cleanUpChild; it is not stopped when
     * dirty goes back to false.
     */
    private SwingTimer refreshTimer = null;

    /**
     * Dirty flag, used to show if MainPanel has been modified, i.e. should be saved/updated.
     */
    protected boolean dirty;
    
    /**
     * The entry currently being shown/active.
     */
    protected Object entry;
    
    /**
     * The view class that this mainpanel will show data for.
     */
    protected ViewClass internalViewClass;

	private boolean hascleanup = false;
    
    /**
     * Create an instance of this class, with given parent frame.
     * @param frame parent frame (usually BreezeFrame window)
     */
    public AbstractEntryMainPanel(BreezeFrame frame) {
        this.frame = frame;

        // Shift+Left and Shift+Right are bound to empty actions, which takes these keys away from
        // bindings on ancestor components.
        registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,InputEvent.SHIFT_DOWN_MASK), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        
        registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,InputEvent.SHIFT_DOWN_MASK), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    /**
     * Get the currently selected/shown Entry object.
     * @return Entry object currently shown/active
     */
    public Object getEntry() {
        return entry;
    }

    /**
     * Get the current parent frame.
     * @return parent frame
     */
    public BreezeFrame getFrame() {
        return frame;
    }

    /**
     * Get the dirty flag.
     * @return true if it has been modified (and should be saved), otherwise false
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Set a modification flag for the MainPanel. When set, a refresh timer is started
     * that re-shows the selected entry while the panel is dirty.
     * @param dirty
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // At most one timer is made; later calls only flip the flag, which the timer checks on
        // each tick.
        if(dirty && refreshTimer==null){
    		int interval = 500;
			refreshTimer = new SwingTimer(interval, e -> {
				// Every 500 ms the selected entry is shown again while the panel stays dirty.
				if(isDirty()){
					showSelectedEntry(false);
				}
			},true);
    		refreshTimer.start();
    	}
    }

    /**
     * Cleanup call to clean up any resources used, like listeners etc. Removes all children,
     * detaches this panel from its parent, hides it and then calls <code>cleanUpChild()</code>.
     * <p>
     * <i>Subclasses cannot override this method, instead
     * implement <code>cleanUpChild()</code></i>
     */
     @Override
    public final synchronized void cleanUp() {
    	// A second call does nothing, so cleanUpChild runs once even if cleanUp is called again.
    	if(hascleanup){
    		return;
    	}
        removeAll();
        if(getParent()!=null){
        	getParent().remove(this);
        }
        setVisible(false);
        // Set before cleanUpChild, so a call to cleanUp from inside cleanUpChild returns at once.
        hascleanup = true;
        cleanUpChild();
    }
     
    /**
     * Cleanup call for child panel, handling timers etc.
     */
     protected void cleanUpChild(){
        // Overrides should call this so the refresh timer is stopped.
        if(refreshTimer!=null){
    		refreshTimer.stop();
    		refreshTimer=null;
    	}
     }
    
    /**
     * Get Entry that is currently <i>highlighted</i>/<i>selected</i>
     * @return the current Entry
     */
    protected abstract Object getSelectedEntry();

    /**
     * Register a key stroke for an Action on this MainPanel.
     * The key stroke is activated only when the main panel is active
     * (e.g. not an entry above in the view hierarchy tree).
     * @param keyStroke
     * @param action
     */
    protected void registerKeyAction(KeyStroke keyStroke, Action action) {
        registerKeyAction(this, keyStroke, action);
    }

    /**
     * Register a key stroke for an Action on a JComponent.
     * The key stroke is activated only when the main panel is active
     * (e.g. not an entry above in the view hierarchy tree).
     * @param component
     * @param keyStroke
     * @param action
     */
    public static void registerKeyAction(JComponent component, KeyStroke keyStroke, Action action) {
        // Bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the key fires while focus is anywhere
        // inside the component.
        InputMap inputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The key name comes from the input map size, so each new binding usually gets its own
        // name; the same keystroke registered twice is replaced in the input map and leaves the
        // old action in the action map.
        Object actionKeyMap = "Input_" + inputMap.size();
        inputMap.put(keyStroke, actionKeyMap);
        ActionMap actionMap = component.getActionMap();
        actionMap.put(actionKeyMap, action);
    }
    
	public ViewClass getViewClass() {
		return internalViewClass;
	}
}
