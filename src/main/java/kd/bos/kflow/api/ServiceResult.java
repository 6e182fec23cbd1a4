/*
 * Carries the outcome of a service or flow call and can only be built through the two factories. A
 * success holds the data and its declared type and leaves every error field null. A failure holds
 * a code name, a message and the cause, with no data.
 */
package kd.bos.kflow.api;

import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;

/**
 * 服务结果: the data and its type on success, the error with its code and message on failure.
 */
public class ServiceResult {

    private final Boolean success;
    private final IFlowValue data;
    private final ValueType dataType;
    private final String errorCode;
    private final String message;
    private final Throwable error;

    private ServiceResult(Boolean success, IFlowValue data, ValueType dataType, String errorCode, String message,
                          Throwable error) {
        this.success = success;
        this.data = data;
        this.dataType = dataType;
        this.errorCode = errorCode;
        this.message = message;
        this.error = error;
    }

    public static ServiceResult success(IFlowValue data, ValueType dataType) {
        return new ServiceResult(true, data, dataType, null, null, null);
    }

    public static ServiceResult fail(ErrorCode errorCode, String message, Throwable error) {
        // The code is kept as its enum name, so fail(ErrorCode.InvalidParam, "broken", ex) stores
        // "InvalidParam", which ErrorCode.getErrorCode maps back to the constant; a null code
        // stays null.
        return new ServiceResult(false, null, null, errorCode == null ? null : errorCode.name(), message, error);
    }

    public Boolean getSuccess() {
        return success;
    }

    public IFlowValue getData() {
        return data;
    }

    public ValueType getDataType() {
        return dataType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getError() {
        return error;
    }
}
