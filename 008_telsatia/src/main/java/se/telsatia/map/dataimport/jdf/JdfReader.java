package se.telsatia.map.dataimport.jdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***************************************************************************************************
 * JdfReader.
 *
 **************************************************************************************************/
public class JdfReader
{

	/***********************************************************************************************
	 * 
	 * Observation.
	 *
	 **********************************************************************************************/
	public static class Observation
	{

		/**
		 * Within one observation, the first value seen for a key wins, because addPair refuses
		 * duplicates.
		 */
		private final HashMap<String, String> header;

		/**
		 * Values are stored in file order and have already been scaled by YFACTOR. Position i here
		 * is wavelength index i.
		 */
		private final LinkedList<Double> data = new LinkedList<>();

		/**********************************************************************************************
		 * Creates a new Observation object.
		 *********************************************************************************************/
		public Observation()
		{
			header = new HashMap<>();
		}

		/**********************************************************************************************
		 * Adds a new pair
		 * 
		 * @param key
		 *            The key to the hashmap
		 * @param value
		 *            The value to the hashmap
		 * @return True if pair was added
		 *********************************************************************************************/
		public boolean addPair(String key, String value)
		{
			// Duplicate keys are ignored so that later lines cannot overwrite an earlier header
			// value.
			if (header.containsKey(key))
				return false;
			header.put(key, value);
			return true;
		}

		/**********************************************************************************************
		 * Gets a header value.
		 *
		 * @param key
		 *            The key to the hashmap
		 * @return Value of string, null if no match
		 *********************************************************************************************/
		public String getHeaderValue(String key)
		{
			if (!header.containsKey(key))
				return null;
			return header.get(key);
		}

		/**********************************************************************************************
		 * Gets an absorbance value.
		 * 
		 * @param pos
		 *            Position of wavelength.
		 *
		 * @return Absorption value
		 *********************************************************************************************/
		public double getValue(int pos)
		{
			// Out-of-range positions throw instead of returning a default value.
			if (pos < 0 || pos >= getWavelengthCount())
				throw new ArrayIndexOutOfBoundsException("Incorrect wavelength number!");
			return data.get(pos).doubleValue();
		}

		/***********************************************************************************************
		 * Getter for the data size or the instance.
		 * 
		 * @return Number of data values
		 **********************************************************************************************/
		public int getWavelengthCount()
		{
			return data.size();
		}

		/***********************************************************************************************
		 * Tells if Observation object is empty.
		 * 
		 * @return True if the observation holds no data
		 **********************************************************************************************/
		public boolean isEmpty()
		{
			return data.isEmpty();
		}

	}

	/***********************************************************************************************
	 * 
	 * Observations.
	 *
	 **********************************************************************************************/
	public class Observations
	{

		/**
		 * This is never empty after construction, so getLast in getCurrentObservation always
		 * succeeds while reading.
		 */
		private final LinkedList<Observation> observations = new LinkedList<>();

		/**********************************************************************************************
		 * Creates a new Observations object.
		 *********************************************************************************************/
		public Observations()
		{
			// A first observation is created up front so that header and data lines have a target
			// before any ##END.
			observations.add(new Observation());
		}

		/**********************************************************************************************
		 * Creates new observation.
		 *********************************************************************************************/
		public void createNewObservation()
		{
			observations.add(new Observation());
		}

		/**********************************************************************************************
		 * Gets current observation object.
		 * 
		 * @return current observation
		 *********************************************************************************************/
		public Observation getCurrentObservation()
		{
			return observations.getLast();
		}

		/**********************************************************************************************
		 * Gets a header value from selected observation.
		 * 
		 * @param obspos
		 *            Observation number.
		 * @param key
		 *            The key to the hashmap.
		 * @return Value in String, null if no match.
		 *********************************************************************************************/
		public String getHeaderValue(int obspos, String key)
		{
			return getObservation(obspos).getHeaderValue(key);
		}

		/***********************************************************************************************
		 * Getter for the observation size or the instance.
		 * 
		 * @return Number of observations
		 **********************************************************************************************/
		public int getObservationCount()
		{
			return observations.size();
		}

		/**********************************************************************************************
		 * Gets a absorption value from selected observation from selected wavelength in the observation.
		 * 
		 * @param obspos
		 *            Observation number.
		 * @param pos
		 *            Position of wavelength.
		 * @return Absorption value
		 *********************************************************************************************/
		public double getValueAt(int obspos, int pos)
		{
			return getObservation(obspos).getValue(pos);
		}

