/*
 * Lombok makes fluent setters that return the device, so calls chain, such as
 * device.osName(...).locale(...).
 */
package se.telsatia.breeze.util.appcenter;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The application and system that a log comes from.
 */
@Setter
@Accessors(fluent = true)
public class Device {
    private String sdkName;
    private String sdkVersion;
    private String wrapperSdkName;
    private String model;
    private String osName;
    private String osVersion;
    private String locale;
    /**
     * An Integer, so it stays null when unset.
     */
    private Integer timeZoneOffset;
    private String appVersion;
    private String appBuild;
    private String appNamespace;
}
