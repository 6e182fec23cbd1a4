// Stand-in for the host platform: the order of a sort field.
package kd.bos.entity.filter;

public enum SortType {
    ASC, DESC
}
