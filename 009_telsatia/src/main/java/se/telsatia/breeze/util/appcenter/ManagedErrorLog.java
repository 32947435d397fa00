package se.telsatia.breeze.util.appcenter;

import java.util.Date;
import java.util.UUID;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An error of the application, with the exception that caused it.
 */
@Setter
@Accessors(fluent = true)
public class ManagedErrorLog extends Log {
    /**
     * This is the value that an ErrorAttachmentLog's errorId refers to.
     */
    private UUID id;
    private String processName;
    /**
     * This is a Boolean, not a boolean, so it can be left unset (null).
     */
    private Boolean fatal;
    private Date appLaunchTimestamp;
    private String architecture;
    private Exception exception;
}
