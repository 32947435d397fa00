/*
 * Finds, lists, saves and runs script templates for the application's data tree, and binds tree
 * objects to script variables before a script is evaluated. Script files are gathered from several
 * folders into a static per-folder cache, filtered by type and subtype, and offered in combo boxes
 * and menus. Choosing a menu entry calls applyTemplate, which builds a ScriptManager, binds
 * variables with addVariable and runs evaluteScript on a progress worker. Evaluation sets a static
 * busy flag, logs to script.log and reports failures through writeErrorLog; it then notifies
 * registered ScriptEvent listeners and may exit the process. Saving a script clears the cache so
 * the next listing rereads the folders, and scripts can also be fetched from a web server as
 * ScriptFile objects aimed at the local script folder.
 */
package se.telsatia.map.main.script;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.connection.Url;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.polynom.PolynomException;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.data.datasettable.table.AbstractControlTable;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.gui.ScriptEditorPanel;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * Static members handle shared lookups and file handling; each instance wraps one ScriptParser
 * whose variables live until cleanup.
 */
public class ScriptManager extends CleanUpClass {
	public static final String[]TYPES = new String[]{"Custom","Import","DataSet","Model","Prediction","Table","Plot"};
	/**
	 * Shared table of script classes used by findClass and printScriptInfo; being static, every
	 * manager sees the same commands.
	 */
	private static EvinceScriptCommands evinceScriptCommands = new EvinceScriptCommands();
	private final ScriptParser scriptParser = new ScriptParser();
	private boolean exitOnError = false;
	/**
	 * Static, so it is shared by all managers: it is set while any evaluteScript call runs and is
	 * read by isWorking.
	 */
	private static boolean isEvaluating = false;
	/**
	 * Listeners told of the outcome after each evaluteScript call, in the order they were added.
	 */
	private final ArrayList<ScriptEvent> scriptEvents = new ArrayList<ScriptEvent>();
	/**
	 * Parsed script files per folder, filled lazily by getScriptFiles and emptied only by
	 * clearScriptFileCache, so files changed on disk by other means stay unseen until then.
	 */
	private static final HashMap<File,ArrayList<ScriptFile>> scriptFileCacheMap = new HashMap<File,ArrayList<ScriptFile>>();
	/**
	 * Extra folder that getScriptFiles searches last when it is not null.
	 */
	private static File customScriptFolder = null;

	public static int addScriptInfoComboBox(JComboBoxCell cmb,String type, Object bindObject){
		return addScriptInfoComboBox(cmb,type,"",bindObject);
	}
	/**
	 * Refills the combo box with an optional none entry, then the matching embedded script infos,
	 * then the matching script files after a separator, and selects one entry; returns the largest
	 * default index among the added embedded infos, or 0.
	 */
	public static int addScriptInfoComboBox(JComboBoxCell cmb,String type,String subType, Object bindObject){
		int defaultIndex=0;

		//Add none script info (do NOT apply)
		cmb.removeAllItems();
		// For type prediction the list starts directly with real scripts, so there is no entry
		// that applies nothing.
		if (type.equals("prediction")){
			//No none option for predictions
		}else{
			if (type.equals("import")){
				cmb.addItem(new NoneImportScriptInfo(bindObject));
			}else{
				cmb.addItem(new NoneScriptInfo());
			}
		}

		//Add embedded script info	
		for (AbstractInfo info : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.SCRIPT_INFO)){
			AbstractScriptInfo scriptInfo = (AbstractScriptInfo)info;
			if (scriptInfo.support(type, subType) && scriptInfo.supportObject(bindObject)){
				cmb.addItem(scriptInfo);
				// defaultIndex ends as the largest default index among the added infos and never
				// drops below 0; it is also part of the key passed to IniManager below.
				if (defaultIndex < scriptInfo.getDefaultIndex()) defaultIndex = scriptInfo.getDefaultIndex();
			}
		}

		//Add script file info
		ArrayList<ScriptFile> scriptFiles = getScriptFiles(type,subType);
		
		for (int i=0;i<scriptFiles.size();i++){
			if (i==0) cmb.addSeparator();
			cmb.addItem(scriptFiles.get(i));
		}

