package kd.bos.kflow.api;

/**
 * 连线
 */
public interface ISequence {

    /**
     * Sequence(destination) leaves getValue null, and only a Gateway uses it.
     */
    INode getDestination();

    /**
     * The value a Gateway matches against its result.
     */
    Object getValue();
}
