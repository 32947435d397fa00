package com.zebra.jpos.serviceonscale.directio;

/**
 * Command codes for directIO calls; each deprecated name is an alias holding the same int as its
 * DIO_ or NCR_DIO_ replacement, so old and new names can be mixed freely, and changing a
 * replacement's value changes its alias too. Values must stay unique because a handler cannot tell
 * two commands with the same code apart. The attribute commands skip 5003 and the RTA commands
 * take 5500 to 5506, so new codes should not reuse these. Some aliases refer to their replacement
 * before it is declared, which compiles because both are compile-time constants; their values are
 * inlined into client code at compile time, so a client must be recompiled to see a changed value.
 */
public class DirectIOCommand
{
	/**
	 * Retrieve a informtation about connected devices.
	 * @deprecated Replaced by {@link #DIO_GET_SCANNERS}
	 */
	@Deprecated
	public static final int GET_SCANNERS = DirectIOCommand.DIO_GET_SCANNERS;
	
	/**
	 * Retrieve a informtation about connected devices.
	 */
	public static final int DIO_GET_SCANNERS = 1;
	
	/**
	 * Attempt to get all the supported attributes from system manager.
	 * @deprecated Replaced by {@link #DIO_RSM_ATTR_GETALL}
	 */
	@Deprecated
    public static final int RSM_ATTR_GETALL = DirectIOCommand.DIO_RSM_ATTR_GETALL;
    
	
	/**
	 * Attempt to get all the supported attributes from system manager.
	 */
    public static final int DIO_RSM_ATTR_GETALL = 5000;
    
    /**
	 * Attempt to get a supported attribute from system manager to corresponding device
	 * @deprecated Replaced by {@link #DIO_RSM_ATTR_GET}
	 */
    @Deprecated
    public static final int RSM_ATTR_GET = DirectIOCommand.DIO_RSM_ATTR_GET;
    
    /**
   	 * Attempt to get a supported attribute from system manager to corresponding device
     */
    public static final int DIO_RSM_ATTR_GET = 5001;
    
    
    /**
   	 * Attempt to get all next supported attribute from system manager to corresponding device
   	 * @deprecated Replaced by {@link #DIO_RSM_ATTR_GETNEXT}
     */
    @Deprecated
    public static final int RSM_ATTR_GETNEXT = DirectIOCommand.DIO_RSM_ATTR_GETNEXT;
    
    /**
   	 * Attempt to get all next supported attribute from system manager to corresponding device
     */
    public static final int DIO_RSM_ATTR_GETNEXT = 5002;
    
    /**
   	 * Attempt to set a supported attribute from system manager to corresponding device
   	 * @deprecated Replaced by {@link #DIO_RSM_ATTR_SET}
     */
    @Deprecated
    public static final int RSM_ATTR_SET = DirectIOCommand.DIO_RSM_ATTR_SET;
    
    /**
   	 * Attempt to set a supported attribute from system manager to corresponding device
     */
    public static final int DIO_RSM_ATTR_SET = 5004;
    
    /**
   	 * Attempt to store a supported attribute from system manager to corresponding device
     * @deprecated Replaced by {@link #DIO_RSM_ATTR_STORE}
     */
    @Deprecated
    public static final int RSM_ATTR_STORE = DirectIOCommand.DIO_RSM_ATTR_STORE; 
    
    /**
   	 * Attempt to store a supported attribute from system manager to corresponding device
     */
    public static final int DIO_RSM_ATTR_STORE = 5005; 
     
    /**
     * To get the live weight
     * @deprecated Replaced by {@link #NCR_DIO_SCALE_LIVE_WEIGHT}  
     */
    @Deprecated
    public static final int NCR_DIO_SCAL_LIVE_WEIGHT = DirectIOCommand.NCR_DIO_SCALE_LIVE_WEIGHT;
    
    /**
     * To get the live weight
     */
    public static final int NCR_DIO_SCALE_LIVE_WEIGHT = 604;
    
