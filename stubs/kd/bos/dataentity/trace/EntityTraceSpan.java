// Stand-in for the host platform: a trace span; a realtime span writes its tags and error to the log when closed.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityTraceSpan implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(EntityTraceSpan.class.getName());

    private final String type;
    private final String name;
    private final boolean realtime;
    private final Map<String, String> tags = new LinkedHashMap<>();
    private Throwable error;

    EntityTraceSpan(String type, String name, boolean realtime) {
        this.type = type;
        this.name = name;
        this.realtime = realtime;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void error(Throwable throwable) {
        this.error = throwable;
    }

    @Override
    public void close() {
        if (realtime) {
            LOGGER.log(Level.INFO, String.format("%s.%s %s error=%s", type, name, tags, error));
        }
    }
}
