package com.zebra.jpos.serviceonscale;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Makes services by reflection from the class named in the "serviceClass" JposEntry property.
 */
public class SvcServiceInstanceFactoryImpl implements  JposServiceInstanceFactory {

	//*******************************************************************
	// Method: createInstance
	//
	// Descrption: called by JPOS SO to get API to service device.  Returns a
	// 			new instance of the class named by the 'serviceClass' property.
	//
	// Inputs: logicalName - required by JPOS Specification, but not used.
	//			jposEntry - entry containing information about this device.  
	//
	// Return: JposServiceInstance -- a new instance of the configured service class
	//
	//*******************************************************************
	public JposServiceInstance createInstance(String logicalName , JposEntry jposEntry) throws JposException {

		// A missing property is reported as JPOS_E_NOSERVICE before any reflection is tried.
		if (! jposEntry.hasPropertyWithName("serviceClass"))
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");

		try {
			Object object = null;
			Class serviceClass = null;
			Constructor constructor = null;

			serviceClass = Class.forName((String)jposEntry.getPropertyValue("serviceClass"));

			Class[] parameterTypes = new Class[0];
			// The class must have a public constructor with no arguments; getConstructor finds no
			// other.
			constructor = serviceClass.getConstructor(parameterTypes);

			Object[] args = new Object[0];
			object = constructor.newInstance(args);

			return (JposServiceInstance) object;
		}
		catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", e);
		}
	}
}
