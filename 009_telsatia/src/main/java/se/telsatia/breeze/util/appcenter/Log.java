package se.telsatia.breeze.util.appcenter;

import java.util.Date;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The fields every AppCenter log carries; type names the kind of log to the service.
 */
@Setter
@Accessors(fluent = true)
public class Log {
    /**
     * The setters are fluent and return this, so a log is built in one chain.
     */
    private String type;
    private Date timestamp;
    private String userId;
    private Device device;
}
