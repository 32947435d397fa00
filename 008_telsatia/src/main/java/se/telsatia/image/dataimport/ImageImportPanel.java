/*
 * Reads one or more image files through ImageIO and offers every band of every loaded image as a
 * layer of a table model. The constructor loads each file's pages and requires one shared width
 * and height across all of them. It fills three parallel lists of images, rasters and layer names,
 * while tracking the widest sample type and whether all samples lie in 0 to 255. The model from
 * getTableModel maps a layer number to an image and a band through the shared fields arrayIndex,
 * layerIndex and layerBands, which each lookup sets and then reads at once.
 */
package se.telsatia.image.dataimport;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.filechooser.FileTools;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.wizard.MergeException;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class ImageImportPanel extends AbstractImportPanel{
	
	/**
	 * Loads one image, reads every cell of its table model and prints the resulting data type and
	 * the time spent.
	 */
	public static void main(String[] args) throws Exception {
		File f = new File("C:\\test2.jpg");
		ImageImportPanel p = new ImageImportPanel(ProgressManager.createEmpty(),new File[]{f});
		CellIdentifierModel en = p.getTableModel(null, false);
		long curr = System.currentTimeMillis();
		for (int x = 0; x < en.getColumnCount(); x++) {
			for (int y = 0; y < en.getRowCount(); y++) {
				en.getDoubleAt(y, x);
			}
		}
		System.out.println("DataType: " + DataTypeInterface.TYPE_DESCR[en.getDataType()]);
		System.out.println("Time: " + (System.currentTimeMillis() - curr));
	}
	/**
	 * Holds what a layer's display name depends on: the source file, the page index (or -1 for a
	 * single-image file) and whether several files are imported.
	 */
	private static class LayerName{
		private final String fileName;
		private final int multiplePageIndex;
		private final boolean multipleImages;
		public LayerName (String fileName, int multiplePageIndex, boolean multipleImages){
			this.fileName = fileName;
			this.multiplePageIndex = multiplePageIndex;
			this.multipleImages = multipleImages;
		}
		public String getName(int nrBands, int bandIndex, int averageIndex){
			// Example: with several files, a three-band single-page image and band index 1 give
			// the file name followed by " - Green"; a page index of 2 with band index 0 gives
			// "Page 3 (Band 1)".
			String suffix = "";
			if(multipleImages){
				suffix = fileName + " - ";
			}
			
			if(multiplePageIndex >= 0){
				return suffix +  "Page " + (multiplePageIndex+1) + " (Band "+(bandIndex+1)+")";
			}else{
				// Names by colour are used only for 1, 3 or 4 bands; any other band count falls
				// through to a numbered band.
				if(nrBands == 1){
					return suffix + "Grayscale";
				}else if(nrBands == 3 || nrBands == 4){
					switch(bandIndex){
						case 0 : return suffix + "Red";
						case 1 : return suffix + "Green";
						case 2 : return suffix + "Blue";
						case 3 : return suffix + "Alpha";
					}
				}
				return suffix + "Band " + (bandIndex+1);
			}
			
		}
	}
	/**
	 * imageList, rasterList and nameList grow together with one entry per loaded image, so the
	 * same index addresses all three.
	 */
	private final List<BufferedImage> imageList = new ArrayList<>();
	private final List<WritableRaster> rasterList = new ArrayList<>();
	private final List<LayerName> nameList = new ArrayList<>();
	private int width = -1;
	private int height = -1;
	/**
	 * Scratch results of setIndexFromCurrentLayer: the list index, the band within that image and
	 * that image's band count.
	 */
	private int arrayIndex;
	private int layerIndex;
	private int layerBands;
	/**
	 * Stays true only while every image checked so far has all its samples within 0 to 255.
	 */
	private boolean normalimage = true;
	/**
	 * Largest code from mapJavaTypeToDataTypeInterface over all rasters.
	 */
	private int maxDataType = 0;
	@SuppressWarnings("null")
	public ImageImportPanel(ProgressManager pManager,File[] files) throws Exception {
		super(files);
		int maxWork = 0;
		if(pManager != null){
			// One progress step per file; the value returned here is passed back to incStepGroup
			// after each file.
			maxWork = pManager.setGroupMaximumAndReset(files.length);

			pManager.setInfoText("Loading images...");
			pManager.setIndeterminate(true);
		}
		int i= 0;
		// An abort stops the loop before the next file, leaving the lists with the images already
		// loaded.
		while(i < files.length && (pManager == null || !pManager.isAborted())){
			File f = files[i];
			if(pManager != null){
				pManager.setInfoText("Loading image ("+(i+1)+"/"+files.length+"): " + f.getName());
			}
			final List<BufferedImage> loadImages = loadImage(f, pManager);
			// A file that yields no images fails the whole import.
			if(loadImages.isEmpty()){
				throw new Exception("Cannot load image: "+ f.getAbsolutePath());
			}else{
				// For a JPEG that yields exactly two images where the second is 8-bit grayscale,
				// the second image is dropped, so only the first image's bands become layers.
				if(FileTools.hasExtension(f, "jpg", "jpeg")){
					if(loadImages.size() == 2){
						if(loadImages.getLast().getType() == BufferedImage.TYPE_BYTE_GRAY){
							loadImages.remove(1);
						}
					}
				}
				for (int j = 0; j < loadImages.size(); j++) {
					final BufferedImage newImage = loadImages.get(j);
					
					final int newWidth = newImage.getWidth();
					final int newHeight = newImage.getHeight();
					// The first loaded image fixes the size; the check below then applies across
					// files as well as across pages.
					if(this.width == -1 || this.height == -1){
						this.width = newWidth;
						this.height = newHeight;
					}
					if(this.width != newWidth || this.height != newHeight){
						final String nameAndResolutionInfo = f.getName()
								+ " contains multiple images which have different resolution and cannot be imported: image "
								+ j + " (" + newWidth + " x " + newHeight + " pixels) does not match previous resolution ("
								+ this.width + " x " + this.height + " pixels).";
						throw new MergeException(nameAndResolutionInfo);
					}
					
					imageList.add(newImage);
					
					WritableRaster newRaster = newImage.getRaster();
					rasterList.add(newRaster);
					int datatype = mapJavaTypeToDataTypeInterface(newRaster.getDataBuffer().getDataType());
					if(datatype > maxDataType){
						maxDataType = datatype;
					}
					// Once one image fails the 0 to 255 check, later images are not scanned, which
					// saves a full pixel pass for each.
					if(normalimage){
						normalimage = checkNormalImage(newImage,newWidth,newHeight,newRaster);
					}
					// The page index is kept only when the file gave more than one image, so
					// single images get colour band names; the file name prefix is added only when
					// several files are imported.
					nameList.add(new LayerName(jopensaveDialog.getFileName(f), (loadImages.size() > 1 ? j : -1),(files.length > 1)));
				}
			}
			if(pManager != null){
				pManager.incStepGroup(maxWork);
			}
			i++;
		}
	}
	/**
	 * Maps the raster buffer type to a numeric code that the constructor compares by size: byte 0,
	 * short and unsigned short 1, int 2, float 4, double 5, any other type 0. Example: a byte
	 * image together with a 16-bit image gives 1.
	 */
	private int mapJavaTypeToDataTypeInterface(final int sampleModelDataType) {
		final int matrixDataType;
		switch (sampleModelDataType) {
		case DataBuffer.TYPE_BYTE:
			matrixDataType = 0;
			break;
		case DataBuffer.TYPE_SHORT:
		case DataBuffer.TYPE_USHORT:
			matrixDataType = 1;
			break;
		case DataBuffer.TYPE_FLOAT:
			matrixDataType = 4;
			break;
		case DataBuffer.TYPE_DOUBLE:
			matrixDataType = 5;
			break;
		case DataBuffer.TYPE_INT:
			matrixDataType = 2;
			break;
		default:
			matrixDataType = 0;
		}
		return matrixDataType;
	}
	private boolean checkNormalImage(BufferedImage img,int width,int height,WritableRaster raster){
		double []test = new double[img.getColorModel().hasAlpha() ? raster.getNumBands()+1 : raster.getNumBands()];
		// Visits every pixel and returns false at the first sample below 0 or above 255, so an
		// image that passes costs a full width × height scan.
		for (int x = 0; x < width ; x++) {
			for (int y = 0; y < height; y++) {
				raster.getPixel(x, y, test);
				for (double d : test) {
					if(d < 0 || d > 255){
						return false;
					}
				}
			}
		}
		return true;
	}
	@Override
	public CellIdentifierModel getTableModel(ProgressManager pManager, boolean readOnly) {
		// No rasters means nothing was loaded, so no model is made.
		if(rasterList.isEmpty()){
			return null;
		}
		// Rows are image lines and columns are pixels, so cells are later read at raster
		// coordinates (col, row).
		return new CellIdentifierModel(height, width, maxDataType) {
			// Layer chosen through setCurrentLayer, 0 until set; every cell read uses it.
			private int currentLayer;
			@Override
			public FastDecimal getDoubleAt_Transpose(int row, int col, FastDecimal cached) {
				// Writes into the caller's cached FastDecimal, so cached must not be null.
				return cached.setValue(getLayerColorAsDouble(row, col));
			}
			@Override
			public int getLayerCount() {
				// Each band is its own layer: an RGB image plus a grayscale image give 3 + 1 = 4
				// layers.
				int nr = 0;
				for (WritableRaster r : rasterList) {
					nr +=r.getNumBands();
				}
				return nr;
			}
			@Override
			public String getLayerName(int layerIndex) {
				setIndexFromCurrentLayer(layerIndex);
				return nameList.get(arrayIndex).getName(layerBands,ImageImportPanel.this.layerIndex,layerIndex);
			}
			
			@Override
			public int[] getMinMax() {
				if(normalimage){
					return new int[]{0,255};
				}else if(maxDataType == 1){
					// Short.MAX_VALUE - Short.MIN_VALUE is 32767 + 32768 = 65535, the full 16-bit
					// range; other wide types get no range.
					return new int[]{0, Short.MAX_VALUE-Short.MIN_VALUE};
				}
				return null;
			}
			
			@Override
			public Object getValueAt_Transpose(int row, int col) {
				return String.valueOf(getLayerColorAsDouble(row, col));
			}
			@Override
			public boolean isMultiLayer() {
				return true;
			}
			@Override
			public void setCurrentLayer(int layerIndex) {
				this.currentLayer = layerIndex;
			}
			private double getLayerColorAsDouble(int row, int col){
				// The layer is resolved again on every cell read, which rewrites the shared index
				// fields.
				setIndexFromCurrentLayer(currentLayer);
				ColorModel colorModel = imageList.get(arrayIndex).getColorModel();
				// For a palette image the raster holds a palette index in band 0, and the band
				// position picks the palette component to return: 0 red, 1 green, 2 blue, 3 alpha,
				// and anything higher the raw index.
				if (colorModel instanceof IndexColorModel) {
					double value;
	                IndexColorModel indexColorModel = (IndexColorModel) colorModel;
	                int sample = rasterList.get(arrayIndex).getSample(col, row, 0);
	                switch (ImageImportPanel.this.layerIndex) {
                        case 0:
                            value = indexColorModel.getRed(sample);
                            break;
                        case 1:
                            value = indexColorModel.getGreen(sample);
                            break;
                        case 2:
                            value = indexColorModel.getBlue(sample);
                            break;
                        case 3:
                            value = indexColorModel.getAlpha(sample);
                            break;
                        default:
                            value = sample;
                            break;
                    }
                    return value;
                }else{
                	return rasterList.get(arrayIndex).getSampleDouble(col, row, ImageImportPanel.this.layerIndex);
                }
			}
			private void setIndexFromCurrentLayer(int currentLayer){
				// Walks the rasters, summing band counts until the layer falls inside one.
				// Example: rasters of 3 and 1 bands with layer 3 stop at the second raster with 4
				// counted, so the band is 1 - 4 + 3 = 0. A layer at or past the total leaves the
				// fields as they were.
				int layerCounts = 0;
				for (int i = 0; i < rasterList.size(); i++) {
					WritableRaster r = rasterList.get(i);
					layerCounts += r.getNumBands();
					if(currentLayer < layerCounts){
						arrayIndex = i;
						layerBands = r.getNumBands();
						ImageImportPanel.this.layerIndex = layerBands-layerCounts+currentLayer;
						break;
					}
				}
			}
		};
	}
	@Override
	public String getType() {
		return "Image";
	}
	
	@Override
	public boolean hasSettings() {
		return false;
	}
	
	public boolean isNormalimage() {
		return normalimage;
	}
	
	/**
	 * Reads every page of the file that has the first page's size, using the first reader ImageIO
	 * offers; the try block closes the stream and the finally block disposes of the reader.
	 */
	public List<BufferedImage> loadImage(File f, ProgressManager pManager) throws Exception{
		List<BufferedImage> result = new ArrayList<>();
		try(ImageInputStream iis = ImageIO.createImageInputStream(f)){
			// A missing stream or an empty file raises an IOException, and so does a format that
			// no reader accepts.
			if(iis != null && iis.length() != 0){
				
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				if(readers.hasNext()){
					ImageReader reader = readers.next();
					try{
						reader.setInput(iis);
						// Passing true lets the reader scan the whole stream to count pages; zero
						// pages gives an empty list.
						int nrOfImages = reader.getNumImages(true);
						if(nrOfImages == 0){
							return result;
						}
						int width = reader.getWidth(0);
						int height = reader.getHeight(0);
						long pixCount = (long)width * (long)height;
						// Worked example: 40000 × 40000 is 1.6 billion pixels; factor 2 leaves 400
						// million, so every second pixel in each direction is read.
						int subsample = 1;
						//smallest subsampling factor that keeps the pixel count at most one billion
						while(pixCount / (subsample*subsample) > 1_000_000_000l){
							subsample++;
						}
						ImageReadParam read = reader.getDefaultReadParam();
						if(subsample > 1){
							read.setSourceSubsampling(subsample,subsample,0,0);
						}
						
						// The listener is attached once before the loop, so it reports progress
						// for every page read.
						attachProgressListener(reader, pManager, "Loading layers from " + f.getName());
						for (int page = 0; page < nrOfImages; page++) {
							// Page 0 is always read; later pages whose source size differs from
							// page 0 are skipped without notice.
							if(page <= 0 || (reader.getWidth(page) == width && reader.getHeight(page) == height)){
								try{
									// A page that fails to read is logged and left out, so the
									// list may be shorter than the page count.
									result.add(reader.read(page, read));
								}catch(Exception e){
									Logg.error("Error reading page {} from file {}",page+1,f.getName(),e);
								}
							}
						}
						return result;
					}finally{
						reader.dispose();
					}
				}else{
					throw new IOException("Image file format not supported by ImageIO: "+f.getAbsolutePath());
				}
			}else{
				throw new IOException("Cannot create stream or file empty: "+ f.getAbsolutePath());
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void attachProgressListener(final ImageReader reader,
			ProgressManager pManager,String message){
		// Without a progress manager, nothing is attached.
		if(pManager == null){
			return;
		}
		final ProgressManager pm = pManager;
		// The bar runs from 0 to 100 to match the percentage the reader reports.
		pm.setMaximumAndReset(100);
		pm.setInfoText(message != null ? message : "Loading image...");
		reader.addIIOReadProgressListener(new IIOReadProgressListener() {
			@Override
			public void sequenceStarted(final ImageReader source, final int minIndex) {
			}
			
			@Override
			public void sequenceComplete(final ImageReader source) {
			}
			
			@Override
			public void imageStarted(final ImageReader source, final int imageIndex) {
			}
			
			@Override
			public void imageProgress(ImageReader source, float percentageDone) {
				// Abort is checked on each progress event; source.abort() asks the reader to stop
				// the current read.
				if(pm.isAborted()){
					source.abort();
				}else{
					pm.setProgressValueDirectly((int)percentageDone);
				}
			}
			
			@Override
			public void imageComplete(final ImageReader source) {
			}
			
			@Override
			public void thumbnailStarted(final ImageReader source, final int imageIndex, final int thumbnailIndex) {
			}
			
			@Override
			public void thumbnailProgress(final ImageReader source, final float percentageDone) {
			}
			
			@Override
			public void thumbnailComplete(final ImageReader source) {
			}
			
			@Override
			public void readAborted(final ImageReader source) {
			}
		});
	}
}
