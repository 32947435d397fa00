/*
 * A path text field paired with a Browse button (text, or an icon when `useIcon` is true). The
 * button opens a `jopensaveDialog` and writes the chosen absolute path back into the field. Every
 * constructor ends in the six-argument String one; File values are first turned into text by
 * `FilePathString`. Subclasses adjust behaviour through the hooks `useIcon`,
 * `getDefaultDirectory`, `onBrowse`, `onFileSelected` and `customizeDialog`. `FolderInputField`
 * limits the dialog to directories. The text is read back as null when empty and is resolved to a
 * `File` through `FileHelper.getFileUsingConstants`.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import lombok.Getter;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.TextActionEvent.TextActionListener;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper.Format;
import se.telsatia.breeze.frontend.common.swing.validator.NoSpacesPathValidator;
import se.telsatia.breeze.util.FilePathString;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

/**
 * Lombok creates `getInputField()` and `getBrowseButton()` from the two fields.
 */
@Getter
public class FileInputField extends JPanel
{
	private final BreezeInputField inputField;
	private final BreezeButton browseButton;
	
	public static interface SaveCallback
	{
		public void onSave(File file); 
	}

	public FileInputField(Component parent, String header, String value)
	{
		// The default listener ignores changes.
		this(parent, header, value, (e) -> {});
	}

	public FileInputField(Component parent, String header, String value, TextActionListener listener)
	{
		this(parent, header, value, listener, true);
	}

	public FileInputField(Component parent, String header, File value, TextActionListener listener)
	{
		this(parent, header, value, listener, true);
	}

	public FileInputField(Component parent, String header, File value, TextActionListener listener, boolean editable)
	{
		this(parent, header, new FilePathString(value).toString(), listener, editable, Format.OneRow);
	}

	public FileInputField(Component parent, String header, File value, TextActionListener listener, boolean editable, Format format)
	{
		this(parent, header, new FilePathString(value).toString(), listener, editable, format);
	}

	public FileInputField(Component parent, String header, String value, TextActionListener listener, boolean editable)
	{
		this(parent, header, value, listener, editable, Format.OneRow);
	}

	public FileInputField(Component parent, String header, String value, TextActionListener listener, boolean editable, Format format)
	{
		super(new GridBagLayout());
		setOpaque(false);

		inputField = new BreezeInputField(header, value, "", format);

		// An empty header hides the label, so the field starts at the left edge.
		if (header.isEmpty())
		{
			inputField.getLabel().setVisible(false);
		}
		if (format.equals(Format.OneRow))
		{
			// In one-row format the label gets a fixed 250 px width.
			inputField.setLabelWidth(250);

		}
		if (listener != null)
		{
			inputField.addChangeListener(listener);
		}
		// Here the `editable` flag only decides whether `NoSpacesPathValidator` is attached;
		// enabling and disabling go through `setEditable`.
		if (!editable)
		{
			inputField.addValidator( new NoSpacesPathValidator());
		}

		// Input from the text field's cross panel runs the same `onFileSelected` hook as a
		// confirmed browse.
		getTextField().addCrossPanelListener(this::onFileSelected);

		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weighty = 1.0;
		gc.weightx = 1.0;
		gc.insets = new Insets(0, 0, 0, 0);
		add(inputField, gc);

		// The button sits in column 1 and takes no weight. In one-row format a 2 px top inset
		// lines it up with the field; other formats push it down 20 px to sit beside the input
		// below the label.
		gc = new GridBagConstraints();
		gc.gridx = 1;
		if (format.equals(Format.OneRow))
		{
			gc.anchor = GridBagConstraints.NORTH;
			gc.insets = new Insets(2, useIcon() ? 0 : 5, 0, 0);
		}
		else
		{
			gc.anchor = GridBagConstraints.NORTH;
			gc.insets = new Insets(20, 5, useIcon() ? 1 : 2, 0);
		}
		if (useIcon())
		{
			// The final `browseButton` field is assigned inside the `add` call, so each branch
			// sets it exactly once.
			add(browseButton = EntryMainHelper.createButton("browse", "", "material/file_open", () -> browseClicked(parent, header)), gc);
		}
		else
		{
			add(browseButton = EntryMainHelper.createSmallTextButton("Browse", () -> browseClicked(parent, header)), gc);
		}
	}

	/**
	 * Hook: false gives the small text button, true gives the file-open icon button.
	 */
	protected boolean useIcon()
	{
		return false;
	}