		//Select last used script
		String bindValue = IniManager.getScriptName(type.toUpperCase(), subType.toUpperCase(), defaultIndex);
		AbstractScriptInfo selectedScriptInfo = null;
		// Only AbstractScriptInfo entries are considered. With no stored name, the first entry
		// whose default index equals defaultIndex wins: for defaultIndex 2 and entries A(0), B(2),
		// C(1), A is picked at j=0, B replaces it at j=1 because 0<1, and C cannot replace B
		// because no j up to 2 exceeds 2. With a stored name, only entries whose toString equals
		// it can be picked, and a later match replaces an earlier one whenever the earlier one's
		// default index is at most defaultIndex.
		for (int i=0;i<cmb.getItemCount();i++){
			if (cmb.getItemAt(i) instanceof AbstractScriptInfo){
				AbstractScriptInfo scriptInfo = (AbstractScriptInfo)cmb.getItemAt(i);
				for (int j=0;j<=defaultIndex;j++){
					boolean valuebindingOK = false;
					if (bindValue!=null) valuebindingOK = bindValue.equals(scriptInfo.toString());
					if ((bindValue==null || valuebindingOK) && (selectedScriptInfo==null || selectedScriptInfo.getDefaultIndex()<j || (selectedScriptInfo.getDefaultIndex()==j && valuebindingOK))){
						selectedScriptInfo = scriptInfo;
					}
				}
			}
		}
		if (selectedScriptInfo!=null) cmb.setSelectedItem(selectedScriptInfo);
		
