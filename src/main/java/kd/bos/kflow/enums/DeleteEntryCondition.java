/*
 * The conditions a DeleteRecordEntry node is given to pick the rows it removes.
 */
package kd.bos.kflow.enums;

/**
 * 删除分录的条件
 */
public enum DeleteEntryCondition {
    ALL,
    SELECTED,
    CUSFILTER,
    ROWS
}