		/***********************************************************************************************
		 * Gets the wavelength at selected position in selected observation, computed from the
		 * header values.
		 * 
		 * @param obspos
		 *            Observation number
		 * @param pos
		 *            Position of wavelength
		 * @return Wavelength, 0.0 if the header values are missing or invalid
		 **********************************************************************************************/
		public double getWavelength(int obspos, int pos)
		{
			// The position is checked against this observation's own count, since observations may
			// differ in length.
			Observation observation = getObservation(obspos);
			if (pos < 0 || pos >= observation.getWavelengthCount())
				throw new IndexOutOfBoundsException("Incorrect wavelength requested");

			String obshMin = observation.getHeaderValue("STARTING WAVELENGTH");
			String obshInc = observation.getHeaderValue("INCREMENT");
			double min, inc;
			try
			{
				// STARTING WAVELENGTH and INCREMENT are tried first. A missing key makes
				// parseDouble throw, which switches to the FIRSTX/LASTX form.
				min = Double.parseDouble(obshMin);
				inc = Double.parseDouble(obshInc);
				return min + inc * pos;
			}
			catch (Exception e)
			{
				String minStr = observation.getHeaderValue("FIRSTX");
				String maxStr = observation.getHeaderValue("LASTX");
				String nbrOfItemsStr = observation.getHeaderValue("NPOINTS");
				try
				{
					double max;
					min = Double.parseDouble(minStr);
					max = Double.parseDouble(maxStr);
					// With FIRSTX=1000, LASTX=2000 and NPOINTS=11, the increment is 100, so
					// position 3 gives 1300. NPOINTS=1 divides by zero, which gives an infinite or
					// NaN value rather than an exception.
					inc = (max - min) / (Double.parseDouble(nbrOfItemsStr) - 1);
					return min + inc * pos;
				}
				catch (Exception e1)
				{
					// When neither header set is usable, 0.0 is returned silently instead of
					// failing.
					return 0.0;
				}
			}
		}

		/**********************************************************************************************
		 * Gets the number of wavelengths of selected observation.
		 * 
		 * @param obspos
		 *            Observation number.
		 *
		 * @return Number of wavelengths of selected observation
		 *********************************************************************************************/
		public int getWavelengthCount(int obspos)
		{
			return getObservation(obspos).getWavelengthCount();
		}

		/***********************************************************************************************
		 * Removes empty observations.
		 *
		 **********************************************************************************************/
		public void trim()
		{
			// The loop iterates backwards so that removals don't shift indices still to be
			// visited. It drops the empty trailing observation left after the last ##END.
			for (int i = observations.size() - 1; i >= 0; i--)
				if (observations.get(i).isEmpty())
					observations.remove(i);
		}

		private Observation getObservation(int observation)
		{
			// An index past the end throws here, which also covers the case where trim left no
			// observations.
			if (observation < 0 || observation > getObservationCount() - 1)
				throw new ArrayIndexOutOfBoundsException("Incorrect observation number!");
			return observations.get(observation);
		}

	}

	/***********************************************************************************************
	 * Reads JDF files.
	 *
	 * @param filenames
	 *            File array, contain reference to files
	 * @return The observations read from the files.
	 * @throws FileNotFoundException
	 *             Throws exception if file not found
	 * @throws IOException
	 *             Throws IOExceptian if reading error
	 **********************************************************************************************/
	public static Observations readJdf(File[] filenames) throws IOException,
			IndexOutOfBoundsException
	{
		BufferedReader br = null;
		// Observations is an inner class, so it needs an enclosing JdfReader instance.
		Observations observations = new JdfReader().new Observations();

		for (File filename : filenames)
		{

			try
			{
				br = new BufferedReader(new FileReader(filename));
			}
			catch (FileNotFoundException e)
			{
				throw e; // File not found
			}

			String strLine; // current line in string format

			while ((strLine = br.readLine()) != null)
			{
				// checks if it is meta data
				if (strLine.matches("^((##)|(\\$\\$)).*"))
				{
					// An ##END line closes the current observation, and any following data goes
					// into a fresh one.
					if (handleHeaderInformation(strLine, observations))
						observations.createNewObservation();
				}
				else
				{
					// If line is empty it will not handle anything
					if (strLine.length() > 0)
						handleData(strLine, observations);
				}
			}
			// Close the input stream
			br.close();
		}

		// This runs after all files are read, so empty observations from any file are removed.
		observations.trim();
		return observations;
	}

	private static void handleData(String line, Observations observations)
	{
		double accum = 0;
		// The line is split on a whitespace or '+' character that follows a digit. For "1000 5 6",
		// the first token is the X value and is skipped.
		String[] lines = line.split("(?<=[0-9])[\\s+]");
		if (lines.length < 2)
			return;
		// Start from 1 because the first value is the current wavelength
		for (int i = 1; i < lines.length; i++)
		{
			try
			{
				accum = Double.parseDouble(lines[i]); // Absorption value in string
			}
			catch (NumberFormatException nfe)
			{
				// Tokens that don't parse are skipped, so the positions of later values shift.
				continue;
			}
			Observation obs = observations.getCurrentObservation();
			// The correction factor
			String yFactorStr = obs.getHeaderValue("YFACTOR");
			double yFactor = 1.0;
			if (yFactorStr != null)
			{
				try
				{
					yFactor = Double.parseDouble(yFactorStr);
				}
				catch (NumberFormatException nfe)
				{
					// When YFACTOR is present but unparsable, every value on the line is dropped.
					continue;
				}
			}
			obs.data.add(accum * yFactor);
		}
	}

	// Handles header information
	private static boolean handleHeaderInformation(String line, Observations observations)
	{
		// The END marker must match exactly apart from surrounding whitespace. Other lines fall
		// through to key/value parsing.
		if (line.matches("^[\\s]*##END=[\\s]*$"))
			return true; // Creates new observation since there are several in
										// the JDF

		Pattern pattern = Pattern.compile("^(##|\\$\\$)(.*)[=][ ]*(.*)[ ]*$");
		Matcher matcher = pattern.matcher(line);

		if (matcher.matches())
			// Add the meta data pair to the current observation
			observations.getCurrentObservation().addPair(matcher.group(2), matcher.group(3));
		return false;
	}
}
