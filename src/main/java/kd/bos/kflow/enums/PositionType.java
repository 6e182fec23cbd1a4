/*
 * Where AddRecordEntry puts a new row; Custom takes an index from an expression.
 */
package kd.bos.kflow.enums;

/**
 * 新增行的位置
 */
public enum PositionType {
    Start,
    End,
    Custom
}
