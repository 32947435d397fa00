/*
 * A Swing script editor: a text pane inside a scroll pane, with syntax colouring, error markers, a
 * line-number gutter, a status bar and a method-insight popup. Each document edit restarts a
 * one-second single-shot timer that calls highlight(), which reparses the text with ScriptParser,
 * recolours it token by token and rebuilds errorList. The gutter, tooltips, mouse handlers and
 * status bar all read errorList. format() and writeFunction pretty-print the parse tree back into
 * the document. The ishighlighting flag is raised while the code rewrites the document itself, so
 * those edits do not schedule another highlight pass.
 */
package se.telsatia.map.main.script.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.polynom.PolyNode;
import se.telsatia.map.common.polynom.PolynomException;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.script.ConditionNode;
import se.telsatia.map.main.script.ErrorNode;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ForEachNode;
import se.telsatia.map.main.script.ScriptClass;
import se.telsatia.map.main.script.ScriptInterface;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.script.ScriptMethod;
import se.telsatia.map.main.script.ScriptNode;
import se.telsatia.map.main.script.ScriptParser;
import se.telsatia.map.main.script.VariableNode;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class ScriptEditorPanel extends JPanel implements ScriptInterface
{
   /**
    * Gutter that paints line numbers for the visible lines only. Lines that have an entry in
    * errorList are drawn in bold red and all others in plain black.
    */
   public class LineNr extends JPanel
   {
      private final JTextPane pane;

      private final JScrollPane scrollPane;

      private final Font plain;

      private final Font bold;

      /**
       * Keeps the scroll pane and text pane it mirrors. The bold and plain fonts take the name and
       * size of this panel's own font, while row spacing follows the text pane's font.
       */
      public LineNr(JScrollPane scrollPane, JTextPane pane)
      {
         this.scrollPane = scrollPane;
         this.pane = pane;
         setMinimumSize(new Dimension(30, 30));
         setPreferredSize(new Dimension(30, 30));
         setMinimumSize(new Dimension(30, 30));

         Font font = this.getFont();
         bold = new Font(font.getName(), Font.BOLD, font.getSize());
         plain = new Font(font.getName(), Font.PLAIN, font.getSize());
      }

      @Override
      public void paint(Graphics gd)
      {
         super.paint(gd);
         // Maps the viewport's top-left point, and that point moved by the pane's width and
         // height, to document offsets; these offsets bound the lines to number.
         int startOffset = pane.viewToModel2D(scrollPane.getViewport().getViewPosition());
         int endOffset = pane.viewToModel2D(new Point(scrollPane.getViewport().getViewPosition().x + pane.getWidth(),
               scrollPane.getViewport().getViewPosition().y + pane.getHeight()));

         Document doc = pane.getDocument();
         // getElementIndex returns a 0-based paragraph index, so adding 1 gives the 1-based line
         // number, which the row + 1 test below matches.
         int startline = doc.getDefaultRootElement().getElementIndex(startOffset) + 1;
         int endline = doc.getDefaultRootElement().getElementIndex(endOffset) + 1;

         int lh = gd.getFontMetrics(pane.getFont()).getHeight();
         int dec = gd.getFontMetrics(pane.getFont()).getDescent();
         int y = 0;

         try
         {
            // Baseline of the first visible line: its top in view coordinates minus the scroll
            // offset, plus line height minus descent. Example: top 340, view y 330, height 15,
            // descent 3 gives 10 + 12 = 22.
            y = (int) (pane.modelToView2D(startOffset).getY() - scrollPane.getViewport().getViewPosition().y + lh - dec);
         }
         catch (BadLocationException e)
         {
            y = 0;
         }

         // Each visible line scans the whole errorList; holder.row is the 0-based count of
         // newlines before the error, so row + 1 is its line number.
         for (int i = startline; i <= endline; i++)
         {
            boolean hasError = false;
            for (ErrorHolder holder : errorList)
            {
               if (holder.row + 1 == i)
               {
                  hasError = true;
                  break;
               }
            }

            if (hasError)
            {
               gd.setColor(Color.red);
               gd.setFont(bold);
            }
            else
            {
               gd.setColor(Color.black);
               gd.setFont(plain);
            }

            // Numbers are drawn at x 0 and stepped by one font height, which assumes every line in
            // the pane has the same height.
            gd.drawString(Integer.toString(i), 0, y);
            y += lh;
         }
      }
   }

   /**
    * Keeps the default label rendering and adds the same icon to every entry of the insight list.
    */
   public class TemplateListCellRenderer extends DefaultListCellRenderer
   {

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         JLabel ret = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         ret.setIcon(AbstractPaint.createIcon(3, 8));
         return ret;
      }
   }

   /**
    * Locates one error token found in the document: index is its start offset, length its text
    * length, and row the number of newlines before it, which is its 0-based line.
    */
   private static class ErrorHolder
   {
      public ErrorHolder(ErrorNode errorNode, int index, int length, int row)
      {
         this.errorNode = errorNode;
         this.index = index;
         this.length = length;
         this.row = row;
      }

      public ErrorNode errorNode;

      public int index;

      public int length;

      public int row;
   }

   /**
    * One object serves as the document listener and as the key listener of the text pane. Document
    * changes restart the timer only while ishighlighting is false, so edits made by highlight()
    * and format() do not schedule another pass. Each restart resets the one-second delay, so
    * highlighting runs once typing pauses.
    */
   private class ScriptDocumentListener extends KeyAdapter implements DocumentListener
   {
      @Override
      public void changedUpdate(DocumentEvent e)
      {
         // Attribute changes also arrive here, which is why highlight() sets ishighlighting before
         // it recolours the text.
         if (!ishighlighting)
         {
            highlightTimer.restart();
         }
      }

      @Override
      public void insertUpdate(DocumentEvent e)
      {
         if (!ishighlighting)
         {
            highlightTimer.restart();
         }
      }

      @Override
      public void keyPressed(KeyEvent e)
      {
         // A typed dot or Ctrl+Space opens the insight popup. Key presses arrive before the typed
         // character is inserted, so the text just before the caret is the name that the popup
         // looks up.
         if (e.getKeyChar() == '.' || (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_SPACE))
         {
            // The popup is placed at the caret's view position. If that cannot be mapped, it
            // falls back to the top-left corner.
            Point p = null;
            try
            {
               Rectangle2D r = scriptTextArea.modelToView2D(scriptTextArea.getCaretPosition());
               if (r != null)
               {
                  p = new Point((int) r.getX(), (int) r.getY());
               }
            }
            catch (BadLocationException ex)
            {
               p = null;
            }
            if (p == null)
            {
               p = new Point(0, 0);
            }

            // The point is mapped back to a document offset inside showInsightPopup.
            showInsightPopup(e.getKeyChar() == '.', p);
         }
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
         if (!ishighlighting)
         {
            highlightTimer.restart();
         }
      }
   }

   /**
    * Shared hidden editor created when the class loads, without starting Evince. formatPolyNode
    * uses its document as scratch space, so every call shares its text and flags.
    */
   private static ScriptEditorPanel staticeditor = new ScriptEditorPanel(false);

   /**
    * Clears the shared editor, appends the pretty-printed tree while ishighlighting is set so no
    * timer is scheduled, and returns the resulting text. Any exception is logged and the literal
    * "Error" is returned instead.
    */
   public static String formatPolyNode(PolyNode node)
   {
      try
      {
         staticeditor.getScriptTextArea().setText("");

         StyledDocument doc = (StyledDocument) staticeditor.getDocument();
         staticeditor.ishighlighting = true;
         staticeditor.writeFunction(doc, node, 0);
         staticeditor.ishighlighting = false;
         return staticeditor.getScript();
      }
      catch (Exception e)
      {
         ErrorHandler.logAndReportException(e);
      }

      return "Error";
   }

   /**
    * Scroll pane around scriptTextArea; LineNr reads its viewport position to find the visible
    * lines.
    */
   private javax.swing.JScrollPane jScrollPane1;

   private javax.swing.JTextPane scriptTextArea;

   /**
    * Optional; when set, it receives the error list after each pass and the caret row and column.
    */
   private ScriptStatusBar scriptStatusBar;

   /**
    * Read-only description pane shown inside the insight popup; it is separate from the script
    * text area.
    */
   private JTextPane pane;

   /**
    * Guard raised while the code itself rewrites or recolours the document. The listener,
    * highlight() and the queued highlight task all check it.
    */
   private boolean ishighlighting = false;

   /**
    * Named styles are registered on the script document in initComponents; highlightFunction looks
    * them up again by name, so the names there and in its switch must match.
    */
   private Style noneStyle;

   private Style variableStyle;

   private Style stringStyle;

   private Style commentStyle;

   private Style tagStyle;

   private Style statementStyle;

   private Style errorStyle;

   private Style chooseStyle;

   /**
    * Optional toolbar; when set, its state is refreshed from the script type and the parse root.
    */
   private ScriptEditorToolbar toolbar = null;

   private LineNr linePanel = null;

   private MethodDescription methodDescription = null;

   /**
    * Single-shot timer with a one-second delay that calls highlight().
    */
   private Timer highlightTimer;

   /**
    * Uppercase copy of the text from the latest highlight pass; highlightFunction searches it with
    * uppercase tokens, so the matching ignores case.
    */
   private String scriptUppercase;

   /**
    * Script kind that decides which variable parseScript predeclares; it is also passed to the
    * toolbar.
    */
   private String type;

   /**
    * Rebuilt on each highlight pass and cleared by a successful format(); it is shared with the
    * gutter, tooltips, mouse handlers and status bar.
    */
   private final ArrayList<ErrorHolder> errorList = new ArrayList<>();

   /**
    * Creates new form ScriptEditorPanel
    */
   public ScriptEditorPanel()
   {
      // Delegates with true, so this form of the constructor also initialises Evince.
      this(true);
   }

   public ScriptEditorPanel(boolean initEvince)
   {
      // Components and styles are built before the timer and the description pane; an exception
      // inside the try leaves methodDescription null.
      initComponents();
      // Set time before we highlight the script
      highlightTimer = new Timer(1000, (ActionEvent e) -> {
         highlight();
      });
      highlightTimer.setRepeats(false);
      try
      {
         if (initEvince)
         {
            // Initialize Evince without showing it
            Evince.initNoShow();
         }

         // Add description to popup
         pane = new JTextPane()
         {
            @Override
            public boolean getScrollableTracksViewportWidth()
            {
               Component parent = getParent();
               ComponentUI ui = getUI();

               // Tracks the viewport width (wrapping) only while the preferred width fits the
               // parent; wider content keeps its preferred width and scrolls horizontally. With no
               // parent it tracks.
               return parent != null ? (ui.getPreferredSize(this).width <= parent.getSize().width) : true;
            }
         };

         // Fill out methods and description.
         methodDescription = new MethodDescription(pane);
      }
      catch (Exception e)
      {
         ErrorHandler.logAndReportException(e);
      }
   }

   public JPanel createLineNr()
   {
      // Must run after construction because it needs the scroll pane; each call replaces the
      // gutter that highlight() repaints.
      linePanel = new LineNr(jScrollPane1, scriptTextArea);
      return linePanel;
   }

   public ScriptStatusBar createStatusbar()
   {
      // The new status bar replaces any earlier one held by this panel.
      scriptStatusBar = new ScriptStatusBar();
      return scriptStatusBar;
   }

   public ScriptEditorToolbar createToolbar()
   {
      // The toolbar gets this panel; it also supplies the items of the right-click popup.
      toolbar = new ScriptEditorToolbar(this);
      return toolbar;
   }

   /**
    * Reparses the current text and, if the tree has no errors, replaces the text with the
    * pretty-printed form. Returns true when parsing produced no root or the root reports errors.
    * In that case the text is left as it was. If an exception occurs, it is logged and
    * ishighlighting is still cleared.
    */
   public boolean format()
   {
      // Stays false if an exception occurs before the parse result is read, so such a failure
      // reports no error to setScript.
      boolean hasError = false;
      try
      {
         ishighlighting = true;

         String script = scriptTextArea.getText();
         StyledDocument doc = (StyledDocument) scriptTextArea.getDocument();

         ScriptParser parser = parseScript(script);

         PolyNode node = parser.getRoot();
         hasError = node == null || node.hasError();

         if (!hasError)
         {
            // setText keeps the same document object, so doc is emptied here and writeFunction
            // then appends from offset 0.
            scriptTextArea.setText("");
            writeFunction(doc, node, 0);
            scriptTextArea.setCaretPosition(0);

            // A tree without errors leaves no markers, so the list and the status bar are emptied
            // directly rather than through a highlight pass.
            errorList.clear();

            // Update status. Remove errors etc.
            if (scriptStatusBar != null)
            {
               scriptStatusBar.setErrorList(errorList);
            }

            // If there is a toolbar connected. Update buttons.
            if (toolbar != null)
            {
               toolbar.updateState(type, node);
            }
         }

      }
      catch (Exception ex)
      {
         ErrorHandler.logAndReportException(ex);
      }
      finally
      {
         ishighlighting = false;
      }

      return hasError;
   }

   public Document getDocument()
   {
      return scriptTextArea.getDocument();
   }

   // Get current script.
   public String getScript()
   {
      return scriptTextArea.getText();
   }

   /**
    * Get the script text area.
    * 
    * @return JTextPane
    */
   public JTextPane getScriptTextArea()
   {
      return scriptTextArea;
   }

   // Make script text area highlighted.
   public void highlight()
   {
      // Is highlighted from another thread?
      if (ishighlighting)
      {
         return;
      }

      SwingUtilities.invokeLater(() -> {
         // Is highlighted from another thread?
         if (ishighlighting)
         {
            return;
         }

         ishighlighting = true;

         try
         {
            // Blocks the event thread for 200 ms before reading the text.
            Thread.sleep(200);

            int saveCaretPosition = scriptTextArea.getCaretPosition();
            // Carriage returns are stripped and the text is set again, which drops old attributes;
            // the caret offset is then restored.
            String str = scriptTextArea.getText().replace("\r", "");
            scriptTextArea.setText(str == null ? "" : str);
            scriptTextArea.setCaretPosition(saveCaretPosition);

            StyledDocument doc = (StyledDocument) scriptTextArea.getDocument();
            // Resets every character to the plain style, replacing old attributes, before tokens
            // are recoloured.
            doc.setCharacterAttributes(0, doc.getLength(), noneStyle, true);

            errorList.clear();

            try
            {
               // Parse the script
               ScriptParser parser = null;
               parser = parseScript(str);

               // Get root node
               PolyNode rootNode = parser.getRoot();

               // Uppercase everything since the script parser does all
               // caseinsenitive.
               scriptUppercase = str.toUpperCase();

               // write them with right type
               highlightFunction(doc, 0, rootNode);

               // If there is a toolbar connected. Update buttons.
               if (toolbar != null)
               {
                  toolbar.updateState(type, rootNode);
               }
            }
            catch (PolynomException e)
            {
               // An error occured. Just skip
            }

            // Update status. Remove errors etc.
            if (scriptStatusBar != null)
            {
               scriptStatusBar.setErrorList(errorList);
            }

            // Update linepanel.
            if (linePanel != null)
            {
               linePanel.repaint();
            }
         }
         catch (Exception e)
         {
            ErrorHandler.logAndReportException(e);
         }

         // Reached after a caught exception too, so the guard is always lowered at the end of the
         // queued task.
         ishighlighting = false;
      });

   }

   public boolean isHighLighting()
   {
      return this.ishighlighting;
   }

   /**
    * With null text it prompts the user and searches from offset 0; an empty or cancelled prompt
    * searches nothing. Otherwise it searches forward from the caret and wraps to the start once.
    * Example: in "abc abc" after selecting the first match the caret is at 3, so the next search
    * selects 4..7; from 7 nothing is found, so it wraps and selects 0..3.
    */
   public String search(String text)
   {
      int pos = scriptTextArea.getCaretPosition();
      if (text == null)
      {
         text = JOptionPane.showInputDialog(this, "Find:", "Find", JOptionPane.QUESTION_MESSAGE);
         if (text != null && text.length() == 0)
         {
            text = null;
         }
         pos = 0;
      }

      if (text != null)
      {
         // Both needle and text are lowercased, so matching ignores case; the lowercased needle is
         // returned so a caller can pass it back for the next search.
         text = text.toLowerCase();

         int newpos = scriptTextArea.getText().toLowerCase().substring(pos).indexOf(text);
         if (newpos >= 0)
         {
            scriptTextArea.select(pos + newpos, pos + newpos + text.length());
         }
         else
         {
            if (pos > 0)
            {
               newpos = scriptTextArea.getText().toLowerCase().indexOf(text);
               if (newpos >= 0)
               {
                  scriptTextArea.select(newpos, newpos + text.length());
               }
            }
         }
      }

      return text;
   }

   public void setHighLighting(boolean is)
   {
      ishighlighting = is;
   }

   public void setScript(String script, String type)
   {
      // The type is stored first because format() parses with it.
      this.type = type;
      // Raised so that setText does not start the highlight timer; format() then sets and clears
      // the flag itself.
      ishighlighting = true;
      scriptTextArea.setText(script.replace("\r", ""));
      boolean hasError = format();

      ishighlighting = false;

      // When the tree has errors format() leaves the text untouched, so a highlight pass is run to
      // mark them.
      if (hasError)
      {
         this.highlight();
      }
   }

   public void setStatusBar(ScriptStatusBar bar)
   {
      this.scriptStatusBar = bar;
   }

   public void setType(String type)
   {
      this.type = type;
      // A new type changes the predeclared variable, so the text is reparsed and recoloured.
      this.highlight();
   }

   /**
    * Writes only indentation: two spaces per level.
    */
   private void addLevel(StyledDocument doc, int level) throws BadLocationException
   {
      addStr(doc, "", null, level);
   }

   private void addStr(StyledDocument doc, String str) throws BadLocationException
   {
      addStr(doc, str, null, 0);
   }

   private void addStr(StyledDocument doc, String str, Style style) throws BadLocationException
   {
      addStr(doc, str, style, 0);
   }

   /**
    * Appends at the end of the document: level times two unstyled spaces, then str in style, or
    * default attributes when style is null.
    */
   private void addStr(StyledDocument doc, String str, Style style, int level) throws BadLocationException
   {
      for (int i = 0; i < level; i++)
      {
         doc.insertString(doc.getLength(), "  ", null);
      }

      doc.insertString(doc.getLength(), str, style);
   }

   /**
    * Counts newline characters; applied to the text before an offset it gives that offset's
    * 0-based line. Example: for "a\nb\nc" up to c it returns 2.
    */
   private int countRows(String text)
   {
      int rows = 0;
      for (int i = 0; i < text.length(); i++)
      {
         if (text.charAt(i) == '\n')
         {
            rows++;
         }
      }

      return rows;
   }

   /**
    * Shows one lowercased item per option at pnt; choosing one replaces the current selection,
    * which the mouse handler has set to the error token. A null list shows nothing.
    */
   private void createOptionPopup(List optionList, Point pnt, boolean addquote)
   {
      // Create a popup menu, with all possibilities. When user chosen one,
      // replace with that
      if (optionList != null)
      {
         JPopupMenu pop = new JPopupMenu();
         Iterator iterator = optionList.iterator();

         while (iterator.hasNext())
         {
            final JMenuItem item = new JMenuItem(iterator.next().toString().toLowerCase());
            item.addActionListener((ActionEvent ev) -> {
               // The chosen text has spaces removed and is lowercased, then quoted when addquote
               // is true.
               String line = EvinceScriptCommands.removeSpace(item.getText());
               line = line.toLowerCase();
               if (addquote)
               {
                  line = "\"" + line + "\"";
               }

               scriptTextArea.replaceSelection(line);

            });

            pop.add(item);
         }

         pop.show(scriptTextArea, pnt.x, pnt.y);
      }
   }

   private ErrorHolder getErrorHolderAt(Point pnt)
   {
      if (scriptTextArea.getText() != null)
      {
         // The point is mapped to a document offset; a negative result means no offset was found.
         int view = scriptTextArea.viewToModel2D(pnt);

         if (view >= 0)
         {
            // Search in errorlist after this node.
            for (ErrorHolder holder : errorList)
            {
               // The range includes its end, so the offset just after a token also hits. Example:
               // index 10 and length 4 match offsets 10 to 14. The first match in list order wins.
               if (view >= holder.index && view <= holder.index + holder.length)
               {
                  return holder;
               }
            }
         }
      }

      return null;
   }

   private ErrorNode getErrorNodeAt(Point pnt)
   {
      ErrorHolder holder = getErrorHolderAt(pnt);
      if (holder != null)
      {
         return holder.errorNode;
      }

      return null;
   }

   /**
    * Check if any left nodes exists
    */
   private boolean hasMoreLeftNodes(PolyNode node)
   {
      if (node.getLeft() != null || (node.getRight() != null && hasMoreLeftNodes(node.getRight())))
      {
         return true;
      }

      return false;
   }

   /**
    * Walks the tree in text order and returns the offset from which the next token search starts.
    * Each coloured token is searched in scriptUppercase from index, styled, and index moves past
    * it. A token that is not found leaves index unchanged. Types below 2000 visit their left
    * subtree before their own token, as infix; types 2000 and above write their token first, then
    * any condition, left and right. Types missing from the switch only pass the walk on to their
    * children.
    */
   private int highlightFunction(StyledDocument doc, int index, PolyNode parent) throws Exception
   {
      if (parent != null)
      {
         // Node types from 2000 and up are written before their left nodes
         boolean hasLeft = parent.getType() < 2000;
         if (hasLeft)
         {
            index = highlightFunction(doc, index, parent.getLeft());
         }

         String text = null;
         String style = null;
         switch (parent.getType())
         {
            case 1002:
               // String tokens are searched with their quotes, so the quotes are coloured too.
               text = "\"" + ((ScriptNode) parent).getToken().toUpperCase() + "\"";
               style = "String";
               break;

            case 2:
               // Highlight errors.
               ErrorNode errorNode = (ErrorNode) parent;
               text = errorNode.getToken().toUpperCase();
               if (errorNode.isParameterType())
               {
                  style = "Choose";
               }
               else
               {
                  style = "Error";
               }
               break;

            case 2002:
            case 2003:
               text = ((VariableNode) parent).getVariableName().toUpperCase();
               style = "Variable";
               break;

            case 1001:
               // Comment tokens are searched together with their delimiters.
               text = "/*" + ((ScriptNode) parent).getToken().toUpperCase() + "*/";
               text.replace("\r", "");
               style = "Comment";
               break;

            case 2004:
               text = ((ScriptNode) parent).getToken().toUpperCase();
               style = "Tag";
               break;

            case 3001:
            case 3002:
            case 3003:
            case 3004:
            case 3005:
               text = ((ScriptNode) parent).getToken().toUpperCase();
               style = "Statement";
               break;

         }

         // Now write them in document.
         if (text != null && style != null)
         {
            // Once index reaches the end of the document, no further tokens are searched.
            if (index < doc.getLength())
            {
               try
               {
                  int found = scriptUppercase.indexOf(text, index);
                  if (found >= 0)
                  {
                     if (style.equals("Error") || style.equals("Choose"))
                     {
                        // Error and Choose tokens are recorded with their offset, length and line,
                        // taken from the document text before the match.
                        int rows = countRows(doc.getText(0, found));
                        errorList.add(new ErrorHolder((ErrorNode) parent, found, text.length(), rows));
                     }

                     doc.setCharacterAttributes(found, text.length(), doc.getStyle(style), true);

                     // Example: a token of length 4 found at 12 moves the next search start to 16.
                     index = found + text.length();
                  }
               }
               catch (Exception err)
               {
                  ErrorHandler.logAndReportException(err);
               }
            }
         }

         // Change right or check statementtypes
         if (parent.getType() >= 2000)
         {
            // Condition nodes keep their condition apart from the left body; it is walked first
            // because it comes first in the text.
            if (parent instanceof ConditionNode)
            {
               index = highlightFunction(doc, index, ((ConditionNode) parent).getNode());
            }

            index = highlightFunction(doc, index, parent.getLeft());
         }
         index = highlightFunction(doc, index, parent.getRight());

      }

      return index;
   }

   /**
    * This method is called from within the constructor to initialize the form.
    */
   private void initComponents()
   {
      jScrollPane1 = new javax.swing.JScrollPane();
      jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      jScrollPane1.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

      // Init text area
      scriptTextArea = new JTextPane()
      {
         @Override
         public boolean getScrollableTracksViewportWidth()
         {
            Component parent = getParent();
            ComponentUI ui = getUI();

            return parent != null ? (ui.getPreferredSize(this).width <= parent.getSize().width) : true;
         }

         // This method is overloaded to give tooltip information if needed.
         @Override
         public String getToolTipText(MouseEvent e)
         {
            // Shows the message of the error token under the mouse and no tooltip elsewhere.
            ErrorNode errorNode = getErrorNodeAt(e.getPoint());
            if (errorNode != null)
            {
               String err = errorNode.getErrorMessage();
               return err;
            }
            return null;
         }

         @Override
         public void paint(Graphics g)
         {
            // The gutter is repainted whenever the text repaints, so its numbers follow scrolling
            // and edits.
            super.paint(g);
            if (linePanel != null)
            {
               linePanel.repaint();
            }
         }
      };

      scriptTextArea.addCaretListener((CaretEvent evt) -> {
         Element root = getDocument().getDefaultRootElement();
         int cursorPos = evt.getDot();
         // Row and column are both shown 1-based. Example: the caret at offset 7 on a line that
         // starts at 5 gives column 3.
         int linePosition = root.getElementIndex(cursorPos);
         Element lineElement = root.getElement(linePosition);

         int linePositionOffset = 0;
         if (lineElement != null)
         {
            linePositionOffset = lineElement.getStartOffset();
         }
         int colonPos = evt.getDot() - linePositionOffset + 1;

         if (scriptStatusBar != null)
         {
            scriptStatusBar.setRowCol(linePosition + 1, colonPos);
         }
      });

      scriptTextArea.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
            // A right click shows the toolbar's items in a popup; other clicks on an error token
            // select it and offer a replacement chosen by the token name.
            if (SwingUtilities.isRightMouseButton(e))
            {
               if (toolbar != null)
               {
                  JPopupMenu pop = new JPopupMenu();
                  toolbar.addToPopup(pop);
                  pop.show(scriptTextArea, e.getX(), e.getY());
               }
            }
            else
            {
               ErrorHolder holder = getErrorHolderAt(e.getPoint());
               if (holder != null && holder.errorNode != null)
               {
                  // The token is selected first, so any replaceSelection below overwrites exactly
                  // it.
                  scriptTextArea.select(holder.index, holder.index + holder.length);

                  final ErrorNode errorNode = holder.errorNode;
                  String token = errorNode.getToken();

                  // Token names are compared ignoring case. Names of files and paths are replaced
                  // with the quoted absolute path picked in a dialog; nothing changes when the
                  // dialog is cancelled.
                  if (token.equalsIgnoreCase("filename"))
                  {
                     // Open filedialog.
                     jopensaveDialog filedialog = ImportHelper.createFileDialog("Choose filename", null);
                     if (filedialog.openshow())
                     {
                        // Replace text.
                        scriptTextArea.replaceSelection("\"" + filedialog.getSelectedFile().getAbsolutePath() + "\"");
                     }
                  }
                  else if (token.equalsIgnoreCase("filepath"))
                  {
                     // Open dialog
                     jopensaveDialog filedialog = new jopensaveDialog("Select file path", ScriptEditorPanel.this);
                     filedialog.setDialogType(JFileChooser.DIRECTORIES_ONLY);
                     if (filedialog.openshow())
                     {
                        // Replace text.
                        scriptTextArea.replaceSelection("\"" + filedialog.getSelectedFile().getAbsolutePath() + "\"");
                     }
                  }
                  else if (token.equalsIgnoreCase("modelfile"))
                  {
                     // Open filedialog.
                     jopensaveDialog filedialog = ImportHelper.createModelDialog("Choose model file", null, false);
                     if (filedialog.openshow())
                     {
                        // Replace text.
                        scriptTextArea.replaceSelection("\"" + filedialog.getSelectedFile().getAbsolutePath() + "\"");
                     }
                  }
                  else if (token.equalsIgnoreCase("variable"))
                  {
                     // Variable options are inserted without quotes, unlike the parameter options
                     // below.
                     createOptionPopup(errorNode.getOptionList(), e.getPoint(), false);
                  }
                  else if (token.equalsIgnoreCase("components_number"))
                  {
                     // Nothing to do. Wait for user to do a valid
                     // input
                  }
                  else
                  {
                     // Other parameters take their choices from the method description for the
                     // error's method, class and token; these are inserted quoted.
                     List optionList = methodDescription.getParameterList(errorNode.getMethodName(), errorNode.getVariableClass(), errorNode.getToken());

                     createOptionPopup(optionList, e.getPoint(), true);
                  }
               }
            }
         }
      });

      scriptTextArea.addMouseMotionListener(new MouseMotionAdapter()
      {
         @Override
         public void mouseMoved(MouseEvent e)
         {
            ErrorNode errorNode = getErrorNodeAt(e.getPoint());
            // The hand cursor marks parameter tokens, which the Choose style draws bold, as
            // clickable.
            if (errorNode != null && errorNode.isParameterType())
            {
               scriptTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            else
            {
               scriptTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }
         }
      });

      // Registration is needed for getToolTipText to be consulted, because no static tooltip text
      // is ever set.
      ToolTipManager.sharedInstance().registerComponent(scriptTextArea);

      Font font = new Font("Courier", Font.PLAIN, 12);
      scriptTextArea.setFont(font);
      StyledDocument doc = (StyledDocument) scriptTextArea.getDocument();
      // The same listener object receives key presses and document changes.
      ScriptDocumentListener listener = new ScriptDocumentListener();
      scriptTextArea.addKeyListener(listener);
      doc.addDocumentListener(listener);

      // Color highlight
      noneStyle = doc.addStyle("None", null);

      variableStyle = doc.addStyle("Variable", null);
      StyleConstants.setForeground(variableStyle, Color.blue);
      StyleConstants.setItalic(variableStyle, true);

      stringStyle = doc.addStyle("String", null);
      StyleConstants.setForeground(stringStyle, Color.blue);

      commentStyle = doc.addStyle("Comment", null);
      StyleConstants.setForeground(commentStyle, Color.green.darker());

      tagStyle = doc.addStyle("Tag", null);
      StyleConstants.setForeground(tagStyle, Color.lightGray);
      StyleConstants.setItalic(tagStyle, true);

      statementStyle = doc.addStyle("Statement", null);
      StyleConstants.setForeground(statementStyle, Color.magenta);
      StyleConstants.setBold(statementStyle, true);

      errorStyle = doc.addStyle("Error", null);
      StyleConstants.setForeground(errorStyle, Color.red);
      StyleConstants.setUnderline(errorStyle, true);

      chooseStyle = doc.addStyle("Choose", null);
      StyleConstants.setForeground(chooseStyle, Color.red);
      StyleConstants.setBold(chooseStyle, true);
      StyleConstants.setUnderline(chooseStyle, true);

      //
      // Init this object
      //
      setLayout(new GridBagLayout());
      jScrollPane1.setViewportView(scriptTextArea);

      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.fill = GridBagConstraints.BOTH;
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 0;
      gridBagConstraints1.weightx = 1.0;
      gridBagConstraints1.weighty = 1.0;
      add(jScrollPane1, gridBagConstraints1);

   }

   /**
    * True for a comment node that has no children; such a statement gets no trailing semicolon.
    */
   private boolean onlyComment(PolyNode node)
   {
      return node.getType() == 1001 && node.getLeft() == null && node.getRight() == null;
   }

   /**
    * Predeclares one variable chosen by type, ignoring case: plot for "plot", dataset for "table",
    * "dataset" or "import", model for "model", and prediction for "prediction". A null or other
    * type predeclares nothing. The parse errors come back in the tree; the parser may also throw
    * PolynomException.
    */
   private ScriptParser parseScript(String script) throws PolynomException
   {
      ScriptParser parser = new ScriptParser();

      // Parser will try to parse model, dataset or plot from default.
      if (type != null)
      {
         if (type.equalsIgnoreCase("plot"))
         {
            parser.addVariable(new VariableNode("plot", AbstractPlotLayout.class));
         }
         else if (type.equalsIgnoreCase("table") || type.equalsIgnoreCase("dataset"))
         {
            parser.addVariable(new VariableNode("dataset", DataSet.class));
         }
         else if (type.equalsIgnoreCase("model"))
         {
            parser.addVariable(new VariableNode("model", AbstractModel.class));
         }
         else if (type.equalsIgnoreCase("prediction"))
         {
            parser.addVariable(new VariableNode("prediction", AbstractPrediction.class));
         }
         else if (type.equalsIgnoreCase("import"))
         {
            parser.addVariable(new VariableNode("dataset", DataSet.class));
         }
      }

      // Add method description class
      parser.setMethodDescription(methodDescription);

      // Parse the script
      parser.parseScript(script);

      return parser;
   }

   /**
    * Show a popup insight-box, where user can see methods that can be applied
    * 
    * @param afterDot
    *           If dot was last typed.
    * @param pnt
    *           Position
    */
   private void showInsightPopup(boolean afterDot, Point pnt)
   {
      Class objClass = null;

      // The popup point, taken from the caret rectangle, is mapped back to a document offset.
      int pos = scriptTextArea.viewToModel2D(pnt);

      if (afterDot && pos >= 0)
      {
         String text = scriptTextArea.getText();

         // Search for spaces
         int spacePos = pos - 1;

         // Walks left from just before the caret until the previous character is a space, newline,
         // carriage return, comma, parenthesis or @. The loop stops at 0, so a name at the start
         // of the text starts at 0. Example: in "a = plot" with the caret at 8, the walk stops at
         // 4 and the name is "plot".
         while (spacePos > 0)
         {
            if (text.charAt(spacePos - 1) == ' ' || text.charAt(spacePos - 1) == '\n' || text.charAt(spacePos - 1) == '\r' || text.charAt(spacePos - 1) == ','
                  || text.charAt(spacePos - 1) == '(' || text.charAt(spacePos - 1) == '@')
            {
               break;
            }

            spacePos--;
         }

         // Get parent variable name
         if (spacePos >= 0 && spacePos < text.length())
         {
            // Get parent
            String parent = text.substring(spacePos, pos);

            // Get variable class belonging to this
            try
            {
               // The whole text is reparsed so that the name resolves to the class it was declared
               // with.
               ScriptParser parser = parseScript(text);
               VariableNode varNode = parser.getVariable(parent);
               if (varNode != null)
               {
                  objClass = varNode.getVariableClass();
               }
            }
            catch (PolynomException e)
            {
               ErrorHandler.logAndReportException(e);
            }
         }
      }

      // After dot we need to know the variable type. Otherwise we can't suggest
      // names.
      if (afterDot == true && objClass == null)
      {
         return;
      }

      ScriptClass scriptClass = ScriptManager.getClass(objClass);

      Set s = scriptClass.getMethods().entrySet();
      Iterator iterator = s.iterator();

      final JPopupMenu menu = new JPopupMenu();

      final JScrollPane listpane = new JScrollPane();
      final JList<MethodHolder> list = new JList<>();
      list.setCellRenderer(new TemplateListCellRenderer());
      JScrollPane textpane = new JScrollPane();

      // The shared description pane is resized, tinted and made read-only each time a popup opens.
      this.pane.setMinimumSize(new Dimension(400, 250));
      this.pane.setPreferredSize(new Dimension(400, 250));
      this.pane.setBackground(new Color(255, 255, 225));
      this.pane.setEditable(false);

      final Vector<MethodHolder> items = new Vector<>();

      // Popup with method list and description
      menu.setLayout(new BorderLayout());

      // Add all method to list
      while (iterator.hasNext())
      {
         Map.Entry mapEntry = (Map.Entry) iterator.next();
         ScriptMethod value = (ScriptMethod) mapEntry.getValue();

         // Each method of the class adds its entries to items through the method description.
         methodDescription.addMethods(items, scriptClass, value.realName, objClass);
      }

      // With nothing to offer, no popup is shown.
      if (items.isEmpty())
      {
         return;
      }

      Collections.sort(items);

      // Add items as list content.
      list.setListData(items);
      // The first entry is selected before the selection listener is added, so its description is
      // filled by the task queued below.
      list.setSelectedIndex(0);

      // Add listener that changes the text text.
      list.addListSelectionListener((ListSelectionEvent e) -> {
         MethodHolder holder = items.get(((JList) e.getSource()).getSelectedIndex());
         // Show description of the selected method
         methodDescription.generateText(pane, holder.c, holder.method);
      });

      // Add listener that add text to editor when user clicks on list or at
      // enter
      list.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent evt)
         {
            if (evt.getClickCount() == 2)
            {
               MethodHolder holder = (MethodHolder) ((JList) evt.getSource()).getSelectedValue();

               // Add method followed by ;
               scriptTextArea.replaceSelection(holder.fullmethod + ";");

               menu.setVisible(false);
            }
         }
      });

      // Add listener that add text to editor when user clicks on list or at
      // enter
      list.addKeyListener(new KeyAdapter()
      {
         @Override
         public void keyPressed(KeyEvent evt)
         {
            if (evt.getKeyCode() == KeyEvent.VK_ENTER)
            {
               MethodHolder holder = (MethodHolder) ((JList) evt.getSource()).getSelectedValue();

               // Add method followed by ;
               scriptTextArea.replaceSelection(holder.fullmethod + ";");

               menu.setVisible(false);
            }
            else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
               menu.setVisible(false);
            }
         }
      });

      // Add methods to menu
      listpane.setViewportView(list);
      menu.add(listpane, BorderLayout.WEST);

      pane.setText("");
      textpane.setViewportView(pane);
      menu.add(textpane, BorderLayout.CENTER);

      // Queued so that focus moves to the list and the first description shows after the menu has
      // been displayed.
      SwingUtilities.invokeLater(() -> {
         // take focus, and generate text for first index
         list.requestFocus();

         int index = list.getSelectedIndex();
         if (index >= 0)
         {
            MethodHolder holder = items.get(index);

            // Show description of the selected method
            methodDescription.generateText(pane, holder.c, holder.method);

         }
      });

      // Shown slightly right of and below the caret point.
      menu.show(scriptTextArea, pnt.x + 5, pnt.y + 12);
   }

   /**
    * Update the script text area with the formated script.
    */
   private void writeFunction(StyledDocument doc, PolyNode parent, int level) throws Exception
   {
      if (parent != null)
      {
         PolyNode left = parent.getLeft();
         PolyNode right = parent.getRight();
         PolyNode elseNode = null;

         switch (parent.getType())
         {
            case 3:
            case 6:
               // Write a real number.
               addStr(doc, NiceDataFormat.toString(parent.getNum()), null);
               break;

            case 2002:
               // Write a simple variable name.
               addStr(doc, ((VariableNode) parent).getVariableName().toLowerCase(), variableStyle);
               break;

            case 2003:
               addStr(doc, ((VariableNode) parent).getVariableName().toLowerCase(), variableStyle);
               break;

            case 2001:
               // Method call
               addStr(doc, ((ScriptNode) parent).getToken().toLowerCase(), null);
               addStr(doc, "(");
               writeFunction(doc, parent.getRight(), level);
               addStr(doc, ")");
               break;

            case 2004:
               addStr(doc, ((ScriptNode) parent).getToken(), tagStyle);
               break;

            case 1001:
               // Comments get a newline before and after, so they occupy their own lines.
               addStr(doc, "\n/*", commentStyle);
               addStr(doc, ((ScriptNode) parent).getToken(), commentStyle);
               addStr(doc, "*/\n", commentStyle);
               break;

            case 1002:
               // Add "" to the string
               addStr(doc, "\"", stringStyle);
               addStr(doc, ((ScriptNode) parent).getToken(), stringStyle);
               addStr(doc, "\"", stringStyle);
               break;

            case 35:
               // add hash sign
               writeFunction(doc, parent.getLeft(), level);
               addStr(doc, " # ");
               writeFunction(doc, parent.getRight(), level);
               break;

            case 37:
            case 38:
            case 42:
            case 43:
            case 45:
            case 47:
            case 60:
            case 62:
            case 94:
            case 124:
               // add the sign with extra spaces
               writeFunction(doc, parent.getLeft(), level);
               // The type code is written as its character with a space on each side; for example,
               // 43 writes " + ".
               addStr(doc, " " + (char) parent.getType() + " ", null);
               writeFunction(doc, parent.getRight(), level);
               break;

            case 44:
               // add comma delimited
               writeFunction(doc, parent.getLeft(), level);
               addStr(doc, ", ");
               writeFunction(doc, parent.getRight(), level);
               break;

            case 61:
               // add assign mark
               writeFunction(doc, parent.getLeft(), level);
               addStr(doc, " = ");
               writeFunction(doc, parent.getRight(), level);
               break;

            case 46:
               // add the sign without extra spaces
               writeFunction(doc, parent.getLeft(), level);
               // Member access is written without spaces, for example obj.method(...).
               addStr(doc, ".");
               writeFunction(doc, parent.getRight(), level);
               break;
            case 91:
               // create a matrix
               addStr(doc, "[");
               writeFunction(doc, parent.getRight(), level);
               addStr(doc, "]");
               break;
            case 123:
               addStr(doc, "{");
               writeFunction(doc, parent.getRight(), level);
               addStr(doc, "}");
               break;
            case 64:
               // add the sign with extra spaces
               writeFunction(doc, parent.getLeft(), level);
               addStr(doc, " @ ");
               writeFunction(doc, parent.getRight(), level);
               break;

            case 3001:
               ConditionNode ifNode = (ConditionNode) parent;
               left = ifNode.getLeft();
               right = ifNode.getRight();
               PolyNode node = ifNode.getNode();
               elseNode = ifNode.getElseNode();

               // The keyword is indented at the current level and the body one level deeper; else
               // and end line up with if. The right subtree then continues at the same level.
               addStr(doc, "if", statementStyle, level);
               addStr(doc, " (");
               writeFunction(doc, node, level);
               addStr(doc, ")\n");
               writeFunction(doc, left, level + 1);

               if (elseNode != null)
               {
                  addStr(doc, "else\n", statementStyle, level);
                  writeFunction(doc, elseNode, level + 1);
               }
               addStr(doc, "end\n", statementStyle, level);

               writeFunction(doc, right, level);
               break;

            case 3003:
               ConditionNode whileNode = (ConditionNode) parent;
               left = whileNode.getLeft();
               right = whileNode.getRight();
               node = whileNode.getNode();
               addStr(doc, "while", statementStyle, level);
               addStr(doc, " (");
               writeFunction(doc, node, level);
               addStr(doc, ")\n");
               writeFunction(doc, left, level + 1);
               addStr(doc, "end\n", statementStyle, level);
               writeFunction(doc, right, level);
               break;

            case 3004:
               ForEachNode foreachNode = (ForEachNode) parent;
               left = foreachNode.getLeft();
               right = foreachNode.getRight();
               PolyNode varNode = foreachNode.getVarNode();
               PolyNode expr = foreachNode.getExpr();

               // Writes the loop as "foreach (var : expr)", then the body one level deeper and end
               // at the current level.
               addStr(doc, "foreach", statementStyle, level);
               addStr(doc, " (");
               writeFunction(doc, varNode, level);
               addStr(doc, " : ");
               writeFunction(doc, expr, level);
               addStr(doc, ")\n");
               writeFunction(doc, left, level + 1);
               addStr(doc, "end\n", statementStyle, level);
               writeFunction(doc, right, level);
               break;

            // Statement node: writes indentation, the left statement and a semicolon unless that
            // statement is a lone comment, then continues with the right node at the same level.
            case 4001:

               if (left != null)
               {
                  addLevel(doc, level);
                  writeFunction(doc, left, level);
                  if (!onlyComment(left))
                  {
                     // Only add ; if not the only node is a comment.
                     addStr(doc, ";");
                     if (hasMoreLeftNodes(parent))
                     {
                        addStr(doc, "\n");
                     }
                  }
               }

               writeFunction(doc, right, level);
               break;
               
         }
      }
   }
}
