package com.zebra.jpos.service.scanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import com.zebra.log.scanner.JCoreLoggerProperty;

/**
 * Writes the scanner's power state and the service version into a property file beside the trace
 * (CIM property file), when the trace settings enable it (enableCimPropertyFile=1).
 */
class ScannerCimPropertyLogger
{
	static final String CIM_PROPERTY_FILE_NAME = "ScannerCimProperties.properties";

	private static final JCoreLoggerProperty loggerProperty = new JCoreLoggerProperty();

	static synchronized void logPowerStateControlServiceVersion(int powerState, int serviceVersion)
	{
		// Any setting other than 1, or no log path, turns the file off.
		if (loggerProperty.GetEnableCimPropertyFile() != 1 || loggerProperty.GetLogFilePath() == null)
		{
			return;
		}
		File directory = new File(loggerProperty.GetLogFilePath());
		// If the directory can't be made, opening the file throws and the error is only printed.
		directory.mkdirs();
		Properties properties = new Properties();
		properties.setProperty("PowerState", String.valueOf(powerState));
		properties.setProperty("DeviceServiceVersion", String.valueOf(serviceVersion));
		// Each call rewrites the whole file, keeping only the latest two values.
		try (OutputStream out = new FileOutputStream(new File(directory, CIM_PROPERTY_FILE_NAME)))
		{
			properties.store(out, "Scanner CIM properties");
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
}
