package com.zebra.jpos.service.scanner;

import java.util.List;
import java.util.Objects;

/**
 * One scanner as the core scanner lists it: id, type, port, model and serial number, with its
 * place in the device topology and the claim it is opened under.
 */
public class ScannerData
{
	public String scanId;
	public String scanType;
	public String port;
	public String scannerModel;
	public String serialNumber;

	/**
	 * "parent" for a scanner directly under the host, "child" for one behind a cradle or hub.
	 */
	public String scannerLevel;
	public String parentId;
	/**
	 * Not set by the constructor; it stays null until assigned.
	 */
	public List<String> childIds;

	private int exclusiveClaimLevel = 0;
	private String logicalDeviceName = "";
	private boolean switchHostMode = false;

	public ScannerData(String scanId, String scanType, String port, String scannerModel, String serialNumber)
	{
		this.scanId = scanId;
		this.scanType = scanType;
		this.port = port;
		this.scannerModel = scannerModel;
		this.serialNumber = serialNumber;
	}

	public void setExclusiveClaimLevel(int exclusiveClaimLevel)
	{
		this.exclusiveClaimLevel = exclusiveClaimLevel;
	}

	/**
	 * A scanner opened with an exclusive claim level other than 0 belongs to its logical device
	 * alone.
	 */
	public boolean isExclusivelyClaimed()
	{
		// Any non-zero level counts, negative ones too.
		return exclusiveClaimLevel != 0;
	}

	public void setLogicalDeviceName(String logicalDeviceName)
	{
		this.logicalDeviceName = logicalDeviceName;
	}

	public String getLogicalDeviceName()
	{
		return logicalDeviceName;
	}

	public boolean isSwitchHostMode()
	{
		return switchHostMode;
	}

	public void setSwitchHostMode(boolean switchHostMode)
	{
		this.switchHostMode = switchHostMode;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof ScannerData))
		{
			return false;
		}
		ScannerData data = (ScannerData) other;
		// Port, model, level, claim and logical name take no part, so the same scanner seen on
		// another port stays equal.
		return Objects.equals(scanId, data.scanId) && Objects.equals(scanType, data.scanType)
				&& Objects.equals(serialNumber, data.serialNumber);
	}

	@Override
	public int hashCode()
	{
		// Uses the same three fields as equals; the two have to change together.
		return Objects.hash(scanId, scanType, serialNumber);
	}
}
