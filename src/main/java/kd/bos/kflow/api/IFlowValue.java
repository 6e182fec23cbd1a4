/*
 * A value held in a flow: the raw object and its runtime class.
 */
package kd.bos.kflow.api;

/**
 * 流程值
 */
public interface IFlowValue {

    Object getValue();

    Class getRealType();
}