    /**
     * To get the scale status
     */
    @Deprecated
    public static final int NCRDIO_SCAL_STATUS = DirectIOCommand.NCR_DIO_SCALE_STATUS;
    
    /**
     * To get the scale status
     */
    public static final int NCR_DIO_SCALE_STATUS = 601;
 
    /**
     * Scale direct read
     */
    @Deprecated
    public static final int NCRDIO_SCAL_DIRECT = DirectIOCommand.NCR_DIO_SCALE_DIRECT;
    
    /**
     * Scale direct read
     */
    public static final int NCR_DIO_SCALE_DIRECT = 605;
    
    /**
     * Load a scanner configuration
     */
    public static final int DIO_SCANNER_LOAD_CONFIG = 5020;
    
    /**
     * Load a scanner configuration
     * @deprecated Replaced by {@link #DIO_SCANNER_LOAD_CONFIG}
     */
    @Deprecated
    public static final int CMD_LOAD_CONFIGURATION = DIO_SCANNER_LOAD_CONFIG ;   
    
    /**     
     * Attempt to get the supported info of RTA from system manager.
     */
    public static final int DIO_RTA_GET_SUPPORTED = 5500;

    /**
     * Attempt to get the supported info of RTA from system manager.
     * @deprecated Replaced by {@link #DIO_RTA_GET_SUPPORTED}
     */
    @Deprecated
    public static final int CMD_RTA_SUPPORTED_GET = DIO_RTA_GET_SUPPORTED;
	
    /**
	 * Register RTA events
	 */
	public static final int DIO_RTA_REGISTER = 5501;
	
	/**
	 * Register RTA events
	 * @deprecated Replaced by {@link #DIO_RTA_REGISTER}
	 */
	@Deprecated
	public static final int CMD_RTA_REGISTER = DIO_RTA_REGISTER;
	
	/**
	 * Unregister RTA events
	 */
	public static final int DIO_RTA_UNREGISTER = 5502;
	
	/**
	 * Unregister RTA events
	 * @deprecated Replaced by {@link #DIO_RTA_UNREGISTER}
	 */
	@Deprecated
	public static final int CMD_RTA_UNREGISTER = DIO_RTA_UNREGISTER;
	
	/**
	 * Get RTA alert event status
	 */
	public static final int DIO_RTA_GET_EVENT_STATUS = 5503;
	
	/**
	 * Get RTA alert event status
	 * @deprecated Replaced by {@link #DIO_RTA_GET_EVENT_STATUS}
	 */
	@Deprecated
	public static final int CMD_RTA_ALERT_STATUS_GET = DIO_RTA_GET_EVENT_STATUS;
	
	/**
	 * Set RTA alert event status
	 * @deprecated Replaced by {@link #DIO_RTA_SET_EVENT_STATUS}
	 */
	@Deprecated
	public static final int CMD_RTA_ALERT_STATUS_SET = DirectIOCommand.DIO_RTA_SET_EVENT_STATUS;
	
	/**
	 * Set RTA alert event status
	 */
	public static final int DIO_RTA_SET_EVENT_STATUS = 5504;
	
	/**
	 * Suspend RTA alert events
	 */
	public static final int DIO_RTA_SUSPEND = 5505;
		
	/**
	 * Suspend RTA alert events
	 * @deprecated Replaced by {@link #DIO_RTA_SUSPEND}
	 */
	@Deprecated
	public static final int CMD_RTA_SUSPEND = DIO_RTA_SUSPEND;
	
	/**
	 * Get RTA device state
	 */
	public static final int DIO_RTA_GETSTATE = 5506;
	
	/**
	 * Get RTA device state
	 * @deprecated Replaced by {@link #DIO_RTA_GETSTATE}
	 */
	@Deprecated
	public static final int CMD_RTA_STATE = DIO_RTA_GETSTATE;
		
}