		return defaultIndex;
	}
	/**
	 * Fills the menu with a Custom entry, then one entry per script file for type and subType,
	 * grouped into submenus by the file's group and sorted; each entry runs applyTemplate with
	 * source and dti.
	 */
	public static void addScriptToMenu(CMenu menu,final DataTreeInterface source,final DataTreeInterface dti,final String type,String subType){
		//Add empty template
		final String emptyTemplate = type+";";
		menu.add(new CMenuItem("Custom",false){
			public void actionPerformed(ActionEvent e) {
				ScriptEditorPanel scriptEditorPanel = new ScriptEditorPanel(false);
				scriptEditorPanel.setScript(emptyTemplate, type);
				scriptEditorPanel.format();
				// The dialog is modal, so setVisible blocks until it closes, and applyTemplate
				// then runs the script as it was edited.
				JDialog dialog = new JDialog(IniManager.getMainFrame(),true);
				dialog.setTitle("Custom Template");
				dialog.getContentPane().add(scriptEditorPanel,BorderLayout.CENTER);
				dialog.setSize(600,500);
				dialog.setLocationRelativeTo(IniManager.getMainFrame());
				dialog.setVisible(true);
				
				ScriptManager.applyTemplate(source, dti,type, scriptEditorPanel.getScript());					
			}
		});
		menu.addSeparator();
					
		//Add template files to menu
		ArrayList<ScriptFile> files = getScriptFiles(type, subType);
		List<Object> sortList = new ArrayList<Object>();
		Map<String,List<CMenuItem>> groupMap = new HashMap<String,List<CMenuItem>>();
		// Files without a group go straight into sortList; files sharing a group are collected in
		// one GroupList, which is added to sortList only once, when that group is first seen.
		for (final ScriptFile file : files){
			CMenuItem menuItem = new CMenuItem(file.getName(),false){
				public void actionPerformed(ActionEvent e) {
					ScriptManager.applyTemplate(source,dti,type,file.getScript());
				}		
			};
			ImageIcon ii = file.getImageIcon();
			if (ii!=null) menuItem.setIcon(ii);
			KeyStroke ks = file.getKeyStroke();
			if (ks!=null) menuItem.setAccelerator(ks);
			String group = file.getGroup();
			if (group!=null && group.length()>0){
				List<CMenuItem> groupList = groupMap.get(group);
				if (groupList==null){
					groupList = new GroupList(group);
					groupMap.put(group,groupList);
					sortList.add(groupList);
				}
				groupList.add(menuItem);
			}else{
				sortList.add(menuItem);
			}
		}
		
		//Sort template list, groups first
		Comparator<Object> unionComparator = new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				if (object1 instanceof List && !(object2 instanceof List)) return -1;
				if (object2 instanceof List && !(object1 instanceof List)) return 1;
				String name1 = object1.toString();
				String name2 = object2.toString(); 			
				return name1.compareToIgnoreCase(name2);
			}
		};
		
		Collections.sort(sortList,unionComparator);
		for (Object object : sortList){
			if (object instanceof GroupList){
				GroupList groupList = (GroupList)object;
				// Items inside each group are sorted by the same rule before the submenu is built.
				Collections.sort(groupList,unionComparator);
				CMenu cm = new CMenu(groupList.name,true);
				for (CMenuItem cmi : groupList){
					cm.add(cmi);
				}
				menu.add(cm);
			}else{
				menu.add((CMenuItem)object);
			}			
		}
		
		//Enable menu if items exists in it
		menu.setEnabled(!files.isEmpty());
	}
	/**
	 * Runs script later on a progress worker after binding source under the name given by type,
	 * and dti under data, dataindex or dataset depending on its kind; any exception is reported
	 * instead of thrown.
	 */
	public static void applyTemplate(final DataTreeInterface source,final DataTreeInterface dti,final String type,final String script){
		new ProgressManagerImpl(){
			public Object doWork() {
				try{
					ScriptManager scriptManager = new ScriptManager(null);
					scriptManager.addVariable(source,type);
					
					if (dti instanceof AbstractDataMatrix){
						scriptManager.addVariable(dti,"data");
						if (dti instanceof FoldMatrix){
							FoldMatrix foldMatrix = (FoldMatrix)dti;
							// The fold number is bound as a double, so fold 3 becomes 3.0.
							scriptManager.addVariable((double)foldMatrix.getFold(),"dataindex");
						}
					}else if (dti instanceof DataSet){
						scriptManager.addVariable(dti,"dataset");
					}else if (dti instanceof DataSetTable){
						DataSetTable dataSetTable = (DataSetTable)dti;
						scriptManager.addVariable(dataSetTable.getDataSet(),"dataset");
					}else if (dti instanceof AbstractControlTable){
						AbstractControlTable controlTable = (AbstractControlTable)dti;
						scriptManager.addVariable(controlTable.getDataSet(),"dataset");
					}

					scriptManager.evaluteScript(this, script);
				}catch (Exception e){
					ErrorHandler.logAndReportException(e);
				}
				return null;
			}
		}.invokeLater();
	}

	/**
	 * Forces the next getScriptFiles call for each folder to rescan the disk.
	 */
	public static void clearScriptFileCache(){
		scriptFileCacheMap.clear();
	}
	/**
	 * The clone is renamed through getUniqueName and saved at once via saveScriptFile, which also
	 * clears the cache.
	 */
	public static ScriptFile cloneFile(ScriptFile file){
		ScriptFile clone = (ScriptFile)file.clone();
		clone.setName(getUniqueName(clone.getName()));
		saveScriptFile(clone);
		return clone;
	}
	public static void deleteScriptFile(ScriptFile file){
		try {
			File f = file.getFile();
			// A file without a path is looked up by name in the script folder, with .txt added
			// when the name lacks it.
			if (f==null){
				String fileName = file.getName();
				if (!fileName.toLowerCase().endsWith(".txt")) fileName += ".txt";
				f = new File(IniManager.getScriptDir(),fileName);
			}
			if (f.exists()) f.delete();
			file.setStatus((byte)2);

		} catch (IOException e) {
			ErrorHandler.logAndReportException(e);
		}
	}
	
	/**
	 * A null tree object gives a null class, and findClass then returns null unless a script class
	 * is registered under the empty name.
	 */
	public static ScriptClass getClass(BasicTreeInterface basicTreeInterface){
		Class clazz = null;
		if (basicTreeInterface!=null) clazz = basicTreeInterface.getClass();
		return findClass(clazz);
	}
	public static ScriptClass getClass(Class clazz){
		return findClass(clazz);
	}
	/**
	 * Looks up the last script used for a wizard event; the key is the event upper-cased plus
	 * WIZARD, then the node's type and subtype, and 1 for spectral-image projects or 0 otherwise.
	 */
	public static String getLastScriptName(Project_GUI projectGUI,DataTreeInterface dti,String event){
		int dim=0;
		if (projectGUI!=null){
			if (projectGUI.isSpectralImage()) dim=1;
		}
		return IniManager.getScriptName(event.toUpperCase() + "WIZARD", getType(dti),getSubType(dti),dim);
	}
	/**
	 * Walks the cause chain to the innermost exception and returns its printed stack trace, so
	 * wrapped errors show where they started.
	 */
	public static String getRootStackTrace(Throwable throwable){
		while (throwable.getCause()!=null) throwable = throwable.getCause();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString(); // stack trace as a string
	}
	/**
	 * Keeps only those scripts returned for a null type whose context matches, ignoring case; a
	 * file with a null context is dropped.
	 */
	public static ArrayList<ScriptFile> getScriptByContext(String context){
		ArrayList<ScriptFile> globalScripts = getScriptFiles(null); 
		for (Iterator<ScriptFile> iter = globalScripts.iterator();iter.hasNext();){
			ScriptFile scriptFile = iter.next();
			if (!context.equalsIgnoreCase(scriptFile.getContext())) iter.remove();
		}
		return globalScripts;
	}
	/**
	 * Matches by file name or display name, ignoring case, and returns the first hit in the folder
	 * order of getScriptFiles; throws when nothing matches.
	 */
	public static ScriptFile getScriptFileByName(String scriptName)throws Exception{
		ArrayList<ScriptFile> files = getScriptFiles(null,null);
		for (ScriptFile scriptFile : files){
			if (scriptName.equalsIgnoreCase(scriptFile.getFilename()) || 
					scriptName.equalsIgnoreCase(scriptFile.getName())) return scriptFile;
		}
		throw new Exception("No such script file: " + scriptName);
	}
	public static ArrayList<ScriptFile> getScriptFiles(String type){
		return getScriptFiles(type,null);
	}
	public static void setCustomScriptFolder(File folder){
		ScriptManager.customScriptFolder = folder;
	}
	/**
	 * Collects matching scripts from the local script folder, the shared work folder, two relative
	 * folders when isTelsatiaLicense holds, and the custom folder, in that order; addUnique keeps
	 * the first copy of any file seen twice. An IOException from IniManager yields an empty list.
	 */
	public static ArrayList<ScriptFile> getScriptFiles(String type,String subType){
		try{
			//Get local script directory
			ArrayList<ScriptFile> localScriptFiles = getScriptFiles(IniManager.getScriptDir(),type,subType,true);
			
			//Get work dir
			File sharedWorkDir = IniManager.getWorkDir((byte)8);
			if (sharedWorkDir!=null) addUnique(localScriptFiles, getScriptFiles(sharedWorkDir,type,subType,true));			

			//Get global if run as predictera license
			if (RegisterKeyManager.isTelsatiaLicense()){
				addUnique(localScriptFiles, getScriptFiles(new File("../MAP/script/"),type,subType,true));
				addUnique(localScriptFiles, getScriptFiles(new File("../Workspace/MAP/script/"),type,subType,true));			
			}

			//Does a custom folder exists
			if (customScriptFolder!=null) addUnique(localScriptFiles, getScriptFiles(customScriptFolder,type,subType,true));			
			
			return localScriptFiles;
		}catch (IOException e){
			ErrorHandler.logAndReportException(e);
			return new ArrayList<ScriptFile>();
		}
	}
	/**
	 * Returns null when neither the class nor any superclass has a script class, or when that
	 * script class lacks the method.
	 */
	public static ScriptMethod getScriptMethod(Class clazz,String method){
		ScriptClass scriptClass = getClass(clazz);
		if (scriptClass!=null){
			ScriptMethod scriptMethod = scriptClass.getMethod(method);
			if (scriptMethod!=null) return scriptMethod;
		}
		return null;
	}
	/**
	 * Only a matrix inside a model gets a subtype, its own toString; a model gives its model name;
	 * the result is upper-cased, so abc becomes ABC, and anything else gives null.
	 */
	public static String getSubType(DataTreeInterface basicTreeInterface){
		String subType=null;
		if (basicTreeInterface instanceof AbstractDataMatrix){
			if (DataTreeManager.getAncestorNull(basicTreeInterface, AbstractModel.class)!=null) subType = basicTreeInterface.toString();
		}else if (basicTreeInterface instanceof AbstractModel){
			subType = ((AbstractModel)basicTreeInterface).getModelName();
		}
		if (subType!=null) return subType.toUpperCase();
		return null;
	}
	/**
	 * DataSet is tested first, so an object that is also a matrix or model still reports DATASET.
	 */
	public static String getType(DataTreeInterface dataTreeInterface){
		if (dataTreeInterface instanceof DataSet){
			return "DATASET";
		}else if (dataTreeInterface instanceof AbstractDataMatrix){
			return "MATRIX";
		}else if (dataTreeInterface instanceof AbstractModel){
			return "MODEL";
		}else{
			return "DATA";
		}
	}
	/**
	 * Adds a number in parentheses when any file in the script folder has a base name starting
	 * with desiredName. With Mean.txt and Mean (2).xml present, nr becomes 3 and the result is
	 * Mean (3); with only Mean.txt it is Mean (1). Returns null if the folder cannot be resolved.
	 */
	public static String getUniqueName(String desiredName){
		try {
			File[] files = IniManager.getScriptDir().listFiles();
			if (files.length==0) return desiredName;
			// Parentheses are searched from the end of desiredName, so only a number written after
			// the name counts.
			int low = desiredName.length();
			int nr = 1;
			boolean fileNameExists = false;		
			for (File f : files){
				String fileName = f.getName();
				int dotIndex = fileName.lastIndexOf(".");
				if (dotIndex>=0) fileName = fileName.substring(0,dotIndex);
				if (fileName.startsWith(desiredName)){
					fileNameExists = true;
					int startIndex = fileName.indexOf('(',low)+1;
					int endIndex = fileName.indexOf(')',low);
					if (startIndex>0 && endIndex>startIndex){
						try{
							int current = Integer.parseInt(fileName.substring(startIndex,endIndex));
							// nr ends one above the largest number found, starting from 1.
							if (current>=nr) nr = current + 1; 
						}catch (NumberFormatException e){
						}
					}
				}
			}
			return fileNameExists?desiredName+" (" + nr + ")":desiredName;
		} catch (IOException e) {
			ErrorHandler.logAndReportException(e);
		}
		return null;
	}

	public static boolean isWorking(){
		return isEvaluating;
	}
	/**
	 * The server's list reply is semicolon-separated and is read in steps of three fields, the
	 * first of each being the script name; each script is then fetched with get, has &lt; turned
	 * back into <, and is aimed at a file in the script folder.
	 */
	public static ArrayList<ScriptFile> listScriptFromServer(){
		ArrayList<ScriptFile> scriptList = new ArrayList<ScriptFile>();
		String line=readFromServer("list","");
		// A null reply means the request failed, while an empty reply simply gives an empty list.
		if (line==null) throw new RuntimeException("Cannot connect to telsatia server, please check you proxy or firewall and try again.");
		if (line.length()>0){
			String[] scripts = line.split(";");
			for (int i=0;i<scripts.length;i+=3){
				try{
					String scriptName = scripts[i];
					File scriptDir = IniManager.getScriptDir();
					File scriptTarget = new File(scriptDir,scriptName);
					// Names whose canonical path falls outside the script folder, for example
					// through .. parts, are reported and skipped.
					if (!isInsideFolder(scriptDir,scriptTarget)) throw new IOException("Invalid script name: " + scriptName);
					String scriptCode = readFromServer("get",scriptName);
					if (scriptCode!=null){
						scriptCode = scriptCode.replace("&lt;", "<");
						ScriptFile scriptFile = new ScriptFile(scriptCode);
						scriptFile.setFile(scriptTarget);
						scriptList.add(scriptFile);
					}
				}catch (Exception e){
					ErrorHandler.logAndReportException(e);
				}
			}
		}
		return scriptList;
	}
	/**
	 * Clearing the cache afterwards makes the next listing pick up the saved file.
	 */
	public static void saveScriptFile(ScriptFile scriptFile){
		if (scriptFile!=null){
			saveScriptFile(scriptFile,scriptFile.isXML());
			clearScriptFileCache();
		}
	}
	/**
	 * Picks the target: the script's own file if set, otherwise its name plus .xml or .txt in the
	 * script folder.
	 */
	public static void saveScriptFile(ScriptFile scriptFile,boolean xml){
		try{
			String fileName = scriptFile.getName();
			if (xml){
				if (!fileName.toLowerCase().endsWith(".xml")) fileName += ".xml";
			}else{
				if (!fileName.toLowerCase().endsWith(".txt")) fileName += ".txt";
			}
			File f = scriptFile.getFile();
			if (f==null) f = new File(IniManager.getScriptDir(),fileName);
			saveScriptFile(scriptFile, f, xml);
		} catch (IOException e) {
			ErrorHandler.logAndReportException(e);
		}
	}
	/**
	 * Writes a header with name, description, type and subtype, either as XML elements or as
	 * markers inside a block comment, then the script body. The XML form omits an empty subtype
	 * and shortcut, while the text form always writes subtype and never shortcut. Errors are
	 * reported, not thrown.
	 */
	public static void saveScriptFile(ScriptFile scriptFile,File file,boolean xml){
		try{
			file.getParentFile().mkdirs();
			FileWriter fileWriter = new FileWriter(file);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			if (xml){
				writeNewLine(bufferedWriter,"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				writeNewLine(bufferedWriter,"<xml>");

				writeNewLine(bufferedWriter,"<name>");
				writeNewLine(bufferedWriter,scriptFile.getName());
				writeNewLine(bufferedWriter,"</name>");

				writeNewLine(bufferedWriter,"<description>");
				writeNewLine(bufferedWriter,scriptFile.getScriptInfo());
				writeNewLine(bufferedWriter,"</description>");

				writeNewLine(bufferedWriter,"<type>");
				writeNewLine(bufferedWriter,scriptFile.getType());
				writeNewLine(bufferedWriter,"</type>");

				if (scriptFile.getSubType()!=null && scriptFile.getSubType().length()>0){
					writeNewLine(bufferedWriter,"<subtype>");
					writeNewLine(bufferedWriter,scriptFile.getSubType());
					writeNewLine(bufferedWriter,"</subtype>");
				}

				if (scriptFile.getShortcut()!=null && scriptFile.getShortcut().length()>0){
					writeNewLine(bufferedWriter,"<shortcut>");
					writeNewLine(bufferedWriter,scriptFile.getShortcut());
					writeNewLine(bufferedWriter,"</shortcut>");
				}

				writeNewLine(bufferedWriter,"<script>");
			}else{
				writeNewLine(bufferedWriter,"/**********************************************");
				writeNewLine(bufferedWriter,"$name_start");
				writeNewLine(bufferedWriter,scriptFile.getName());
				writeNewLine(bufferedWriter,"$name_end");

				writeNewLine(bufferedWriter,"$description_start");
				writeNewLine(bufferedWriter,scriptFile.getScriptInfo());
				writeNewLine(bufferedWriter,"$description_end");

				writeNewLine(bufferedWriter,"$type_start");
				writeNewLine(bufferedWriter,scriptFile.getType());
				writeNewLine(bufferedWriter,"$type_end");

				writeNewLine(bufferedWriter,"$subtype_start");
				writeNewLine(bufferedWriter,scriptFile.getSubType());
				writeNewLine(bufferedWriter,"$subtype_end");
				writeNewLine(bufferedWriter,"**********************************************/");
				bufferedWriter.newLine();
			}
			
			//Print each token on a new line
			String script = scriptFile.getScript();
			// A newline after each semicolon puts one statement per line, so a;b; is written as a;
			// and b; on two lines.
			for (int i=0;i<script.length();i++){
				bufferedWriter.write(script.charAt(i));
				if (script.charAt(i)==';') bufferedWriter.newLine();
			}
			
			if (xml){
				writeNewLine(bufferedWriter,"</script>");
				writeNewLine(bufferedWriter,"</xml>");
			}
			bufferedWriter.close();
			fileWriter.close();
		} catch (IOException e) {
			ErrorHandler.logAndReportException(e);
		}
	}
	public static Project_GUI setupScriptProject(){
        return Project_GUI.createNewProject(false);
	}
	/**
	 * Writes one line plus CRLF to script.log in the settings folder; write failures are ignored
	 * so logging never stops a script.
	 */
	public static void writeScriptLog(String line){
		RandomOutputStream randomOutputStream = null;
		try{
			randomOutputStream = new RandomOutputStream(IniManager.getEvinceSettingsFile("script.log"),true,null);
			randomOutputStream.write(line + "\r\n");
		}catch (IOException ex){
        }finally{
			try {
				if (randomOutputStream!=null) randomOutputStream.close();
			} catch (IOException e) {}
        }
	}

	/**
	 * Passes noShow to Evince.initNoShow before the manager is used.
	 */
	public ScriptManager(boolean noShow) throws Exception {
		Evince.initNoShow(noShow);
	}
	public ScriptManager(Project_GUI projectGUI) {
	}

	public void addGlobalVariables(ScriptParser scriptParser){
		this.scriptParser.addGlobalVariables(scriptParser);
	}
	
	public void addScriptEvent(ScriptEvent se){
		scriptEvents.add(se);
	}
	/**
	 * Binds object to a new parser variable; tree objects are also stored as its tree interface so
	 * getVariable can return them, and a null object leaves the variable without a result or
	 * class.
	 */
	public void addVariable(Object object,String variableName){
		VariableNode vn = scriptParser.addVariable(new VariableNode(variableName));
		if (object instanceof BasicTreeInterface) vn.setDataTreeInterface((BasicTreeInterface)object);
		
		//Set object
		if (object!=null){
			vn.setResultObject(object);
			vn.setVariableClass(object.getClass());
		}
	}
	public void addVariablesFromProperties(java.util.Properties properties){
		scriptParser.addVariablesFromProperties(properties);
	}
	/**
	 * Runs script on the current parser without logging, the busy flag, cleanup or events, so
	 * variables survive between parts.
	 */
	public void evaluateScriptPart(ProgressManager progressManager,String script)throws Exception{
		scriptParser.evaluateScript(progressManager,script);
	}
	public boolean evaluteScript(final ProgressManager progressManager,String script){
		return evaluteScript(progressManager, script,false,true);
	}
	/**
	 * Sets the static busy flag, logs a header and evaluates; any Throwable finishes the progress
	 * and goes to writeErrorLog. The flag is reset and, if asked, the parser is cleaned up before
	 * listeners get the outcome, and only then does a failed run exit with status 1 when
	 * exitOnFailure is set.
	 */
	public boolean evaluteScript(final ProgressManager progressManager,String script,boolean exitOnFailure,boolean cleanUpAfterwards){
	    isEvaluating = true;
	    boolean success = false;
        try{
               writeScriptLog("########## EVINCE SCRIPT LOG, " + new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z").format(new Date()) + " ##########\n\n");			
               progressManager.setInfoText("Applying template...");
               progressManager.setIndeterminate(true);
               scriptParser.evaluateScript(progressManager,script);
               success=true;
        }catch (Throwable e){
               progressManager.Finish();
               writeErrorLog(e);
        }finally{
        	isEvaluating = false;
        	if (cleanUpAfterwards) cleanUp();
        }
        
        //Fire script events
    	for (ScriptEvent se : scriptEvents) {
    		se.scriptFinished(success);
		}
    	
    	//System exit if applicable
        if (!success && exitOnFailure) System.exit(1);

        return success;
	}
	
	public void evaluteScript(String script){
		evaluteScript(script,true);
	}
	/**
	 * Runs the script synchronously through invokeNow on a progress manager titled with the
	 * version; afterwards, if a dataset variable with a case exists, it copies transformations
	 * from the case's original data set as a local update.
	 */
	public void evaluteScript(final String script,final boolean exitOnFailure){		
		ProgressManager progressManager = new ProgressManagerImpl("Evince " + InitClass.GetVersionString()){
			public Object doWork() {
				evaluteScript(this,script,exitOnFailure,true);
				DataSet dataSet = (DataSet)getVariable("dataset");
				if (dataSet!=null && dataSet.getCase()!=null){
					dataSet.copyTransformations(dataSet.getCase().getOriginalDataSet(),AbstractTransform.Type.localUpdate);
				}
				return null;
			}
		};
		progressManager.setDeciSeconds(10);
		progressManager.invokeNow();
	}
	public ScriptPerformance getPerformance(){
		return scriptParser.getPerformance();
	}
	/**
	 * Returns null when the variable is unknown or holds no tree object.
	 */
	public BasicTreeInterface getVariable(String variableName){
		VariableNode vn = scriptParser.getVariable(variableName);
		if (vn!=null) return vn.getDataTreeInterface();
		return null;
	}
	/**
	 * Prints each token with its semicolon restored, one per line.
	 */
	public void printScript(String script){
		ScriptTokenizer scriptTokenizer = new ScriptTokenizer(script);
		while (scriptTokenizer.hasMoreTokens()){
			System.out.println(scriptTokenizer.nextToken() + ";");
		}
	}
	public void printScriptInfo(){
		evinceScriptCommands.printInfo();
	}
	public void setExitOnError(boolean exitOnError) {
		this.exitOnError = exitOnError;
	}
	@Override
	protected void cleanUpChild() {
		scriptParser.cleanUp();
	}
	/**
	 * Logs the error with any PolynomException token and the root stack trace, shows a modal error
	 * box, reports it, and ends the process when setExitOnError(true) was called.
	 */
	private void writeErrorLog(Throwable throwable){
		String errorToken = null;
		if (throwable instanceof PolynomException){
			PolynomException polynomException = (PolynomException)throwable;
			errorToken = polynomException.getErrorToken();
		}
		String stackTrace = getRootStackTrace(throwable);
		writeScriptLog((errorToken!=null?errorToken + " ":"") + "[ERROR, " + throwable.getMessage()+ "] " + stackTrace);
		JOptionPane.showConfirmDialog(null,(errorToken!=null?errorToken+":\n":"")+throwable.getMessage(),"Script error",JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE,null);
		ErrorHandler.logAndReportException(throwable);
		if (exitOnError) System.exit(1); 
	}

	/**
	 * Compares canonical paths, which resolve .. parts; adding a separator to the base means
	 * /s/scripts2/x is not taken as inside /s/scripts.
	 */
	private static boolean isInsideFolder(File folder,File file) throws IOException{
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator)?base:base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Appends the items of list2 that are not already in list1, as judged by ScriptFile.equals,
	 * keeping list1's entries first.
	 */
	private static void addUnique(ArrayList<ScriptFile> list1,ArrayList<ScriptFile> list2){
		for (int i=0;i<list2.size();i++){
			ScriptFile file = list2.get(i);
			if (!list1.contains(file)) list1.add(file);
		}
	}

	/**
	 * Tries the class name, then each superclass in turn, so a subclass without its own entry uses
	 * its nearest registered ancestor; going past Object gives null after one lookup by the empty
	 * name.
	 */
	private static ScriptClass findClass(Class clazz){
		String className = "";
		if (clazz!=null) className = clazz.getName();
		ScriptClass scriptClass = evinceScriptCommands.getClass(className);
		if (scriptClass==null){
			//Start looking for super classes
			if (clazz==null) return null;
			Class superClass = clazz.getSuperclass();
			return findClass(superClass);
		}else{
			return scriptClass;
		}
	}
	/**
	 * Parses each .xml or .txt file, descending into subfolders when recursively is set, and keeps
	 * the ones that ScriptFile marks as scripts; a file that fails to parse is reported and
	 * skipped. A null directory means the script folder.
	 */
	private static ArrayList<ScriptFile> getScriptFiles(File directory,boolean recursively){
		ArrayList<ScriptFile> fileList = new ArrayList<ScriptFile>();
		try{
			if (directory==null) directory = IniManager.getScriptDir(); 
			File[] files = directory.listFiles();
			if (files!=null && files.length>0){
				for (File file:files){
					if (file.isDirectory()){
						if (recursively) fileList.addAll(getScriptFiles(file,recursively));
					}else{
						try{
							String extension = jopensaveDialog.getFileExtension(file);
							boolean isRegularFile = extension.equalsIgnoreCase("xml") || extension.equalsIgnoreCase("txt");
							if (isRegularFile){
								ScriptFile scriptFile = new ScriptFile(file);
								if (scriptFile.isScript()) fileList.add(scriptFile);
							}
						}catch (Exception e){
							ErrorHandler.logAndReportException("Cannot parse script file: " + file.toString(), e);
						}
					}
				}
			}
		} catch (IOException e) {
			ErrorHandler.logAndReportException(e);
		}
		return fileList;
	}
	/**
	 * The cache key is the directory object as passed, so the same folder given by a different
	 * path is scanned separately; the type filter runs again on every call.
	 */
	private static ArrayList<ScriptFile> getScriptFiles(File directory,String type,String subType,boolean recursively){
		ArrayList<ScriptFile> fileList = new ArrayList<ScriptFile>();
		
		//Get from cache
		ArrayList<ScriptFile> cachedFiles = scriptFileCacheMap.get(directory);
		if (cachedFiles==null){
			//Create file cache
			cachedFiles = getScriptFiles(directory,recursively);
			scriptFileCacheMap.put(directory,cachedFiles);
		}

		//Generate filtered list
		for (ScriptFile scriptFile : cachedFiles){
			if (scriptFile.support(type, subType)){
				fileList.add(scriptFile);
			}
		}
		
		return fileList;
	}
	/**
	 * Returns the whole reply with line breaks removed, or null after reporting any failure.
	 */
	private static String readFromServer(String type,String filename){
		try{
			Url url = new Url(IniManager.getWebSite("/download/script/filetransfer.php?type="+type+"&filename="+filename),true,true);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.getInputStream()));
			String line=null;
			StringBuilder builder = new StringBuilder();
			do{
				line = bufferedReader.readLine();
				if (line!=null) builder.append(line);
			}while (line!=null);
			bufferedReader.close();
			return builder.toString();
		}catch (Exception e){
			ErrorHandler.logAndReportException(e);
		}
		return null;
	}
	/**
	 * Null becomes an empty line, so missing fields still keep the header layout.
	 */
	private static void writeNewLine(BufferedWriter bufferedWriter,String line) throws IOException{
		if (line==null) line = "";
		bufferedWriter.write(line);
		bufferedWriter.newLine();
	}
	
	/**
	 * Menu items of one group; name is kept for the submenu title, and the list type lets the sort
	 * put groups first.
	 */
	private static class GroupList extends ArrayList<CMenuItem>{
		public String name;
		public GroupList(String name){
			this.name = name;
		}
	}
}
