package se.telsatia.breeze.util.appcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The logs sent to AppCenter in one request.
 */
public class LogContainer {
    private final List<Log> logs = new ArrayList<>();

    /**
     * Returns this, so logs can be added in a chain. They are kept in the order they were added.
     */
    public LogContainer addLogsItem(Log log) {
        logs.add(log);
        return this;
    }
}
