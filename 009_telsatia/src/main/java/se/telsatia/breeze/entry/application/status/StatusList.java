/*
 * Keeps a server status report as string pairs and derives typed views from them: a ServerState
 * with a display colour, frame rate, integration time, and flags for a loaded workflow or an
 * initiated camera. The pairs are either parsed from a JSON status object or copied from another
 * instance. Every lookup goes through getMetaValue, which returns "N/A" for a key not stored, and
 * the same map backs the MetaInterface metadata view through a sorted key list.
 */
package se.telsatia.breeze.entry.application.status;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MetaInterface;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.Logg;

public class StatusList implements MetaInterface, Iterable<String>
{
	/**
	 * Plain HashMap, so key order is unspecified; callers that need an order use
	 * getSortedMetadataKeys.
	 */
	private final HashMap<String, String> hashMap = new HashMap<>();

	@Override
	public Iterator<String> iterator()
	{
		return hashMap.keySet().iterator();
	}

	public StatusList()
	{
	}

	public void update(StatusList statusList)
	{
		// Clearing first makes this a replace, so keys absent from the source are dropped rather
		// than kept from the previous status.
		hashMap.clear();
		for (String key : statusList)
		{
			put(key, statusList.getMetaValue(key));
		}
	}


	private enum Status
	{
		State,
		WorkflowId,
		CameraName,
		CameraType,
		FrameRate,
		IntegrationTime,
		Temperature,
		DarkReferenceValidTime,
		WhiteReferenceValidTime,
		LicenseExpiryDate,
		SystemTime,
		SystemTimeFormat,
		;
	}

	public static enum ServerState
	{
		Idle,
		Predicting,
		CapturingMultipleFrames,
		CapturingRawPixelLines,
		Initializing,
		Stopping,
		;

		/**
		 * Predicting and both capturing states map to red, Initializing to yellow, Stopping to
		 * blue, and Idle falls to the black default.
		 */
		public Color getColor()
		{
			Color color;
			switch (this)
			{
				case Predicting:
				case CapturingMultipleFrames:
				case CapturingRawPixelLines:
					color = Color.red;
					break;
				case Initializing:
					color = Color.yellow;
					break;
				case Stopping:
					color = Color.blue;
					break;
				default:
					color = Color.black;
					break;
			}
			return color;
		}
	}

	public StatusList(String json)
	{
		JSONObject jsonObject = new JSONObject(json);

		if (BufferedTcpStream.PrintDebug)
		{
			Logg.debug("GetStatus");
			Logg.debug(jsonObject.toString(2));
		}

		// Every Status constant is written, so each status key exists afterwards; org.json's
		// isNull is true for both JSON null and an absent key, and both are stored as empty text
		// rather than "N/A".
		for (Status s : Status.values())
		{
			put(s.name(), jsonObject.isNull(s.name()) ? "" : jsonObject.get(s.name()).toString());
		}
	}

	public void put(String key, String value)
	{
		hashMap.put(key, value);
	}

	@Override
	public List<String> getSortedMetadataKeys()
	{
		List<String> strings = new ArrayList<>();
		// Iterates the live key set; if the map changes meanwhile, the keys gathered so far are
		// still sorted and returned.
		try
		{
			for (String s : this)
			{
				strings.add(s);
			}
		}
		catch (ConcurrentModificationException e)
		{
			// keys changed while iterating; keep what was collected
		}
		// Case-sensitive natural order, e.g. "CameraName" sorts before "State".
		strings.sort((Comparator<String>) String::compareTo);
		return strings;
	}

	public float getMetaNumber(String key)
	{
		return (float) NiceDataFormat.toNumber(getMetaValue(key));
	}

	@Override
	public String getMetaValue(String key)
	{
		if (hashMap.containsKey(key))
		{
			return hashMap.get(key);
		}
		return "N/A";
	}

	public boolean isIdle()
	{
		return getState().equals(ServerState.Idle);
	}

	public boolean isPredicting()
	{
		return getState().equals(ServerState.Predicting);
	}

	public ServerState getState()
	{
		// Enum valueOf throws IllegalArgumentException when the stored text names no constant,
		// such as empty text from a null State or "N/A" for a missing key.
		return ServerState.valueOf(getMetaValue(Status.State.name()));
	}

	public boolean hasLoadedWorkflow()
	{
		// A null WorkflowId in the JSON becomes empty text, which makes this false.
		return getWorkflowId().length() > 0;
	}

	public String getWorkflowId()
	{
		return getMetaValue(Status.WorkflowId.name());
	}

	public boolean hasInitiatedCamera()
	{
		return getCameraType().length() > 0;
	}

	public String getCameraName()
	{
		return getMetaValue(Status.CameraName.name());
	}

	public String getCameraType()
	{
		return getMetaValue(Status.CameraType.name());
	}

	public FrameRate getFrameRate()
	{
		return new FrameRate(getMetaNumber(Status.FrameRate.name()));
	}

	public IntegrationTime getIntegrationTime()
	{
		return new IntegrationTime(getMetaNumber(Status.IntegrationTime.name()));
	}

	public record CameraStatus(Camera camera, StatusList status)
	{
	}

}
