/*
 * Declared types of flow values, variables and results, including Nothing.
 */
package kd.bos.kflow.api.enums;

/**
 * 值类型
 */
public enum ValueType {
    String,
    Boolean,
    Long,
    Decimal,
    DateTime,
    View,
    DataEntityList,
    DataEntity,
    Custom,
    Nothing
}
