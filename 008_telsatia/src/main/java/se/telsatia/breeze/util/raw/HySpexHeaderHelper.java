/*
 * Builds a HySpexHeader for an existing raw file, fills it with placeholder calibration and sensor
 * values, and writes it as a binary header in front of the file's frames. getOrCreate sizes the
 * header and its arrays from the raw sidecar header's band count, pixel width and frame count.
 * createDummyValues or createDummyValuesV2 then fill the fields. updateBinaryHeader reads every
 * frame into memory, rewrites the same file as header plus frames, and stores the header length as
 * the raw header's offset. checkValues is a separate step that adjusts a header against a
 * RawHeader and an ignore value.
 */
package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.RawFileFrameWriter;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtHdrParser;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.RgbBands;

public class HySpexHeaderHelper {
	/**
	 * Uses the version-2 layout by default.
	 */
	public static HySpexHeader addBinaryHeader(File f) throws IOException {
		HySpexHeader h = addBinaryHeader(f, true);
		return h;
	}
	/**
	 * The classic path forces extensionVersion to 0 after filling, while createDummyValuesV2 sets
	 * 2 itself; either way the file is rewritten afterwards.
	 */
	public static HySpexHeader addBinaryHeader(File f, boolean version2) throws IOException {
		HySpexHeader h = HySpexHeaderHelper.getOrCreate(f);
		if(version2) {
			createDummyValuesV2(h, f);
		} else {
			createDummyValues(h, f);
			h.extensionVersion=0; 
		}
		
		updateBinaryHeader(f, h);
		return h;
	}
	
	public static void createDummyValues(HySpexHeader header, File f){
		createDummyValues(header, RawHeader.findByRaw(f));
	}
	/**
	 * RGB defaults and spectral calibration come from the raw header, and the remaining sensor
	 * values are fixed placeholders.
	 */
	public static void createDummyValues(HySpexHeader header, RawHeader rawHeader){
		
		header.pixelSizeX=0.0100d;
		header.pixelSizeY=0.0100d;		
		header.apertureSize=0.004815d;
		header.SF=0.05130d;
		header.dw=1;
		header.bitshift=0;
		// Depends on bitshift being set just above: with bitshift 0 this is 2^16-1 = 65535, the
		// largest 16-bit value.
		header.dataIgnoreValue= (float) (Math.pow(2,16-header.bitshift)-1); //2^(16-bitshift)-1;
	    header.shutter=1;	    
	    header.integrationtime=1000;
	    header.frameperiod=2500;
	    {
	    	RgbBands rgb = rawHeader.rgbBands();
		    header.defaultR=rgb.get(0);
		    header.defaultG=rgb.get(1);
		    header.defaultB=rgb.get(2);
		}
	    {
	    	BandNames bn = rawHeader.bandNames();
	    	
	    	// Replaces any earlier array, so the length follows the band-name count rather than
	    	// the size chosen in getOrCreate.
	    	header.spectralCalib=new double[bn.size()];
	    	for(int i=0; i<header.spectralCalib.length; ++i) {
	    		header.spectralCalib[i]=bn.getValue(i);
	    	}
	    }
	    // RE and QE are filled only when already allocated, as getOrCreate does; RE becomes 1.01,
	    // 1.11, 1.21 and so on.
	    if(header.RE!=null) {
	    	for(int i=0;i<header.RE.length;++i) {
	    		header.RE[i]=1.01d+i*0.1d;
	    	}
	    }
	    if(header.QE!=null) {
	    	for(int i=0;i<header.QE.length;++i) {
	    		header.QE[i]=0.4d+i*0.1d;
	    	}
	    }
	    // backgroundLast is the background plus 50+i, so a zero background from getOrCreate gives
	    // 50, 51, 52 and so on.
	    if(header.background!=null) {
		    header.backgroundLast=header.background.clone();
		    
		    	for(int i=0;i<header.backgroundLast.length;++i) {
		    		header.backgroundLast[i]+=(50+i);
		    	}
		    
		}
	    header.numberOfBackground=1;
	    
	    header.supplier=safe(header.supplier,"AIM");
	    
	    {
		    RawHeader.DescriptionData dd = rawHeader.getDescriptionData();
		    // Without description data, ID and serialNumber keep their previous values; otherwise
		    // missing keys fall back to "VNIR" and 12340.
		    if(dd!=null) {
			    RtHdrParser p = dd.getParser();
			    header.ID = p.get("Camera type", "VNIR");
			    header.serialNumber= RtDataFormat.toNumberInt(p.get("Serialnumber", "12340"));
		    }
	    }
	    
	    // The name carries a trailing NUL character.
	    header.name="HYSPEX\0";
	    header.temperature=20;
	    header.temperature_calibration=20;
	    header.temperature_end=20;
	}
	
