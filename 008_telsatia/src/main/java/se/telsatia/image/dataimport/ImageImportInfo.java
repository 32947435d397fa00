/*
 * Describes image import for the import framework and hands the chosen files to ImageImportPanel.
 * It lists the file extensions that ImageIO's registered readers accept, builds a file-chooser
 * description from them and produces a small HTML preview. Once the panel exists, isImage follows
 * the panel's finding on whether every sample fits 0 to 255.
 */
package se.telsatia.image.dataimport;

import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;

import se.telsatia.map.common.HtmlBuilder;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class ImageImportInfo extends AbstractImportInfo{
	static {
		// Runs once when the class loads and registers the TIFF reader with ImageIO's default
		// registry, so TIFF files can be read and their suffixes show up in getExt.
		IIORegistry.getDefaultInstance().registerServiceProvider(new TIFFImageReaderSpi());
	}
	
	@Override
	public String getDescription() {
		// Example: extensions jpg and png give "Image files (*.jpg,*.png)"; a suffix repeated
		// across readers appears repeatedly.
		String[] extensions = getExt();
		StringBuilder description = new StringBuilder();
		description.append("Image files (");
		for (int i = 0; i < extensions.length; i++) {
			if (i > 0) {
				description.append(",");
			}
			description.append("*."+extensions[i]);
		}
		description.append(")");
		return description.toString();
	}

	@Override
	public String[] getExt() {
		
		// Asks the registry for every reader provider without ordering; blank suffixes are skipped
		// and duplicates are kept.
		Iterator<ImageReaderSpi> readerSpi = IIORegistry.getDefaultInstance().getServiceProviders(ImageReaderSpi.class, false);
	    ArrayList<String> suffix = new ArrayList<>();
	    while (readerSpi.hasNext()) {
	        ImageReaderSpi r = readerSpi.next();
	        String[] fileSuffixes = r.getFileSuffixes();
	        for (String f : fileSuffixes) {
				if(f.trim().length()>0){
					suffix.add(f);
				}
			}
	    }
	    return suffix.toArray(new String[suffix.size()]);
	}
	@Override
	public byte getMultipleMergeTypes() {
		return 4;
	}
	@Override
	public boolean supportDataSource() {
		return false;
	}
	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager pManager, ImportInterface importer) throws Exception {
		return new ImageImportPanel(pManager,importer.getFiles());
	}
	@Override
	protected boolean isImage() {
		// Before the panel is created, this defaults to true.
		if(importPanel instanceof ImageImportPanel imp){
			return imp.isNormalimage();
		}
		return true;
	}
	@Override
	public boolean isMultiLayer() {
		return true;
	}
	@Override
	public String getPreviewDescription(File selectedFile) {
		try{
			// Decodes the whole image just to read its size; a null result from ImageIO and an
			// IOException both yield no preview text.
			BufferedImage file = ImageIO.read(selectedFile);
			if(file == null){
				return null;
			}
			HtmlBuilder html = new HtmlBuilder();
			html.addBold(jopensaveDialog.getFileName(selectedFile));
			html.addBreak();
			html.startTable();
			html.addDataRow("Width", String.valueOf(file.getWidth()));
			html.addDataRow("Height", String.valueOf(file.getHeight()));
			html.endTable();
			return html.toString();
		}catch(IOException e){
			return null;
		}
	}
	@Override
	public File getPreviewFile(File selectedFile) {
		return selectedFile;
	}
}
