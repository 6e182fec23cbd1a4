/*
 * Unchecked flow exception that carries an ErrorCode, readable through getCodeType.
 */
package kd.bos.kflow.core.exception;

import kd.bos.kflow.api.enums.ErrorCode;

public class KFlowException extends RuntimeException {

	private final ErrorCode errorCode;

	public KFlowException(ErrorCode errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public KFlowException(ErrorCode errorCode, String msg, Throwable throwable) {
		super(msg, throwable);
		this.errorCode = errorCode;
	}

	/**
	 * Prefixes the node's identity to the message: id "n1", name "Save" and msg "failed" give
	 * "id:n1,name:Save,failed".
	 */
	public KFlowException(ErrorCode errorCode, String id, String name, String msg) {
		this(errorCode, String.format("id:%s,name:%s,%s", id, name, msg));
	}

	/**
	 * Same prefix as above, with the cause kept.
	 */
	public KFlowException(ErrorCode errorCode, String id, String name, String msg, Throwable throwable) {
		this(errorCode, String.format("id:%s,name:%s,%s", id, name, msg), throwable);
	}

	public ErrorCode getCodeType() {
		return errorCode;
	}

}