	/**
	 * Runs the classic fill first and then overrides it; dataIgnoreValue ends as -9999 because of
	 * the later assignment.
	 */
	public static void createDummyValuesV2(HySpexHeader h, File f) {
		createDummyValues(h, f);
		{
			h.extensionVersion=2;
			h.supplier="AIM";
			h.name="HYSPEX\0";
			h.dataIgnoreValue=0;
			Arrays.fill(h.availableMatrices, (byte)1);
			Arrays.fill(h.methodUsed, (byte)0);
			h.methodUsed[0]=1;
			h.methodUsed[1]=1;
			
			// Halved with a floor of 1, so a spectralSize of 1 gives 1/2 = 0, raised to 1.
			h.resampled_spectral_size=Math.max(1, h.spectralSize/2);
			h.resampled_spatial_size=Math.max(1, h.spatialSize/2);	
			// Each array gets a ramp with its own start, so spectral_fwhm is 1000, 1001 and so on;
			// the spectralSize*spatialSize arrays hold one value per pixel per band.
			h.spectral_fwhm=seq(h.spectralSize, 1000);
			h.spectral_fwhm_all=seq(h.spectralSize*h.spatialSize, 1100);
			h.spectral_calibration_matrix=seq(h.spectralSize*h.spatialSize, 1200);
			h.qe_all=seq(h.spectralSize*h.spatialSize, 1300);
			h.temperature_compensation=seq(2*h.spectralSize, 1400);
			h.sensormodel=seq(h.spatialSize, 1500);
			h.spatial_calibration_matrix=seq(h.spectralSize*h.spatialSize, 1600);
			h.resampled_central_pixels=seq(h.resampled_spatial_size, 1700);
			h.resampled_central_wavelengths=seq(h.resampled_spectral_size, 1800);
			h.first_background_std_deviation=seq(h.spectralSize*h.spatialSize, 1900);
			h.second_background_std_deviation=seq(h.spectralSize*h.spatialSize, 2000);
			h.spectral_calib_delta=seq(h.spectralSize, 2100);
			h.resampled_central_wavelengths_delta=seq(h.resampled_spectral_size, 2200);
			h.spectral_calibration_matrix_delta=seq(h.spectralSize*h.spatialSize, 2300);
			
			h.dataIgnoreValue=-9999;
			h.alongTrackBinning=1;
			h.acrossTrackBinning=1;
			h.spectralBinning=1;
			h.lowgain=0;
			h.hsnr=0;
			h.relativeRoi=0;
			h.framesSkippedAtStart=0;
			h.framesSkippedAtEnd=0;
			h.nobp=0;
			// nobp 0 and a null badPixels list go together here.
			h.badPixels=null;
			
			
			h.comment=safe(h.comment, "Created by Breeze (dummy v2 header)");

			h.leftGain=safe(h.leftGain, "1x");
			h.rightGain=safe(h.rightGain, "1x");
			h.recordHD=safe(h.recordHD, "0");
		}
	}
	
	/**
	 * The header bytes are built first so their length is known before the file is rewritten.
	 */
	public static void updateBinaryHeader(File f, HySpexHeader header) throws IOException {
		ByteBuffer headerBuffer = header.createHeader();
		int headerLength = headerBuffer.remaining();
		
		RawFileImpl raw = new RawFileImpl(f);
		// All frames are held in memory before the writer opens the same file.
		List<RawFrame> frames = raw.readFrames();
		RawHeader rawheader = raw.header();
		try(RawFileFrameWriter out = new RawFileFrameWriter(f, rawheader.bandCount(), rawheader.pixelWidth(), rawheader.dataSize())) {
			out.writeHeader(headerBuffer);
			out.writeFrames(frames);
		}
		// The offset is recorded only after the rewrite, so that readers of the raw header skip
		// the new binary header.
		rawheader.setHeaderOffset(headerLength);
		rawheader.save();
		
	}

	/**
	 * Always returns a new header whose arrays are sized from the sidecar: RE and the background
	 * arrays hold bands*width values, while spectralCalib and QE hold one value per band.
	 */
	public static HySpexHeader getOrCreate(File f) {
		RawHeader h = RawHeader.findByRaw(f);
		if(h.getHeaderOffset()>0) {
			
		}
		int bandCount = h.bandCount().value;
		int spatialSize = h.pixelWidth().value;
		int frameCount = h.frameCount().value;
		HySpexHeader head= new HySpexHeader(bandCount, spatialSize, frameCount);
				
		
		
		head.file = f;
		
		
		head.spectralCalib=new double[bandCount];
		head.RE= new double[bandCount*spatialSize];
		head.QE= new double[bandCount];
		head.background=new double[bandCount*spatialSize];
		head.backgroundLast=new double[bandCount*spatialSize];
		
		head.name="HYSPEX\0";
		
		head.supplier="AIM";
		
		return head;		
	}
	
	/**
	 * For example, seq(3, 1000) gives [1000, 1001, 1002], and a size of 0 gives an empty array.
	 */
	private static double[] seq(int size, double start) {
		double[] v = new double[size];
		for(int i=0; i<size; ++i) {v[i]=start+i;}
		return v;
	}
	/**
	 * Returns the default for null or empty strings only.
	 */
	private static String safe(String s, String dflt) {
		return s==null || s.isEmpty()?dflt:s;
	}
	/**
	 * A zero temperature is replaced by the calibration temperature, and ignoreValue is applied
	 * only when positive. The data format is copied only when rawHeader and its description data
	 * both exist.
	 */
	public static void checkValues(HySpexHeader header, RawHeader rawHeader, float ignoreValue) {
		if(header.temperature==0) {header.temperature = header.temperature_calibration;}

		if(ignoreValue>0) {
			header.dataIgnoreValue=ignoreValue;
		}		
		
		if(rawHeader!=null) {
		    RawHeader.DescriptionData dd = rawHeader.getDescriptionData();
		    if(dd!=null) {
		    	
			    header.setDataFormat(dd.dataFormat);		    	
		    }

		}
		
	}
}
