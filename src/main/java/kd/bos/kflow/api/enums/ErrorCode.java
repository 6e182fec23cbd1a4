package kd.bos.kflow.api.enums;

/**
 * 错误码
 */
public enum ErrorCode {
    NoSuchVariable,
    FlowExecute,
    MutualExclusive,
    Internal,
    EndEvent,
    ChangeVariable,
    CreateVariable,
    CallLimit,
    ServiceExecute,
    InvalidParam,
    AddRecordEntry,
    ChangeDataEntity,
    CommitDataEntity,
    CreateDataEntityList,
    CreateDataEntity,
    DeleteDataEntity,
    RemoveRecordEntry,
    RetrieveDataEntity,
    AddPageEntry,
    ChangePageData,
    CloseForm,
    OpenForm,
    Operation,
    ShowMessage;

    /**
     * The constant whose name is code, as a ServiceResult carries it; null for an unknown code.
     */
    public static ErrorCode getErrorCode(String code) {
        // An exact, case-sensitive match on name(). Unlike valueOf, it never throws: null or
        // "invalidparam" both give null.
        for (ErrorCode errorCode : values()) {
            if (errorCode.name().equals(code)) {
                return errorCode;
            }
        }
        return null;
    }
}
