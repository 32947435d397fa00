package se.telsatia.breeze.util.appcenter;

import java.util.UUID;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file attached to the error log with the id errorId.
 */
@Setter
@Accessors(fluent = true)
public class ErrorAttachmentLog extends Log {
    private UUID id;
    /**
     * Must equal the id of the ManagedErrorLog this file belongs to.
     */
    private UUID errorId;
    private String contentType;
    private String fileName;
    private byte[] data;
}
