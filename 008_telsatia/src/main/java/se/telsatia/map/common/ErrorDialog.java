/*
 * Reports errors to the user and to an error.log settings file, while screening out known noisy
 * exceptions and repeats. Callers go through showErrorDialog or writeErrorLog, and both first ask
 * isFiltered. isFiltered rejects null errors, a list of library failures matched on the top stack
 * frame, and any error equal to the last reported one within 10 seconds. Only an unfiltered error
 * builds an ErrorDialog, which turns the stack trace into strings, fills the inherited report
 * fields and details text, and appends a timestamped block to the log. The error and its time then
 * go into shared static fields that the repeat check reads.
 */
package se.telsatia.map.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.RegisterKeyManager;

public class ErrorDialog extends ReportDialog {
    private static final Logger logger = LoggerFactory.getLogger(ErrorDialog.class);
    /**
     * When set, isFiltered rejects every error, so nothing is shown or logged through the static
     * entry points.
     */
    public static boolean filterall = false;
    /**
     * Stack frames as strings, one per entry; init reads it for the details text and getStackTrace
     * for the report.
     */
    private final Vector<String> errorLog;
    /**
     * Stays null unless the constructor finds a current project with a history view;
     * getAnonymousScript turns null into an empty string.
     */
    private String anonymousScript = null;
    private final JPanel infoPanel = new JPanel(new GridBagLayout());
    /**
     * Toggled by the Details button; false means the detail panel starts hidden.
     */
    private boolean showerrorpanel = false;
    private final JButton detailsButton = new JButton("Details");
    private final JLabel infoLabel = new JLabel();
    /**
     * Last error that was shown or logged, with its time in milliseconds; isFiltered uses both to
     * drop a repeat seen within 10 seconds, and every instance shares them.
     */
    private static Throwable lastError = null;
    private static long lastErrorTime = 0;

    /**
     * Manual harness: sets up the application without showing it, then drives sample exceptions
     * through showErrorDialog.
     */
    public static void main(String[] args) throws Exception {
        Evince.initNoShow();
        RegisterKeyManager keymng = new RegisterKeyManager(UpdateHelper.Product.Evince);
        keymng.parseRegAndVerifyInfoFile();
        ExtClassLoader.findExtendedLibrariesByClassDir();
        // The same exception is raised twice from the same line, so the second has an equal
        // message and stack and is dropped as a repeat if it comes within 10 seconds of the first
        // being recorded.
        for (int i = 0; i <2; i++) {
            try {
                nullPointerException();
            } catch (Exception e) {
                ErrorDialog.showErrorDialog(e);
            }
        }
        try {
            outOfBoundException();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(e);
        }
        try {
            arithmeticExceptionFiltered();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(e);
        }
        (new ReportDialog(null)).setVisible(true);
        // A null error is always filtered, so these calls show no dialog.
        SwingUtilities.invokeAndWait(new ProgressManagerImpl() {
			@Override
			public Object doWork() {
				ErrorDialog.showErrorDialog(null);
				return null;
			}
        });
        SwingUtilities.invokeAndWait(new ProgressManagerImpl(){
			@Override
			public Object doWork() {
		        try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				ErrorDialog.showErrorDialog(null);
				return null;
			}
        });
    }

    /**
     * Both branches show the dialog over Main_GUI.get(). With an active progress manager whose
     * window exists but is not yet visible, it first polls once a second, up to six times, waiting
     * for that window to appear; an interrupt ends the wait early.
     */
    public static void showErrorDialog(Throwable e) {
        ProgressManager pm = ProgressManagerImpl.getProgressManager();
        if (pm == null) {
            showErrorDialog(Main_GUI.get(), e);
        } else {
        	Window avfw = pm.getWindow();
    		if(avfw != null) {
    	    		if(!avfw.isVisible()) {
	    				try {
	    					int i=0;
							for(; i<6 && !avfw.isVisible(); ++i) {
								Thread.sleep(1000);
							}
						} catch (InterruptedException e1) {
						}
    	    		}
    		}
    		showErrorDialog(Main_GUI.get(), e);
        }
    }

    /**
     * Logs the error to the file without showing a dialog, and records it as the last error so a
     * quick repeat is filtered. A filtered but non-null error is still printed between marker
     * lines and passed to ErrorHandler; a null error does nothing.
     */
    public static void writeErrorLog(Throwable e) {
        if (!isFiltered(e)) {
            (new ErrorDialog(null, e)).writeErrorLog();
            lastError = e;
            lastErrorTime = System.currentTimeMillis();
        } else if(e != null) { // Print filtered stack trace
        	System.out.println("#### FOLLOWING STACKTRACE HAS BEEN FILTERED ####");
            ErrorHandler.logAndReportException(e);
        	System.out.println("#### STACKTRACE FILTERED ####");
        }
    }