	/**
	 * Calls `onBrowse` first, then seeds the dialog from the current value. A directory becomes
	 * the current folder and a file is preselected. Only with no file at all is
	 * `getDefaultDirectory` consulted.
	 */
	private void browseClicked(Component parent, String header)
	{
		onBrowse();
		jopensaveDialog dialog = new jopensaveDialog(header, parent);
		File file = getFile();
		if (file != null)
		{
			if (file.isDirectory())
			{
				dialog.setCurrentDirectory(file);
			}
			else
			{
				dialog.setSelectedFile(file);
			}
		}
		else
		{
			File directory = getDefaultDirectory();
			if (directory != null)
			{
				dialog.setCurrentDirectory(directory);
			}
		}

		dialog.setPreview(null, true);
		customizeDialog(dialog);
		// Only a confirmed open changes anything: `fileSelected` writes the path and fires
		// listeners, then the `onFileSelected` hook runs.
		if (dialog.openshow())
		{
			fileSelected(dialog.getSelectedFile());
			onFileSelected();
		}
	}

	protected File getDefaultDirectory(){
		return null;
	}

	protected void onBrowse(){}

	protected void onFileSelected(){}


	/**
	 * Saving is separate from the field: the chosen file goes only to `callback`, the text is not
	 * updated, and a cancelled dialog calls nothing.
	 */
	public void save(Component parent, String title, String filename, SaveCallback callback){
		jopensaveDialog dialog = new jopensaveDialog(title, parent);
		customizeDialog(dialog);
		dialog.setFileName(filename);

		if (dialog.saveshow())
		{
			callback.onSave(dialog.getSelectedFile());
		}
	}

	/**
	 * Default filters are .txt plus all files; `FolderInputField` replaces this whole method.
	 */
	protected void customizeDialog(jopensaveDialog dialog)
	{
		dialog.addExtension("txt", "Text format");
		dialog.addAllFiles();
	}

	protected void fileSelected(File file)
	{
		// Uses `setTextAndTrigger` so change listeners run; `setFile` uses `setValue` instead.
		inputField.setTextAndTrigger(file.getAbsolutePath());
	}

	public String getDesc()
	{
		return inputField.getDescription();
	}

	public BreezeTextField getTextField()
	{
		return inputField.getTextField();
	}

	public void setFormat(Format format)
	{
		inputField.setFormat(format);
	}

	/**
	 * A null file clears the field.
	 */
	public void setFile(File file)
	{
		if (file != null)
		{
			inputField.setValue(file.getAbsolutePath());
		}
		else
		{
			inputField.setValue("");
		}
	}
	public File getFileOrNull()
	{
		if (hasValue())
		{
			return getFile();
		}
		return null;
	}

	public File getFile()
	{
		return getFile(null);
	}

	/**
	 * `w` may be null, as `getFile()` passes; the text, or null when empty, is resolved by
	 * `FileHelper`.
	 */
	public File getFile(Workflow w)
	{
		return FileHelper.getFileUsingConstants(w,getValue());
	}

	public boolean hasValue()
	{		
		return !inputField.getValue().isEmpty();
	}
	/**
	 * Empty text becomes null, so callers test for null rather than for an empty string.
	 */
	public String getValue()
	{
		String val = inputField.getValue();
		if (!val.isEmpty())
		{
			return val;
		}
		return null;
	}

	/**
	 * Routed to `setEditable` so the field and the button change together; the panel's own enabled
	 * flag is not set because `super` is not called.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		setEditable(enabled);
	}
	
	public void setEditable(boolean editable)
	{
		inputField.setEnabled(editable);
		browseButton.setEnabled(editable);
	}

	/**
	 * `reFormat` follows so the new usage text is laid out at once.
	 */
	public void setUsage(String usage)
	{
		inputField.setUsage(usage);
		inputField.reFormat();
	}

	public static class FolderInputField extends FileInputField
	{

		public FolderInputField(Component parent, String header, File value)
		{
			this(parent, header, value, (e) -> {});
		}

		public FolderInputField(Component parent, String header, File value, TextActionListener listener)
		{
			this(parent, header, value,listener, true);
		}
		
		public FolderInputField(Component parent, String header, File value, TextActionListener listener, boolean editable)
		{
			this(parent, header, value,listener, editable, Format.OneRow);
		}
		
		public FolderInputField(Component parent, String header, File value, TextActionListener listener, boolean editable, Format format)
		{
			super(parent, header, new FilePathString(value).toString(), listener, editable, format);
		}

		@Override
		protected void customizeDialog(jopensaveDialog dialog)
		{
			// Only directory mode is set, so the .txt and all-files filters of the base class are
			// not added.
			dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
	}
}
