/*
 * Keeps a static list of DataBaseManager objects, one per database, and moves databases between
 * memory and .edb files in IniManager.getEdbDir(). At startup, LoadDataBases reads every stored
 * file and copies in new .edb files from the start directory. ImportDataBase copies a chosen file
 * in, ExportDataBase copies a stored file out, and SaveDataBases writes every manager back to
 * disk. Databases are told apart by name (the file name up to its first dot) and by an ID whose
 * top byte differs between them. getDataTreeInterface uses that top byte to route a node ID to its
 * database.
 */
package se.telsatia.map.datasetcontainer.database;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JOptionPane;

import se.telsatia.map.common.AbstractRandomStream;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;

/**
 * The control class for all DataBase classes and the database related functions.
 * 
 * This class controls a Vector with DataBaseManagers, that each handle a
 * database. It contains the ImportDB, ExportDB, CreateDB functions
 * and the finder for the database tree interfaces.
 *
 */
public class DataBaseControl
{
	/**
	 * Shared by every method and scanned in order. A SelectDatabaseDialog index refers to a
	 * position in this list.
	 */
	private static Vector<DataBaseManager> databaseVector = new Vector<DataBaseManager>();

	public static boolean CreateDataBase(DataBaseNode root)
	{
		// Names double as lookup keys and file names, so a duplicate name returns false and
		// nothing is added.
		if(hasDataBase(root.toString())) return false;
		DataBaseManager dmd = new DataBaseManager(getUniqueDatabaseID(), root, root.toString());

		databaseVector.addElement(dmd);
		// The project trees are refreshed only when a main window exists.
		if(Main_GUI.get() != null)
		{
			Main_GUI.get().UpdateProjectTrees();
		}
		return true;
	}
	public static boolean ExportDataBase()
	{
		// The dialog returns an index into databaseVector, or -1 when closed, in which case
		// nothing happens and true is still returned.
		int select = SelectDatabaseDialog.showDialog(databaseVector);
		if(select >= 0)
		{
			try
			{
				File tmpdir = IniManager.getEdbDir();
				DataBaseManager dmd = databaseVector.elementAt(select);
				// The stored file is copied, not the tree in memory, so changes not yet written by
				// SaveDataBases are absent from the export.
				File tmp = new File(IniManager.Slash(tmpdir.getAbsolutePath()) + dmd.toString() + ".edb");
				jopensaveDialog fop = new jopensaveDialog("Export database to ..", IniManager.getMainFrame());
				fop.setSelectedFile(new File(dmd + ".edb"));
				if(fop.saveshow())
				{
					AbstractRandomStream.CopyFile(tmp,fop.getSelectedFile());
				}
			}
			catch (final IOException e)
			{
				JOptionPane.showMessageDialog(IniManager.getMainFrame(), "Export failed: " + e.getMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
	public static DataBaseManager getDataBaseManagerByName(String name)
	{
		for(int a=0; a<databaseVector.size(); a++)
		{
			DataBaseManager dmd = databaseVector.elementAt(a);
			if(dmd.toString().equals(name)) return dmd;
		}
		return null;
	}
	public static Vector<DataBaseManager> getDataBaseVector() { return databaseVector; }
	public static DataTreeInterface getDataTreeInterface(int id)
	{
		// Only the top byte selects the database, for example id 0x03000042 masks to 0x03000000,
		// matching the manager whose ID getUniqueDatabaseID built as 3 << 24.
		int maskid = id & 0xFF000000;
		for(int a=0; a<databaseVector.size(); a++)
		{
			DataBaseManager tm = databaseVector.elementAt(a);
			if(tm.getDatabaseID() == maskid)
			{
				return tm.getDataTreeInterface(id);
			}
		}
		return null;
	}
	public static boolean hasDataBase(String name)
	{
		for(int a=0; a<databaseVector.size(); a++)
		{
			DataBaseManager tm = databaseVector.elementAt(a);
			if(tm.toString().equals(name)) return true;
		}
		return false;
	}
	public static boolean ImportDataBase()
	{
		jopensaveDialog fop = new jopensaveDialog("Select Datafile to import", IniManager.getMainFrame());
		fop.addExtension(new String[]{"edb"}, "Evince Database File (*.edb)");

		if(fop.openshow())
		{
			try
			{
				File tmpdir = IniManager.getEdbDir();
				File tmp = fop.getSelectedFile();

				// An existing name aborts with a dialog, yet the method still returns true.
				String name = getDatabaseName(tmp);
				if(hasDataBase(name))
				{
					JOptionPane.showConfirmDialog(IniManager.getMainFrame(), "This database already exists, import aborted", "Already exists", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
				}
				else
				{
					// The file is first copied into the edb directory under its name and then
					// loaded from that copy with a fresh ID, so the ID stored in the imported file
					// is replaced.
					File ntmp = new File(IniManager.Slash(tmpdir.getAbsolutePath()) + name + ".edb");
					AbstractRandomStream.CopyFile(tmp,ntmp);
					DataBaseManager tdmd = LoadDataBase(ntmp, getUniqueDatabaseID());
					if(tdmd != null)
					{
						IniManager.reloadAllDataTrees(tdmd.getRootNode());
					}
				}
			}
			catch (final HeadlessException e)
			{
			}
			catch (final IOException e)
			{
				JOptionPane.showMessageDialog(IniManager.getMainFrame(), "Import failed: " + e.getMessage(), "Import error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
	public static void LoadDataBases()
	{
		try
		{
			File tmpdir = IniManager.getEdbDir();

			if(tmpdir != null && tmpdir.isDirectory())
			{
				// First pass: each stored file is loaded with -1 so it keeps the ID recorded in
				// it. A file that fails is printed and skipped.
				File[] flist = tmpdir.listFiles();
				for(File element : flist)
				{
					//skip all files that doesn't end with .edb
					if(!element.getName().endsWith(".edb")) continue;
					try
					{
						LoadDataBase(element, -1);
					}
					catch(Exception error) {
					    System.out.println("Couldn't load database: " + element.getName()); 
					}
				}
			}
			// Second pass, which relies on the first having filled the list: .edb files in the
			// start directory whose names are not loaded yet are copied into the edb directory and
			// loaded with a new ID.
			File startdir = new File(IniManager.getStartDir());
			if(startdir.isDirectory())
			{
				File[] flist = startdir.listFiles();
				for(File element : flist)
				{
					//skip all files that doesn't end with .edb
					if(!element.getName().endsWith(".edb")) continue;
					try
					{
						String name = getDatabaseName(element);
						if(!hasDataBase(name))
						{
							File ntmp = new File(IniManager.Slash(tmpdir.getAbsolutePath()) + name + ".edb");
							AbstractRandomStream.CopyFile(element,ntmp);
							LoadDataBase(ntmp, getUniqueDatabaseID());
						}
					}
					catch(Exception error) {
					    System.out.println("Couldn't load database: " + element.getName()); 
					}
				}
			}
		}
		catch(IOException error)
		{
			System.out.println(error.getMessage());
		}
	}
	public static void SaveDataBases()
	{
		try
		{
			File tmpdir = IniManager.getEdbDir();
			for(int a=0; a<databaseVector.size(); a++)
			{
				try
				{
					DataBaseManager dmd = databaseVector.elementAt(a);
					File file = new File(IniManager.Slash(tmpdir.getAbsolutePath()) + dmd.toString() + ".edb");
					// Writing goes to a temporary file in the same directory, and the old file is
					// replaced only after the whole write succeeds, so a failed save leaves it
					// intact.
					File temp = File.createTempFile("temp", "save", file.getParentFile());

					RandomOutputStream fs = new RandomOutputStream(temp, false, null);
					fs.setDatabaseID(dmd.getDatabaseID());
					fs.writeHeader(8);
					fs.writeIndexTable();

					// Section 1 is bracketed by the file pointers before and after the root tree
					// is written.
					fs.setStartIndex((byte) 1, fs.getFilePointer());
					dmd.SaveRoot(fs, 0);
					fs.setEndIndex((byte) 1, fs.getFilePointer());

					// The index table is rewritten now that the section 1 start and end pointers
					// are known.
					fs.writeIndexTable(); //now we have written all and mark all end
					fs.close();

					file.delete();
					temp.renameTo(file);
				}
				catch (final IOException e)
				{
					System.out.println("Couldn't save EvinceDataBase");
				}
			}
		}
		catch (final IOException e)
		{
			System.out.println(e.getMessage());
		}
	}
	public static DataBaseNode searchDataBaseNode(String nodename)
	{
		for(int a=0;a<databaseVector.size();a++)
		{
			DataBaseManager dmd = databaseVector.elementAt(a);
			DataBaseNode node = dmd.searchDataBaseNode(nodename);
			if(node != null) return node;
		}
		return null;
	}

	//PRIVATE
	private static String getDatabaseName(File file)
	{
		String name = file.getName();
		// Cut at the first dot, so "a.b.edb" gives "a", while a name starting with a dot is kept
		// whole because pos must be above 0.
		int pos = name.indexOf(".");
		if(pos > 0) name = name.substring(0, pos);
		return name;
	}
	private static int getUniqueDatabaseID()
	{
		int mask = 0;
		// Tries top-byte values 1 to 254 and returns the first unused one. With 0x01000000 and
		// 0x02000000 taken it returns 0x03000000, and if all 254 are taken it returns 0.
		for(int a=1;a<0xFF;a++)
		{
			int maska = a << 24;
			boolean ok = true;
			for(int b=0;b<databaseVector.size();b++)
			{
				DataBaseManager dmd = databaseVector.elementAt(b);
				if(dmd.getDatabaseID() == maska)
				{
					ok = false;
					break;
				}
			}
			if(ok)
			{
				mask = maska;
				break;
			}
		}
		return mask;
	}
	private static DataBaseManager LoadDataBase(File file, int maskid) throws IOException
	{
		RandomInputStream rfin = new RandomInputStream(null, file, null);
		rfin.readFileFramework(true);
		DataBaseManager dmd = null;
		// Only version 8 files are read, otherwise null is returned.
		if(rfin.getMAPversion() == 8)
		{
			dmd = new DataBaseManager(DataBaseControl.getDatabaseName(file));
			// A negative maskid keeps the ID read from the file.
			if(maskid < 0)
			{
				dmd.setDatabaseID(rfin.getDatabaseID());
			}
			else
			{
				dmd.setDatabaseID(maskid);
			}
			// The manager is attached to the stream before resolveRoot so the nodes read belong to
			// it.
			rfin.setDataTreeManager(dmd);
			DataBaseNode node = (DataBaseNode)rfin.resolveRoot();
			if(node != null)
			{
				dmd.setRootNode(node);
				// The manager is registered only when a root was resolved, though it is returned
				// either way.
				databaseVector.addElement(dmd);
				//read all signal to memory
				for(int a=0;a<node.getTreeNodeCount();a++)
				{
					DataTreeManager.LoadIntoMemory(null, null, node.getTreeNodeAt(a), false);
				}
			}
		}
		rfin.close();

		return dmd;
	}
	private DataBaseControl() {}
}
