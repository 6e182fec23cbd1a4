/*
 * A service that is called with any number of parameters and answers with a ServiceResult.
 */
package kd.bos.kflow.api;

/**
 * 动作服务
 */
public interface IActionService {

    ServiceResult execute(FlowParam... params);
}
