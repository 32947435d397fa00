/*
 * Creates scanner service objects for the JavaPOS loader from a configuration entry.
 * createInstance reads the entry's "serviceClass" property, loads that class by name and builds it
 * through its no-argument constructor. Every failure, including a missing property, becomes a
 * JposException with JPOS_E_NOSERVICE, which is logged with the '*' marker before it is thrown;
 * where a reflective exception caused the failure, it is kept as the cause.
 */
package com.zebra.jpos.service.scanner;

import com.zebra.log.scanner.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class ScannerServiceFactory implements JposServiceInstanceFactory {
            
	public JposServiceInstance createInstance(String   physicalDeviceName, JposEntry jposEntry) throws JposException {
    
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',func,false,new Object[] { physicalDeviceName, jposEntry });
				
        JposServiceInstance serviceInstance = null;
        
        // Without this property there is no class to load, so the else branch throws instead of
        // returning null.
        if (jposEntry.hasPropertyWithName("serviceClass"))
        {
            String serviceClassName  = (String) jposEntry.getPropertyValue("serviceClass");

            try
            {
            	// newInstance needs an accessible no-argument constructor; naming an abstract
            	// class such as ScannerService13Impl ends in the InstantiationException branch.
            	serviceInstance = (JposServiceInstance)Class.forName(serviceClassName).newInstance();
            }
            catch (ClassNotFoundException cnfe)
            {
            	JposException e = new JposException(JposConst.JPOS_E_NOSERVICE, serviceClassName + " does not exist!", cnfe);
        		JCoreLogger.Log('*',func,false,new Object[] { e.getMessage() });
                throw e;
            }
            catch (InstantiationException ie)
            {
            	JposException e = new JposException(JposConst.JPOS_E_NOSERVICE, serviceClassName + " could not be instantiated!", ie);
        		JCoreLogger.Log('*',func,false,new Object[] { e.getMessage() });
                throw e;
            }
            catch (IllegalAccessException iae)
            {
            	JposException e = new JposException(JposConst.JPOS_E_NOSERVICE, serviceClassName + "  creation failed!", iae);
        		JCoreLogger.Log('*',func,false,new Object[] { e.getMessage() });
                throw e;
            }
        }
        else
        {
        	JposException e = new JposException(JposConst.JPOS_E_NOSERVICE, "ServiceClass property not found!");
    		JCoreLogger.Log('*',func,false,new Object[] { e.getMessage() });
            throw e;
        }
        
        JCoreLogger.Log('-',func,false,new Object[] {serviceInstance });
        return serviceInstance;
    }  
}
