// Stand-in for the host platform: a hint on how a trace span is linked; this stand-in has one kind.
package kd.bos.dataentity.trace;

public class EntityTraceHint {

    private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint();

    public static EntityTraceHint getHintDisLinkAPM() {
        return DIS_LINK_APM;
    }
}
