/*
 * Shows one folder's subdirectories, plus only those files whose extension is in a fixed list, in
 * a scrolling list with folder or file icons and large text. It first lists the work directory
 * from IniManager, and setFolder replaces the contents later. A double left click asks the owning
 * page to advance, and getValue wraps the selected entry in a FileDataClass for scripts.
 */
package se.telsatia.map.common.wizard.script;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.FileDataClass;

public class BasicFileSelection extends JScrollPane
{
	private final JList list = new JList();
	/**
	 * Extensions are compared case-insensitively in setFolder, so a file named DATA.XML matches
	 * "xml".
	 */
	private final String[] supportedExt = new String[] { "sac", "xml", "brz", "raw" };

	public BasicFileSelection(final BasicWizardPage basicWizardPage)
	{
		list.setCellRenderer(new ImageListCellRenderer());

		// The first listing is the work directory IniManager returns for this argument; setValue
		// on the page can later point the list at another folder.
		final File iniDir = IniManager.getWorkDir((byte) 1);
		setFolder(new FileDataClass(iniDir));

		list.setBorder(BorderFactory.createEtchedBorder());
		this.setViewportView(list);

		{
			list.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(final MouseEvent e)
				{
					// A single click only selects an entry, and a click count above 1 with the
					// left button moves on. A double click on an entry therefore picks it and
					// advances in one gesture.
					if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1)
					{
						basicWizardPage.pressNextButton();
					}
				}
			});
		}
	}

	protected JList getFileList()
	{
		return list;
	}

	public Object getValue()
	{
		// With nothing selected, getSelectedValue yields null, and that null is what gets wrapped.
		final File selectedFile = (File) list.getSelectedValue();

		return new FileDataClass(selectedFile);
	}

	public void setFolder(final FileDataClass fileDataClass)
	{
		final Vector<File> files = new Vector<File>();
		// listFiles returns null when the path is not a readable directory, so the list ends up
		// empty with no selection.
		final File[] fileList = fileDataClass.getFile().listFiles();

		if (fileList != null)
		{
			for (final File value : fileList)
			{
				// Directories are kept whatever their name, so the user can still see every
				// subfolder.
				if (!value.isDirectory())
				{
					final String ext = jopensaveDialog.getFileExtension(value);

					for (final String element : supportedExt)
					{
						if (element.equalsIgnoreCase(ext))
						{
							files.addElement(value);
							// Stop at the first matching extension so each file is added only
							// once.
							break;
						}
					}
				} else
				{
					files.addElement(value);
				}
			}

			// Order directories first and the latest modified first
			Collections.sort(files, (final File o1, final File o2) -> {
				final File o11 = o1;
				final File o21 = o2;

				if (o11.isDirectory() && !o21.isDirectory())
				{
					return -1;
				} else if (o21.isDirectory() && !o11.isDirectory())
				{
					return 1;
				}

				// The arguments are reversed so newer entries sort first: if o1 was modified at
				// 1000 and o2 at 2000, the call returns 1 and o2 is placed before o1.
				return Double.compare(o21.lastModified(), o11.lastModified());
			});
		}

		list.setListData(files);

		// Selecting index 0 gives getValue an answer without a click. After sorting, that is the
		// first directory, or the newest matching file when there are no directories.
		if (files.size() > 0)
		{
			list.setSelectedIndex(0);
		}
	}

	/**
	 * One JLabel is reused for every cell, so each call resets the icon, the text and both colours
	 * to avoid showing a previous row's state.
	 */
	private static class ImageListCellRenderer implements ListCellRenderer
	{
		JLabel label = new JLabel();
		ImageIcon folderIcon;
		ImageIcon fileIcon;

		public ImageListCellRenderer()
		{
			super();

			label.setOpaque(true);

			final Font font = label.getFont();
			// Keeps the default font's family and style and only raises its size to 32.
			label.setFont(new Font(font.getName(), font.getStyle(), 32));
			// The icons are resolved relative to this class's package through getResource.
			folderIcon = new ImageIcon(this.getClass().getResource("images/folder64.png"));
			fileIcon = new ImageIcon(this.getClass().getResource("images/file64.png"));
		}

		@Override
		public Component getListCellRendererComponent(final JList aJlist, final Object value, final int row, final boolean selected, final boolean arg4)
		{
			final File file = (File) value;

			final String name = file.getName();
			if (name.lastIndexOf(".") > 0)
			{
			}

			if (file.isDirectory())
			{
				label.setIcon(folderIcon);
			} else
			{
				label.setIcon(fileIcon);
			}

			label.setText(name);

			// The label is opaque, so its background must be copied from the list's selection or
			// normal colours on every call for highlighting to show.
			if (selected)
			{
				label.setBackground(aJlist.getSelectionBackground());
				label.setForeground(aJlist.getSelectionForeground());
			} else
			{
				label.setBackground(aJlist.getBackground());
				label.setForeground(aJlist.getForeground());
			}

			return label;
		}
	}
}