    /**
     * Integer division by zero throws ArithmeticException before d is assigned, so the print is
     * never reached.
     */
    private static void arithmeticExceptionFiltered() {
    	double d = 1 / 0;
        System.out.println("We never get here "+d);
    }

    /**
     * Two errors count as equal when their messages match (both null counts as a match) and their
     * stack traces have the same length and equal frames in order. The exception class itself is
     * not compared, and a null on either side is never equal.
     */
    private static boolean equals(Throwable t1, Throwable t2) {
        if(t1 != null && t2 != null) {
            if(t1.getMessage() == null ? t2.getMessage() != null : !t1.getMessage().equals(t2.getMessage())) {
            	return false;
            } else {
            	StackTraceElement[] t1st = t1.getStackTrace();
            	StackTraceElement[] t2st = t2.getStackTrace();
            	if(t1st.length != t2st.length ) {
            		return false;
            	} else {
            		for(int i = 0; i < t1st.length; ++i) 
            			if(!t1st[i].equals(t2st[i]))
            				return false;
                    return true;
            	}
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true for errors that are to be neither shown nor logged. Most tests look only at the
     * top stack frame, matching its class name and sometimes its method name, per exception type.
     * Any error without a stack trace counts as filtered.
     */
    private static boolean isFiltered(Throwable e) {
        StackTraceElement[] stackTrace = e == null ? null : e.getStackTrace();
        // Null errors and empty traces stop here, so every later test already has at least one
        // frame to read.
        if(filterall || stackTrace == null || stackTrace.length == 0
        		|| stackTrace[0].getClassName().equals("java.util.ConcurrentModificationException")) {
        	return true;
        }
        if (stackTrace != null && stackTrace.length != 0 
        		&& stackTrace[0].getClassName().equals("javax.swing.plaf.basic.BasicProgressBarUI")
        		) { // Filter all exceptions from the progress bar UI
            return true;
        }
        if(e instanceof ArrayIndexOutOfBoundsException && stackTrace != null && stackTrace.length != 0) {
            if(stackTrace[0].getClassName().equals("java.awt.Container")
            		&& stackTrace[0].getMethodName().equals("getComponent")) {
                return true;
            }
            // A second frame is needed to tell that the Vector call came from a tree node's child
            // lookup.
            if(stackTrace.length > 1 && stackTrace[0].getClassName().equals("java.util.Vector")
            		&& stackTrace[0].getMethodName().equals("elementAt")
            		&& stackTrace[1].getClassName().equals("javax.swing.tree.DefaultMutableTreeNode")
            		&& stackTrace[1].getMethodName().equals("getChildAt")) {
                return true;
            }
            if(stackTrace.length > 1 && stackTrace[0].getClassName().equals("java.util.Vector")
            		&& stackTrace[0].getMethodName().equals("elementAt")
            		&& stackTrace[1].getClassName().equals("javax.swing.table.DefaultTableColumnModel")
            		&& stackTrace[1].getMethodName().equals("getColumn")) {
                return true;
            }
            if(stackTrace[0].getClassName().equals("sun.awt.shell.Win32ShellFolder2")
            		&& stackTrace[0].getMethodName().equals("getFileChooserIcon")) {
                return true;
            }
            if(stackTrace[0].getClassName().equals("apple.awt.CWindow")
            		&& stackTrace[0].getMethodName().equals("displayChanged")) {
                return true;
            }
        }

        if(e instanceof NullPointerException && stackTrace != null && stackTrace.length != 0 ) {
                if(stackTrace[0].getClassName().equals("javax.swing.plaf.basic.BasicTreeUI") &&(
                		stackTrace[0].getMethodName().equals("paintRow") ||
                		stackTrace[0].getMethodName().equals("paint") ||
                		stackTrace[0].getMethodName().equals("paintCell") ||
                        stackTrace[0].getMethodName().equals("getPathForRow") ||
                        stackTrace[0].getMethodName().equals("getLeadSelectionPath")))
                    return true;
                if(stackTrace[0].getClassName().equals("javax.swing.DefaultDesktopManager")
                		&& stackTrace[0].getMethodName().equals("activateFrame"))
                    return true;
                if(stackTrace[0].getClassName().equals("javax.swing.plaf.basic.BasicTreeUI"))
                    return true;
                if(stackTrace[0].getClassName().equals("javax.swing.text.PlainView")
                		&& stackTrace[0].getMethodName().equals("updateMetrics"))
                    return true;
                if(stackTrace[0].getClassName().equals("javax.swing.plaf.basic.BasicTableUI"))
                	return true;
                if(stackTrace[0].getClassName().equals("javax.swing.JComponent"))
                	return true;
                if(stackTrace[0].getClassName().equals("com.sun.java.swing.plaf.windows.WindowsProgressBarUI")) 
                	return true;
                // Matches a four-frame sequence, so the trace must have more than three entries
                // before indexes 1 to 3 are read.
                if(stackTrace.length > 3 && (stackTrace[0].getClassName().equals("javax.swing.JComponent")
                		&& stackTrace[0].getMethodName().equals("repaint"))
                	&& (stackTrace[1].getClassName().equals("sun.swing.FilePane$2")
                		&& stackTrace[1].getMethodName().equals("repaintListSelection"))
                	&& (stackTrace[2].getClassName().equals("sun.swing.FilePane$2")
                		&& stackTrace[2].getMethodName().equals("repaintSelection"))
                	&& (stackTrace[3].getClassName().equals("sun.swing.FilePane$2")
                		&& stackTrace[3].getMethodName().equals("focusLost"))
                		)
                	return true;
        }

        if(e instanceof ClassCastException &&
                stackTrace != null && stackTrace.length != 0 &&
                stackTrace[0].getClassName().equals("javax.swing.LayoutComparator") 
                && stackTrace[0].getMethodName().equals("compare") )
            return true;
        
        if(e instanceof ArithmeticException && stackTrace != null && stackTrace.length != 0) {
        	if(stackTrace[0].getClassName().equals("common.ErrorDialog") &&
        		stackTrace[0].getMethodName().equals("arithmeticExceptionFiltered")) {
                return true;
            }
        	if(stackTrace[0].getClassName().equals("com.sun.java.swing.plaf.windows.WindowsProgressBarUI") &&
            		stackTrace[0].getMethodName().equals("getBox")) {
                return true;
            }
        }

        if(e instanceof BadLocationException && 
                stackTrace != null && stackTrace.length != 0 &&
                stackTrace[0].getClassName().equals("javax.swing.text.GlyphView") &&
                stackTrace[0].getMethodName().equals("getText"))
            return true;

        if(e instanceof IllegalComponentStateException && stackTrace != null && stackTrace.length != 0
       		&& stackTrace[0].getClassName().equals("java.awt.Component") &&
            stackTrace[0].getMethodName().equals("getLocationOnScreen_NoTreeLock")) {
            return true;
        }

        if((e instanceof InternalError) && stackTrace != null && stackTrace.length != 0
        	&& stackTrace[0].getClassName().equals("javax.swing.plaf.basic.BasicTreeUI")) {
            return true;
        }

        if((e instanceof java.lang.IllegalArgumentException) && stackTrace != null && stackTrace.length != 0
        	&& stackTrace[0].getClassName().equals("org.jgraph.plaf.basic.BasicGraphUI")) {
            return true;
        }
        
        // Repeat suppression runs last, after the type-specific rules. A match also refreshes
        // lastErrorTime, so a steadily repeating error stays hidden while each gap is under 10
        // seconds: recorded at 0 s, repeats at 8 s and 17 s are both dropped, because the second
        // gap is measured from 8 s.
        if(System.currentTimeMillis() - lastErrorTime < 10000 && equals(e, lastError)) {
        	lastErrorTime = System.currentTimeMillis();
        	return true;
        }
        return false;
    }

    private static void nullPointerException() {
        Object o[] = null;

        o[2] = "Bar"; // null pointer
    }

    private static void outOfBoundException() {
        final double a[] = new double[0];

        a[1] = 1d;
    }

    /**
     * Writes the log entry before showing the dialog, so the file has the error even if showing it
     * throws; the last-error fields are updated only after setVisible returns.
     */
    private static void showErrorDialog(JFrame parent, Throwable e) {
        if (!isFiltered(e)) {
            ErrorDialog eld = new ErrorDialog(parent, e);
            eld.writeErrorLog();

            eld.setVisible(true);
            lastError = e;
            lastErrorTime = System.currentTimeMillis();
        }
    }

    /**
     * Builds the dialog from a throwable; a null one is replaced by a placeholder so the steps
     * below always have a trace to read.
     */
    public ErrorDialog(JFrame parent, Throwable t) {
        super(parent, "Error Dialog");
        this.errorLog = new Vector<>();

        if(t == null) {
            t = new Throwable("ErrorDialog created with null Throwable");
        }
        
        String str = t.toString();
        // An out-of-heap error is matched by its exact string form; the user is told and the JVM
        // exits with status 2, so no dialog is built.
        if(str.equals("java.lang.OutOfMemoryError: Java heap space")) {
        	JOptionPane.showMessageDialog(null,
        			"Evince has reached its maximum memory limit and cannot continue with \n" + 
								"the current operation. Please contact Acme Software for information \n" +
								"about running Evince in 64bit mode.\n\n " +
								"Program will now terminate.",
								"Out of memory", JOptionPane.WARNING_MESSAGE);
        	System.exit(2);
        }
        
        StackTraceElement elements[] = t.getStackTrace();

        for (StackTraceElement e : elements) {
            errorLog.add(e.toString());
        }

        // Only a Main_GUI main frame with a current project that has a history view sets the
        // script text to "N/A"; otherwise it stays null.
        if(IniManager.getMainFrame() instanceof Main_GUI) {
        	Main_GUI avfr = (Main_GUI)IniManager.getMainFrame();

        	Project_GUI cp = avfr.getCurrentProject();
        	if(cp != null && cp.getHistory_GUI() != null) {
    			anonymousScript = "N/A";
    		}
        }
        
        // Setup failures go to ErrorHandler instead of being thrown, so the constructor still
        // returns a dialog.
        try {
            subjectField.setText(t.toString());
            infoLabel.setText(t.toString());
            
            init();
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
        }
    }

    /**
     * Uses the given vector itself as the stack lines, with no throwable, so no subject is set and
     * the anonymous script stays null.
     */
    public ErrorDialog(JFrame parent, Vector<String> errorLog) {
        super(parent, "Error Dialog");
        this.errorLog = errorLog;

        try {
            init();
        } catch (Exception e) {
            logger.error("Error initializing error dialog", e);
        }
    }

    @Override
    protected String getAnonymousScript() {
        if (anonymousScript != null) {
            return anonymousScript;
        }

        return "";
    }

    /**
     * Joins the stack lines with newlines, passing each piece through the inherited encode; the
     * first line has no leading newline, and a null or empty list gives an empty string.
     */
    @Override
    protected String getStackTrace() {
        StringBuilder sb = new StringBuilder();

        if (errorLog != null && !errorLog.isEmpty()) {
            sb.append(encode(errorLog.get(0)));
            for (int i = 1; i < errorLog.size(); i++) {
                sb.append(encode("\n" + errorLog.get(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Lays out the label and Details button above the inherited main panel, hides the detail
     * panel, disables the type box, and centres the dialog over its parent. It then appends the
     * non-null stack lines and the script to the existing information text. It ends with
     * detailButtonPressed so the icon and size match the initially hidden state.
     */
    protected void init() throws Exception {
        setAlwaysOnTop(true);
        detailsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Flip first, then apply, so each click alternates between showing and hiding the
                // details.
                showerrorpanel = !showerrorpanel;
                detailButtonPressed();
            }
        });
        infoPanel.add(detailsButton,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                new Insets(6, 0, 6, 6), 0, 0));
        infoPanel.add(infoLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(infoPanel, BorderLayout.NORTH);
        detailPanel.setVisible(false);
        typeComboBox.setEnabled(false);
        pack();
        setLocationRelativeTo(getParent());
        
        StringBuilder sb = new StringBuilder(informationArea.getText());
        sb.append("\nStackTrace:");

        for (int i = 0; i < errorLog.size(); i++) {
            if(errorLog.elementAt(i) != null) {
                sb.append("\n\t").append(errorLog.elementAt(i));
            }
        }
        sb.append("\n\nAnonymised script:");
        if(anonymousScript != null) {
            sb.append("\n").append(anonymousScript);
        }
        informationArea.setText(sb.toString());
        informationArea.setRows(5);
        informationArea.setColumns(25);
        informationArea.setCaretPosition(0);
        detailButtonPressed();
    }

    /**
     * Shows or hides the detail panel and picks the matching button icon from showerrorpanel, then
     * repacks so the window resizes to the new content.
     */
    private void detailButtonPressed() {
        detailPanel.setVisible(showerrorpanel);

        if (showerrorpanel) {
            detailsButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/hidedetail.gif")));
        } else {
            detailsButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/showdetail.gif")));
        }

        pack();
    }

    /**
     * Writes a timestamped header and the inherited information text to the error.log settings
     * file. Each newline gets a carriage return before it, so "a\nb" is written as "a\r\nb". Any
     * IOException while writing or closing is ignored, so logging never interrupts the caller.
     */
    private void writeErrorLog() {
        RandomOutputStream fos = null;

        try {
            fos = new RandomOutputStream(IniManager.getEvinceSettingsFile("error.log"), true, null);


            String text = "\n\n########## EVINCE LOG, " +
                new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z").format(new Date()) + " ##########\n\n" +
                getInformationText();

            StringBuilder sb = new StringBuilder();
            int charEnc;

            for (int i = 0; i < text.length(); i++) {
                charEnc = text.charAt(i);

                if (charEnc == '\n') {
                    sb.append("\r");
                }

                sb.append(text.charAt(i));
            }

            fos.write(sb.toString());
        } catch (IOException e) {
            // Ignore
        } finally {
            // Closing runs in finally so the stream is released even when the write fails.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }
}
