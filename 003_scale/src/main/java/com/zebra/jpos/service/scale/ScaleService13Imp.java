/*
 * Implements the JavaPOS ScaleService13 property and method set on top of the inherited scale
 * service, using open, claimed, enabled, capability and queue state kept by its superclasses. Most
 * getters follow one pattern: record entry, reject with JPOS_E_CLOSED when the service is not
 * open, and for several capability getters and zeroScale also reject with JPOS_E_NOHARDWARE based
 * on a static connection state. Tare-weight, unit-price and text-display setters always reject as
 * unsupported. zeroScale reads the current weight, refuses when it is over a per-unit limit, sends
 * a native attribute-set command to zero the scale, then reads again to confirm.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscanner.JniXmlElement;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScaleService13;

/**
 * Adds the version 1.3 members only; every state field used here (isOpen, claimed, deviceEnabled,
 * the cap fields, the event queues, argStruct, WeightValue) is inherited, so changes to their
 * meaning must be made in the superclass chain.
 */
public class ScaleService13Imp extends ScaleService12Impl implements
		ScaleService13 {

	/*
	 * This property indicates whether the Scale can display text on a display
	 * device.
	 */
	@Override
	public boolean getCapDisplayText() throws JposException {
		// Frame 1 of the current thread's stack trace is normally the running method, so the name
		// logged is the method's own name without a hard-coded string; the JVM may omit frames, in
		// which case the name could differ.
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		// Entry is logged with '+', exceptions with '*' and the returned value with '-', the same
		// markers used by every method in the class.
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getCapDisplayText");

		// The closed check runs before the hardware check, so a closed service with no device
		// attached reports JPOS_E_CLOSED, not JPOS_E_NOHARDWARE.
		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Service not open");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		} else if (SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) {
			JposException e = new JposException(
					JposConst.JPOS_E_NOHARDWARE, "Device not connected");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		// The '-' entry logs the value being returned, so the log shows each capability answer
		// given to the application.
		JCoreLogger.Log('-', methodName, false,
				capDisplayText);
		return capDisplayText;
	}

	/*
	 * This property indicates whether PriceCalculating is possible using the
	 * Calculate Price method.
	 */
	@Override
	public boolean getCapPriceCalculating() throws JposException {
		// Same guard order as getCapDisplayText: closed first, then missing hardware, then the
		// cached capability flag is returned unchanged.
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getCapPriceCalculating");

		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Service not open");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		} else if (SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) {
			JposException e = new JposException(
					JposConst.JPOS_E_NOHARDWARE, "Device not connected");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				capPriceCalculating);
		return capPriceCalculating;
	}

	/*
	 * This property indicates the power reporting capabilities of the device.
	 */
	@Override
	public int getCapPowerReporting() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getCapPowerReporting");

		// The message text here differs from the capability getters above, but the error code
		// JPOS_E_CLOSED is the same; callers should test the code, not the text.
		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		} else if (SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) {
			JposException e = new JposException(
					JposConst.JPOS_E_NOHARDWARE, "Device not connected");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				capPowerReporting);
		return capPowerReporting;
	}

	/*
	 * This property indicates whether the Scale supports a tare weight.
	 */
	@Override
	public boolean getCapTareWeight() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getCapTareWeight");

		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Service not open");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		} else if (SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) {
			JposException e = new JposException(
					JposConst.JPOS_E_NOHARDWARE, "Device not connected");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				capTareWeight);
		return capTareWeight;
	}

	@Override
	public synchronized boolean getCapZeroScale() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getCapZeroScale");

		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		} else if (SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) {
			JposException e = new JposException(
					JposConst.JPOS_E_NOHARDWARE, "Device not connected");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				capZeroScale);
		return capZeroScale;
	}

	/**
	 * The getter requires both an open service and connected hardware, while setAsyncMode below
	 * checks only that the service is open.
	 */
	@Override
	public boolean getAsyncMode() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getAsyncMode");

		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		} else if (SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) {
			JposException e = new JposException(
					JposConst.JPOS_E_NOHARDWARE, "Device not connected");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				asyncMode);
		return asyncMode;
	}

	@Override
	public void setAsyncMode(boolean asyncMode) throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false, asyncMode);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "setAsyncMode");

		// No claim or enable is needed to change the mode; the stored flag is later combined with
		// isReadWeightInProgress by zeroScale to refuse zeroing during an asynchronous read.
		if (false == isOpen) {
			JCoreLogger.Log(true,
					JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED,
					"Service is not open");
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Service is not open.");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;

		}
		this.asyncMode = asyncMode;
	}

	@Override
	public boolean getAutoDisable() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getAutoDisable");

		if (false == isOpen) {
			JCoreLogger.Log(true,
					JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED,
					"Service is not open");
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Service is not open.");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;

		}
		JCoreLogger.Log('-', methodName, false,
				autoDisable);
		return autoDisable;
	}

	@Override
	public void setAutoDisable(boolean autoDisable) throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false, autoDisable);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "setAutoDisable");

		if (false == isOpen) {
			JCoreLogger.Log(true,
					JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED,
					"Service is not open");
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Service is not open.");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;

		}

		this.autoDisable = autoDisable;
	}

	@Override
	public int getDataCount() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getDataCount");

		if (false == isOpen) {
			JCoreLogger.Log(true,
					JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED,
					"Service is not open");
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Service is not open.");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;

		}

		// The count is recomputed on every call rather than tracked as events arrive; for example
		// a queue holding DATA, STATUS, DATA entries yields 2, and an empty queue yields 0.
		dataCount = 0;
		for (int i = 0; i < _queue.size(); i++) {
			// Entries of any other event type, such as status or error entries, are skipped and do
			// not contribute to the count.
			if (_queue.get(i).iEventType == ScaleEventQueueEntry.EVENT_TYPE_DATA) {
				dataCount++;
			}
		}
		JCoreLogger.Log('-', methodName, false, dataCount);

		return dataCount;
	}

	@Override
	public boolean getDataEventEnabled() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getDataEventEnabled");

		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				scaleEventQueue.getDataEventEnabled());
		return scaleEventQueue.getDataEventEnabled();
	}

	@Override
	public void setDataEventEnabled(boolean b) throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false, b);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "setDataEventEnabled");

		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}

		// The new value is handed to the event queue without a claim or enable check; only an open
		// service is required.
		scaleEventQueue.setDataEvent(b);

	}

	@Override
	public int getMaxDisplayTextChars() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getMaxDisplayTextChars");
		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				maxDisplayTextChars);
		return maxDisplayTextChars;
	}

	@Override
	public long getSalesPrice() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getSalesPrice");
		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				salesPrice);
		return salesPrice;

	}

	@Override
	public int getTareWeight() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getTareWeight");
		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				tareWeight);
		return tareWeight;
	}

	@Override
	public void setTareWeight(int tareweight) throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false, tareweight);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "setTareWeight");
		// The rejection is unconditional and happens even on a closed service; unlike setUnitPrice
		// it is not logged with the '*' marker before being thrown.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported.");
	}

	@Override
	public long getUnitPrice() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getUnitPrice");
		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				unitPrice);
		return unitPrice;
	}

	@Override
	public void setUnitPrice(long unitprice) throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false, unitprice);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "setUnitPrice");
		// Unit price cannot be set on this service; the getter above still returns whatever
		// unitPrice the superclass holds.
		JposException e = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported.");
		JCoreLogger.Log('*', methodName, false, e);
		throw e;
	}

	@Override
	public int getPowerNotify() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "getPowerNotify");
		if (false == isOpen) {
			JposException e = new JposException(
					JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false,
					e);
			throw e;
		}
		JCoreLogger.Log('-', methodName, false,
				powerNotify);
		return powerNotify;
	}

	@Override
	public void setPowerNotify(int powerNotify) throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false, powerNotify);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "setPowerNotify");
		// The value is validated first, so for example passing 99 to a device without power
		// reporting yields "Invalid state" rather than "Not supported."
		if (powerNotify == JposConst.JPOS_PN_ENABLED
				|| powerNotify == JposConst.JPOS_PN_DISABLED) {
			// Power notification may only be changed when the device reports some power
			// capability; JPOS_PR_NONE leads to the "Not supported." branch.
			if (capPowerReporting != JposConst.JPOS_PR_NONE) {
				// The setting may only change while the device is disabled; enabling the device
				// first and then calling this gives JPOS_E_ILLEGAL "Device already enabled."
				if (deviceEnabled == false) {
					this.powerNotify = powerNotify;
					// Status events follow the same setting; only ENABLED turns notification on.
					scaleStatusEvents.powNotificationEnabled = (powerNotify == JposConst.JPOS_PN_ENABLED) ? true: false;
				} else {
					JposException e = new JposException(JposConst.JPOS_E_ILLEGAL, "Device already enabled.");
					JCoreLogger.Log('*', methodName, false, e);
					throw e;
				}
			} else {
				JposException e = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported.");
				JCoreLogger.Log('*', methodName, false, e);
				throw e;
			}
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Invalid state");
		}
	}

	@Override
	public int getPowerState() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false);
		// Any one of disabled notification, an unclaimed device or a disabled device forces the
		// answer to unknown.
		if (powerNotify == JposConst.JPOS_PN_DISABLED || !claimed || !deviceEnabled) {
			// The field itself is overwritten, not just the return value, so it stays
			// JPOS_PS_UNKNOWN after re-enabling until other code assigns a new state.
			powerState = JposConst.JPOS_PS_UNKNOWN;
		}
		JCoreLogger.Log('-', methodName, false, "getPowerState : "
				+ getPowerStateText(powerState));
		return powerState;
	}

	/**
	 * Used only to make the exit log readable; any value other than the three listed states maps
	 * to the empty string.
	 */
	private String getPowerStateText(int ps) {
		String pStateText = "";
		switch (ps) {
		case JposConst.JPOS_PS_UNKNOWN:
			pStateText = "JPOS_PS_UNKNOWN";
			break;
		case JposConst.JPOS_PS_ONLINE:
			pStateText = "JPOS_PS_ONLINE";
			break;
		case JposConst.JPOS_PS_OFF_OFFLINE:
			pStateText = "JPOS_PS_OFF_OFFLINE";
			break;
		}
		return pStateText;

	}

	@Override
	public void clearInput() throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		// Closed and unclaimed states are written to the error log, but execution continues and
		// the queues are cleared in either case.
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "clearInput");
		JCoreLogger.Log('+', methodName, false);
		if (false == isOpen) {
			JCoreLogger.Log(true,
					JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED,
					"Service is not open");
		} else if (false == claimed) {
			JCoreLogger.Log(true,
					JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}
		// Holding statusEventLock empties the data queue and the weight status queue as one step
		// with respect to other code synchronized on the same lock.
		synchronized (statusEventLock) {
			_queue.clear();
			weightEventStatusQueue.clear();
		}
		JCoreLogger.Log('-', methodName, false);
	}

	@Override
	public void displayText(String data) throws JposException {
		String methodName = Thread.currentThread().getStackTrace()[1]
				.getMethodName();
		JCoreLogger.Log('+', methodName, false, data);
		JCoreLogger.Log(true,
				JCoreLogger.JCL_NOTICE, 0, "displayText");
		// Text display is not supported, which fits capDisplayText; the data argument is logged
		// and then the call fails.
		JposException e = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported.");
		JCoreLogger.Log('*', methodName, false, e);
		throw e;
	}

	@Override
	public synchronized void zeroScale() throws JposException 
	{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "zeroScale");
		// Checks run in a fixed order: open, claimed, hardware connected, enabled, then no
		// asynchronous read in progress, so each error code reflects the first unmet condition.
		if (false == isOpen) 
		{
			JposException e = new JposException(JposConst.JPOS_E_CLOSED, "Device not Opened");
			JCoreLogger.Log('*', methodName, false, e);
			throw e;
		}
		else if (false == claimed)
		{
			JposException e = new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
			JCoreLogger.Log('*', methodName, false, e);
			throw e;
		}
		else if (SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) 
		{
			JposException e = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
			JCoreLogger.Log('*', methodName, false, e);
			throw e;
		}
		else if (false == deviceEnabled)
		{
			JposException e = new JposException(JposConst.JPOS_E_DISABLED, "Device not Enabled");
			JCoreLogger.Log('*', methodName, false, e);
			throw e;
		}
		else if(true == asyncMode && true == isReadWeightInProgress)
		{
			JposException e = new JposException(JposConst.JPOS_E_BUSY, "An asynchronous readWeight is in progress");
			JCoreLogger.Log('*', methodName, false, e);
			throw e;
			
		}
		// The weight before zeroing is read with a timeout argument of 1000. A read failure is
		// logged and not rethrown, so WeightValue[0] keeps whatever it held before.
		// The flag lets readWeight see that the read belongs to a zero operation; the finally
		// block below clears it once the first read is done.
		ScaleServiceImpl.isZeroScale = true;
		try {
			ScaleWeight.readWeight(scaleIndex, WeightValue, 1000, zeroValid, ScaleWeight.UPOS_READ_WEIGHT_TYPE);
		} catch (JposException e) {
			JCoreLogger.Log('*', methodName, false, e);
		}finally{
			// isZeroScale is static on ScaleServiceImpl, so while it is true it is visible to
			// every instance, and the finally block ensures it is reset even when readWeight
			// throws.
			ScaleServiceImpl.isZeroScale = false;
		}
		// WeightValue is an array used as an output parameter; readWeight writes the measured
		// value into element 0.
		JCoreLogger.Log('#', methodName, false, "Weight before zero scale : " +WeightValue[0]);

		// Zeroing is refused when the current weight is at or above the limit for the unit
		if ((weightUnit == ScaleWeight.WEIGHING_UNIT_KG && WeightValue[0] >= MAXIMUM_ZERO_WEIGHT_THRESHLD_KG)
				|| (weightUnit == ScaleWeight.WEIGHING_UNIT_POUND && WeightValue[0] >= MAXIMUM_ZERO_WEIGHT_THRESHLD_LBS)|| ScaleWeight.readWeightStatus == ScaleWeight.STABLE_WEIGHT_OVER_LIMIT) {
			// Reached, for example, when the unit is kilograms and WeightValue[0] equals the
			// kilogram threshold, since the test is at-or-above; an over-limit read status
			// triggers this regardless of unit.
			JposException e = new JposException(JposConst.JPOS_E_BUSY,
					"The provided weight value exceeds the maximum allowable limit");
			JCoreLogger.Log('*', methodName, false, e);
			throw e;
		}
		// Clearing first keeps input or output left from an earlier command in the shared
		// argStruct from mixing into this one.
		argStruct.clearArgStruct();
		// The input XML nests, by constant name: INARGS holds SCANNER_ID with the scale index and
		// CMDARGS, which holds ARGXML, ATTR_LIST and one ATTR carrying an id, a datatype and a
		// value.
		StringBuilder strArg = new StringBuilder();
		strArg.append(JniXmlElement.ELEMENT_INARGS);
		strArg.append(JniXmlElement.ELEMENT_SCANNER_ID);
		strArg.append(scaleIndex);
		strArg.append(JniXmlElement.ELEMENT_SCANNER_ID_E);

		strArg.append(JniXmlElement.ELEMENT_CMDARGS);
		strArg.append(JniXmlElement.ELEMENT_ARGXML);

		strArg.append(JniXmlElement.ELEMENT_ATTR_LIST);
		strArg.append(JniXmlElement.ELEMENT_ATTR);
		strArg.append(JniXmlElement.ELEMENT_ATTR_ID);
		// The attribute id selects the scale-zero attribute; with the RSM_ATTR_SET opcode below,
		// writing it is what asks the device to zero.
		strArg.append(ArgStruct.RSM_SCALE_ZERO);
		strArg.append(JniXmlElement.ELEMENT_ATTR_ID_E);
		strArg.append(JniXmlElement.ELEMENT_ATTR_DATATYPE);					
		strArg.append("X");
		strArg.append(JniXmlElement.ELEMENT_ATTR_DATATYPE_E);
		strArg.append(JniXmlElement.ELEMENT_ATTR_VALUE);
		// The value written for the zero attribute is 0.
		strArg.append(0);
		strArg.append(JniXmlElement.ELEMENT_ATTR_VALUE_E);
		strArg.append(JniXmlElement.ELEMENT_ATTR_E);
		strArg.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
		strArg.append(JniXmlElement.ELEMENT_ARGXML_E);
		strArg.append(JniXmlElement.ELEMENT_CMDARGS_E);
		strArg.append(JniXmlElement.ELEMENT_INARGS_E);
		argStruct.inXml = strArg.toString();
		// The opcode tells the native layer how to interpret inXml; both must be set before
		// ExecCommand is called.
		argStruct.opcode = ArgStruct.RSM_ATTR_SET;

		// The command's outcome is judged from the follow-up weight read below.
		JCoreScale.jcoreScanner.ExecCommand(argStruct);

		try {
			// The second read uses the same arguments as the first and refreshes WeightValue[0]
			// with the post-zero weight for the log below.
			ScaleWeight.readWeight(scaleIndex, WeightValue, 1000, zeroValid, ScaleWeight.UPOS_READ_WEIGHT_TYPE);
		} catch (JposException e) {
			// Only a read failure whose status is a stable weight under zero is turned into
			// JPOS_E_FAILURE; other read failures fall through to the success log.
			if (ScaleWeight.readWeightStatus == ScaleWeight.STABLE_WEIGHT_UNDER_ZERO) {
				JposException e1 = new JposException(JposConst.JPOS_E_FAILURE, " Scale reset fail , Power cycle to reset scale");
				JCoreLogger.Log('*', methodName, false, e1);
				throw e1;
			}
		}
		// Reached when the second read succeeds or fails with any status other than stable under
		// zero.
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Weight successfully set to [0]");
		JCoreLogger.Log('#', methodName, false, "Weight after zero scale : " +WeightValue[0]);
		JCoreLogger.Log('-', methodName, false);
	}
}
