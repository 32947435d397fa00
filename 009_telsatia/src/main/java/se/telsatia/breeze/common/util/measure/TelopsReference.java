/*
 * Builds dark ("Low") and white ("High") references from a measurement's pair of .sc files, named
 * name_<type>1.sc and name_<type>2.sc in the measurement folder. readTelopsFile wraps the pair in
 * an anonymous CachedRawFile that parses both files on the first header() or readFrames() call and
 * reuses the results afterwards. Every image row becomes one frame, and the second file's frames
 * follow the first's. The two subclasses fix the reference type and reflectance: Dark with 0 and
 * White with 100.
 */
package se.telsatia.breeze.common.util.measure;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.image.sc.ScDataSource;

public abstract class TelopsReference extends SpectralReference 
{
	private final String type;
	
	public TelopsReference(Measurement measurement, String type)
	{
		// When either .sc file is missing, readTelopsFile returns null and that null is passed to
		// the super constructor.
		super(TelopsReference.readTelopsFile(measurement, type));
		this.type = type;
	}
	
	public String getType()
	{
		return type;
	}
	
	@Override
	public Date getDate() 
	{
		// If the raw file does not exist, the current time is used as the reference date.
		if (!FileHelper.exists(rawFile()))
			return new Date();
		return SpectralReferenceHelper.getReferenceFileTimeStamp(rawFile().file());
	}

	@Override
	public MeasurementFileLocation getFileLocation()
	{
		// These references have no measurement file location, so callers receive null.
		return null;
	}
	
	public static class TelopsLowReference extends TelopsReference
	{
		public TelopsLowReference(Measurement measurement)
		{
			super(measurement, "Low");
		}
		
		@Override
		public ReferenceType getReferenceType() 
		{
			return ReferenceType.Dark;
		}
		
		@Override
		public int reflectance()
		{
			return 0;
		}
	}
	
	public static class TelopsHighReference extends TelopsReference
	{
		public TelopsHighReference(Measurement measurement)
		{
			super(measurement, "High");
		}

		@Override
		public ReferenceType getReferenceType() 
		{
			return ReferenceType.White;
		}
		
		@Override
		public int reflectance()
		{
			return 100;
		}
	}
	
	/**
	 * Example: measurement "run7" with type "High" looks for run7_High1.sc and run7_High2.sc; null
	 * is returned unless both exist.
	 */
	public static CachedRawFile readTelopsFile(Measurement measurement, String referenceType)
	{
		final String fileBaseName = measurement.getName() + "_" + referenceType;
		final File scFile1 = new File(measurement.getFolder(), fileBaseName + "1.sc");
		final File scFile2 = new File(measurement.getFolder(), fileBaseName + "2.sc");
		if (FileHelper.exists(scFile1) && FileHelper.exists(scFile2))
		{
			return readTelopsFile(scFile1, scFile2);
		}
		else 
		{		
			return null;
		}
	}
	
	public static CachedRawFile readTelopsFile(final File scFile1, final File scFile2)
	{
		// A null file is passed to the base class, and header(), readFrames() and file() are
		// overridden to serve the .sc data instead.
		return new CachedRawFile(null) 
		{
			
			private RawHeader lazyHeader = null;
			private List<RawFrame> lazyFrames = null;
			
			// A non-null lazyHeader marks the data as loaded; the method is synchronized, so
			// concurrent first calls parse only once.
			private synchronized void ensureLoaded()
			{
				if (lazyHeader != null) return;

				ScDataSource.ScImage scImage1 = ScDataSource.parse(ProgressManager.createEmpty(), scFile1, true);
				ScDataSource.ScImage scImage2 = ScDataSource.parse(ProgressManager.createEmpty(), scFile2, true);				

				// Example: images 100 and 120 rows high give 220 frames. Width, band count and
				// wavelengths come from the first image only, so the second must match it.
				FrameCount count = new FrameCount(scImage1.height + scImage2.height);
				PixelWidth width = new PixelWidth(scImage1.width);
				BandCount bandCount = new BandCount(scImage1.numBands);
				BandNames bandNames = new BandNames(scImage1.wavelength);
				// The header names scFile1 as its file and declares 4-byte float samples.
				lazyHeader = new RawHeader(
						scFile1,
						count,
						bandCount,
						width,
						DataSize.FLOAT_4,
						bandCount.getRgbBands(bandNames),
						bandNames);

				lazyFrames = new ArrayList<>();
				readScImageIntoFrames(scImage1, width, bandCount, bandNames, lazyFrames);
				readScImageIntoFrames(scImage2, width, bandCount, bandNames, lazyFrames);
			}
			
			@Override
			public RawHeader header() 
			{
				ensureLoaded();
				return lazyHeader;
			}
			
			@Override
			public List<RawFrame> readFrames() 
			{
				ensureLoaded();
				return lazyFrames;
			}
			
			@Override
			public boolean hasFrames()
			{
				// Reports true without loading either file.
				return true;
			}
			
			@Override
			public File file()
			{
				return scFile1;
			}
			
			// Copies row y of the image into one frame, with the band as the first frame index and
			// the pixel column as the second.
			private static void readScImageIntoFrames(ScDataSource.ScImage scImage, PixelWidth width, BandCount bandCount, BandNames bandNames, List<RawFrame> frames)
			{
				for (int y = 0; y < scImage.height; y++)
				{
					FloatFrame frame = new FloatFrame(bandCount, width, bandNames);
					for (int x = 0; x < scImage.width; x++)
					{
						for (int b = 0; b < scImage.numBands; b++)
						{
							frame.setFrameValue(b, x, scImage.pixels[y][x][b]);
						}
					}
					frames.add(frame);
				}
			}
		};
	}
	
}
