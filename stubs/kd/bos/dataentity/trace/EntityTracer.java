// Stand-in for the host platform: opens trace spans; they are realtime only while the host turns tracing on.
package kd.bos.dataentity.trace;

public class EntityTracer {

    private static volatile boolean realtime;

    public static void setRealtime(boolean on) {
        realtime = on;
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(type, name, realtime);
    }
}
