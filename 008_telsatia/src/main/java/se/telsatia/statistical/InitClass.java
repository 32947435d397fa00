/*
 * Registers the Statistical extension library with the host. createExtLibNodeFromStream rebuilds a
 * Manova node from a stream when given the MANOVA type code. getInfo dispatches a category byte to
 * the table, plot, model, import, export and statistic descriptors this library contributes. The
 * version reported to the host is the raw Version integer, and the display string is derived from
 * it by GetVersionString.
 */
package se.telsatia.statistical;

import java.io.IOException;
import java.net.URL;

import javax.help.HelpSet;
import javax.help.HelpSetException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.extclass.ExtLibException;
import se.telsatia.map.main.extclass.InitInterface;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;
import se.telsatia.map.statistic.AbstractStatisticInfo;
import se.telsatia.statistical.manova.Manova;
import se.telsatia.statistical.manova.ManovaBiPlotInfo;
import se.telsatia.statistical.manova.ManovaInfo;
import se.telsatia.statistical.manova.ManovaLinePlotInfo;
import se.telsatia.statistical.manova.ManovaTableInfo;

/**
 * The class <InitClass> contains init functions for the 'Statistical' library extension.
 *
 */
public class InitClass implements InitInterface{

	/**
	 * This is the node type code that createExtLibNodeFromStream maps to Manova.
	 */
	public static final byte MANOVA = 0;
	
	private static final Integer Version = 12;
	
	/**
	 * The serial comes from the STATISTICAL license library entry, which is the same entry that
	 * getLibrary returns.
	 */
	public static final Integer Serial = ExtClassLoader.LicenseLibrary.STATISTICAL.getSerial();
	private static final int majorVersionStart = 4;
	private static final String VersionString = "0.5";

	public static String GetVersionString(){
		// With Version 12 and majorVersionStart 4 this returns "0.5" + "." + 8, giving "0.5.8".
		return VersionString + "." + (Version-majorVersionStart);
	}
	
	@Override
	public DataTreeExtLibInterface createExtLibNodeFromStream(Byte nodeType, RandomInputStream ris,
			MapProperty mapProperty) throws IOException, ExtLibException {
		DataTreeExtLibInterface currentNode = null;
		
		// nodeType is unboxed for the switch, so a null Byte throws NullPointerException. Any code
		// other than MANOVA returns null.
		switch(nodeType){
		case MANOVA:
			currentNode = new Manova(ris, mapProperty);
			break;
		}
		
		return currentNode;
	}

	public AbstractExportInfo[] getExportInfo() {
		return null;
	}

	public HelpSet getHelpSet() {
		// The help set is located through this class's own class loader under the name
		// "help/Image".
		URL helpSetUrl = HelpSet.findHelpSet(this.getClass().getClassLoader(), "help/Image");
			
		try {
			HelpSet result = new HelpSet(null, helpSetUrl);
			return result;
		} catch (HelpSetException e) {
			// On failure the message is printed and the method falls through to return null.
			System.out.println("Image cannot create help system with: " + helpSetUrl);
		}
		
		return null;
	}

	@Override
	public AbstractInfo[] getInfo(Byte type) {

		// Only codes 0, 1, 2, 3, 6 and 18 are handled, and every other code returns null. Code 6
		// also yields null because getExportInfo returns null. Codes 2 and 3 yield empty arrays.
		switch(type){	
			case 0: 		return getTableInfo();
			case 1: 		return getPlotInfo();
			case 2: 		return getModelInfo();
			case 3: 		return getImportInfo();
			case 6:			return getExportInfo();
			case 18:		return getStatisticInfo();
		} 	

		return null;
	}

	private AbstractTableInfo[] getTableInfo() {
		return new AbstractTableInfo[]{new ManovaTableInfo()};
	}

	public AbstractModelInfo[] getModelInfo() {
		return new AbstractModelInfo[]{};
	}

	@Override
	public String getName() {
		return "Statistical";
	}

	public AbstractPlotInfo[] getPlotInfo() {
		return new AbstractPlotInfo[]{new ManovaLinePlotInfo(),new ManovaBiPlotInfo()};
	}
	
	private AbstractImportInfo[] getImportInfo() {
		return new AbstractImportInfo[]{};
	}
	
	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.STATISTICAL;
	}
	@Override
	public Integer getVersion() {
		return Version;
	}
	@Override
	public void Init() {

	}

	@Override
	public String getVersionString() {
		return GetVersionString();
	}
	
	private AbstractStatisticInfo[] getStatisticInfo(){
		return new AbstractStatisticInfo[]{new ManovaInfo()};
	}
}
