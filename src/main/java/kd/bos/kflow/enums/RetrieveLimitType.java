package kd.bos.kflow.enums;

/**
 * 查询的行数限制: the first row, all rows, or one page of pageSize rows at pageIndex.
 */
public enum RetrieveLimitType {
    /**
     * DataTest shows that First gives null when nothing matches, and that All returns every row
     * even with pageSize 1.
     */
    First,
    All,
    Page
}
