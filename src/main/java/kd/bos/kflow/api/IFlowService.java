/*
 * Runs the flow identified by resId with parameters keyed by name.
 */
package kd.bos.kflow.api;

import java.util.Map;

/**
 * 流程服务
 */
public interface IFlowService {

    ServiceResult executeByRefId(String resId, Map<String, FlowParam> params);
}
