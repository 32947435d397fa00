/*
 * Shows a modal form where the user enters a subject, picks a type and writes comments next to
 * read-only system details, then sends them as a form-encoded report to a server page. Every
 * constructor calls jbInit, which builds and packs the layout. The Send listener calls
 * getMessageString, which runs each user value through encode and adds fields from the overridable
 * hooks getStackTrace and getAnonymousScript, both empty here. After posting, the response is read
 * and discarded, a thank-you message is queued and the dialog is disposed; Don't Send only
 * disposes.
 */
package se.telsatia.map.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.connection.Url;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.extclass.DynamicClass;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class ReportDialog extends CleanUpDialog {
  protected JPanel mainPanel = new JPanel(new BorderLayout());
  protected JPanel detailPanel = new JPanel(new BorderLayout());
  protected JTextArea messageArea = new JTextArea();
  protected JTextField subjectField = new JTextField();
  protected JTextArea informationArea = new JTextArea();
  /**
   * jbInit adds the items in a fixed order, so the selected index is 0 for Error, 1 for Feature
   * and 2 for Message; that index is sent as the type field.
   */
  protected JComboBox typeComboBox = new JComboBox();

  /**
   * Modal. An exception from jbInit is logged and reported rather than thrown, so the caller
   * always gets an instance, possibly only partly laid out.
   */
  public ReportDialog(JDialog parent,String title) {
    super(parent,title, true);
    try {
      jbInit();
    } catch (Exception ex) {
      ErrorHandler.logAndReportException(ex);
    }
  }

  /**
   * Uses the fixed title "Report Dialog".
   */
  public ReportDialog(JFrame parent) {
    this(parent,"Report Dialog");
  }
  
  public ReportDialog(JFrame parent,String title) {
    super(parent,title, true);
    try {
      jbInit();
    } catch (Exception ex) {
      ErrorHandler.logAndReportException(ex);
    }
  }

  /**
   * This dialog has nothing extra to release.
   */
  protected void cleanUpChild() {
  }
  
  /**
   * Each row pairs entity text with the character it replaces. encode compares only the first char
   * of the second string and stops at the first matching row, so when several rows share that
   * char, only the earliest row's entity is written.
   */
  private static final String[][] escape = new String[][]{
  	{"&lt;","<"},
  	{"&gt;",">"},
  	{"&amp;","&"},
  	{"&quot;","\""},
  		
  	{"&agrave;","\ufffd"},
  	{"&Agrave;","\ufffd"},
  	{"&acirc;","\ufffd"},
  	{"&auml;","ä"},
  	{"&Auml;","Ä"},
  	{"&Acirc;","\ufffd"},
  	{"&aring;","å"},
  	{"&Aring;","Å"},
  	{"&aelig;","\ufffd"},
  	{"&AElig;","\ufffd"},
  	{"&ccedil;","\ufffd"},
  	{"&Ccedil;","\ufffd"},
  	{"&eacute;","\ufffd"},
  	{"&Eacute;","\ufffd"},
  	{"&egrave;","\ufffd"},
  	{"&Egrave;","\ufffd"},
  	{"&ecirc;","\ufffd"},
  	{"&Ecirc;","\ufffd"},
  	{"&euml;","\ufffd"},
  	{"&Euml;","\ufffd"},
  	{"&iuml;","\ufffd"},
  	{"&Iuml;","\ufffd"},
  	{"&ocirc;","\ufffd"},
  	{"&Ocirc;","\ufffd"},
  	{"&ouml;","ö"},
  	{"&Ouml;","Ö"},
  	{"&oslash;","\ufffd"},
  	{"&Oslash;","\ufffd"},
  	{"&szlig;","\ufffd"},
  	{"&ugrave;","\ufffd"},
  	{"&Ugrave;","\ufffd"},
  	{"&ucirc;","\ufffd"},
  	{"&Ucirc;","\ufffd"},
  	{"&uuml;","\ufffd"},
  	{"&Uuml;","\ufffd"},
  	{"&nbsp;"," "},
  	{"&reg;","®"},
  	{"&copy;","©"},
  	{"&euro;","₠"}
  };
  
  /**
   * Turns newlines into <br>, drops carriage returns, replaces listed characters with their
   * entities, then URL-encodes the result as UTF-8. Example: "a<b\r\n" becomes "a&lt;b<br>" before
   * URL encoding. A null argument throws.
   */
  protected String encode(String s){
  	// The capacity is only a starting size; each escape or <br> grows the buffer.
  	StringBuilder sb = new StringBuilder(s.length());
  	for(int i=0;i<s.length();i++){
  		char c = s.charAt(i);
  		boolean found = false;
    	// "\r\n" and "\n" both give one <br>, because carriage returns are dropped outright.
    	if(c == '\n')
    		sb.append("<br>");
    	else if(c != '\r'){
    		// Scans the whole table for each character that is not a line break.
    		for(String[] d: escape){
    			if(d[1].charAt(0) == c){
    				sb.append(d[0]);
    				found = true;
    				break;
    			}
    		}
    		if(!found)
    			sb.append(c);
    	}
  	}
  		
  	// Percent-encoding makes the entity text fit a form body; for example "&" becomes "&amp;" and
  	// then "%26amp%3B".
  	return URLEncoder.encode(sb.toString(),StandardCharsets.UTF_8);
  }
  
  /**
   * Hook for subclasses; its result is sent, encoded, as the script field.
   */
  protected String getAnonymousScript(){
  	return "";
  }

  /**
   * Returns the subject line, a newline, then the read-only system details.
   */
  protected String getInformationText(){
    return "Subject: "+subjectField.getText()+"\n"+informationArea.getText();
  }
  
  /**
   * Builds the request body as name=value pairs joined by &, in the fixed order subject, type,
   * comments, os, version, build, jvm, stacktrace, script, id.
   */
  protected StringBuilder getMessageString(){
  	StringBuilder sb = new StringBuilder("subject=");
  	sb.append(encode(subjectField.getText()));
  	sb.append("&type=").append(typeComboBox.getSelectedIndex());
  	sb.append("&comments=").append(encode(messageArea.getText()));
  	sb.append("&os=").append(encode(System.getProperty("os.name")));
  	sb.append(" ").append(System.getProperty("os.version"));
  	sb.append("&version=");
  	sb.append("Version "+InitClass.GetVersionString()+"\n");
  	  	
  	// Each loaded extension adds a line with its name and version. encode("\n") yields "%3Cbr%3E",
  	// so the server receives <br> between entries.
  	Iterator it = ExtClassLoader.getInitInterfaceIterator();
  	while(it.hasNext()){
  		sb.append(encode("\n"));
  		DynamicClass dc = (DynamicClass)it.next();
  		sb.append(encode(dc.getName())).append(" ").append(dc.getVersion());
  	}
  	
  	sb.append("&build=").append(encode(InitClass.getBuild()));
  	sb.append("&jvm=").append(encode(System.getProperty("java.version")));
  	// This value does not pass through encode, so an override must return text already fit for a
  	// form body.
  	sb.append("&stacktrace=").append(getStackTrace());
  	sb.append("&script=").append(encode(getAnonymousScript()));
  	// The registration ID is appended last, exactly as reginfo.ID gives it.
  	RegInfo reginfo = RegisterKeyManager.getRegInfo();
  	sb.append("&id=").append(reginfo.ID);
  	return sb;
  }
  
  /**
   * Hook for subclasses that have a stack trace to send; it is empty here, so the field goes out
   * blank.
   */
  protected String getStackTrace(){
  	return "";
  }

  /**
   * Builds the components, wires both buttons and lays out the panels. pack must run after
   * everything is added, so that the preferred sizes set below decide the window size.
   */
  protected void jbInit() throws Exception {
    this.getContentPane().setLayout(new BorderLayout());
    JButton dontSendButton = new JButton("Don't Send");
    dontSendButton.setForeground(new Color(100, 0, 0));
    dontSendButton.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        
        // Closes without sending anything.
        dispose();
      }
    });
    detailPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    final JButton sendButton = new JButton("Send");
    sendButton.setForeground(new Color(0, 100, 0));
    sendButton.setToolTipText("");
    // The post runs synchronously inside this listener, on the event-dispatch thread.
    sendButton.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
      	try{
	      	Url url = new Url(IniManager.getUserPage("evince/errorreport.jsp"));
	      	// The body is fully written and the stream closed before the response stream is
	      	// opened.
	      	DataOutputStream dos = new DataOutputStream(url.getOutputStream());
	      	StringBuilder sb = getMessageString();
	      	// writeBytes keeps only the low eight bits of each char, which covers the
	      	// percent-encoded values.
	      	dos.writeBytes(sb.toString());
	      	
	          dos.flush();
	          dos.close();
	      	BufferedReader in = new BufferedReader(new InputStreamReader(url.getInputStream()));
	      	// The reply is read to its end and ignored; only an IOException counts as failure.
	      	while (in.readLine() != null) {}
	      	
	      	in.close();
	      	// The thank-you box is queued only when no IOException occurred, and it appears after
	      	// the dispose below has run.
	      	SwingUtilities.invokeLater(new Runnable(){
	      		public void run(){
	      			JOptionPane.showMessageDialog(Main_GUI.get(), "Thank you for submitting this information;\n"+
	      					"it will be valuable in the continuing improvement\n"+
	      					"of Evince.\n\t-The Evince Development Team",
	      					"Thank you", 
	      					JOptionPane.INFORMATION_MESSAGE);
	      		}
	      	});
      	}
      	catch(IOException ex){
      		ErrorHandler.logAndReportException(ex);
      	}
        
        // Runs both on success and after a logged IOException.
        dispose();
      }
    });
    JLabel jLabel1 = new JLabel("<html><body><p>This is an error report system for Evince.<br>If you press send, only the data shown under Details is sent." +
    	" This includes no personal information, so " +
    	"<b>if you want a reply from us, please add your e-mail address to the comments.</p>" +
    	"</body></html>");
    // Style 0 is Font.PLAIN.
    jLabel1.setFont(new Font("Dialog", 0, 11));
    jLabel1.setBorder(new EmptyBorder(6, 6, 12, 6));
    // The placeholder is real field text, so it is sent as the subject if the user leaves it
    // unchanged.
    subjectField.setText("Subject");
    JPanel subjectPanel = new JPanel(new BorderLayout());
    JLabel jLabel2 = new JLabel("Subject: ");
    typeComboBox.addItem("Error");
    typeComboBox.addItem("Feature");
    typeComboBox.addItem("Message");
    informationArea.setText("Information");
    // Disabled so the details can't be edited; the text set here is replaced a few lines below.
    informationArea.setEnabled(false);
    StringBuilder sb = new StringBuilder();
    sb.append("Operating system: ").append(System.getProperty("os.name"))
    	.append(" ").append(System.getProperty("os.version"));
    sb.append("\nJava version: ").append(System.getProperty("java.version"));
    sb.append("\nEvince version: ").append(InitClass.getEvinceVersion());
    informationArea.setText(sb.toString());
    JPanel panel3 = new JPanel(new GridBagLayout());
    JPanel panel5 = new JPanel(new GridBagLayout());
    Border border1 = BorderFactory.createLineBorder(new Color(153, 153, 153), 2);
    Border border2 = BorderFactory.createLineBorder(new Color(153, 153, 153), 2);
    JScrollPane jScrollPane2 = new JScrollPane();
    jScrollPane2.setBorder(new TitledBorder(border2, "Information"));
    JScrollPane jScrollPane3 = new JScrollPane();
    jScrollPane3.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    jScrollPane3.setBorder(new TitledBorder(border1, "Comments"));
    // pack uses these preferred sizes, together with the ipady below.
    panel5.setPreferredSize(new Dimension(380, 300));
    panel3.setPreferredSize(new Dimension(380, 120));
    messageArea.setLineWrap(true);
    messageArea.setWrapStyleWord(true);
    this.getContentPane().add(mainPanel, BorderLayout.CENTER);
    mainPanel.setBorder(new EmptyBorder(0, 2, 2, 2));
    subjectPanel.setBorder(new EmptyBorder(2, 2, 0, 2));
    mainPanel.add(detailPanel, BorderLayout.CENTER);
    mainPanel.add(panel3, BorderLayout.SOUTH);
    subjectPanel.add(subjectField, BorderLayout.CENTER);
    subjectPanel.add(jLabel2, BorderLayout.WEST);
    subjectPanel.add(typeComboBox, BorderLayout.EAST);

    // Row 0 holds the notice across both columns; row 1 puts Don't Send at the left and Send at
    // the right.
    panel3.add(
      jLabel1,
      new GridBagConstraints(
        0,
        0,
        2,
        1,
        1.0,
        1.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets(6, 6, 0, 6),
        0,
        0));
    panel3.add(
      dontSendButton,
      new GridBagConstraints(
        0,
        1,
        1,
        1,
        0.0,
        0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(12, 6, 6, 6),
        0,
        0));
    panel3.add(
      sendButton,
      new GridBagConstraints(
        1,
        1,
        1,
        1,
        0.0,
        0.0,
        GridBagConstraints.EAST,
        GridBagConstraints.NONE,
        new Insets(12, 6, 6, 6),
        0,
        0));
    detailPanel.add(panel5, BorderLayout.CENTER);
    detailPanel.add(subjectPanel, BorderLayout.NORTH);
    jScrollPane2.getViewport().add(informationArea);
    jScrollPane3.getViewport().add(messageArea);
    panel5.add(
      jScrollPane2,
      new GridBagConstraints(
        0,
        1,
        1,
        1,
        1.0,
        1.0,
        GridBagConstraints.SOUTH,
        GridBagConstraints.BOTH,
        new Insets(2, 0, 0, 0),
        0,
        0));
    // Comments sit at grid row 0, above the details at row 1; the ipady of 100 adds height to the
    // comments pane.
    panel5.add(
      jScrollPane3,
      new GridBagConstraints(
        0,
        0,
        1,
        1,
        1.0,
        1.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0),
        0,
        100));
    this.pack();
    // Centres the dialog over its parent, or on screen when there is none.
    setLocationRelativeTo(getParent());
  }
}
