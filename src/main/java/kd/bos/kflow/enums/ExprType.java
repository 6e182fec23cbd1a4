/*
 * The kinds of expression an ExprHandler is given; Expr is the only one.
 */
package kd.bos.kflow.enums;

/**
 * 表达式类型
 */
public enum ExprType {
    Expr
}
