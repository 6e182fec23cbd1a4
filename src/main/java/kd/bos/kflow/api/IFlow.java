/*
 * A flow exposes only the value type its run returns.
 */
package kd.bos.kflow.api;

import kd.bos.kflow.api.enums.ValueType;

/**
 * 流程
 */
public interface IFlow {

    ValueType getRetValueType();
}
