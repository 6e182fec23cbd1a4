// Stand-in for the host platform: a condition on a row, "property compare value", joined with and/or.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Tests rows in memory through a predicate and builds no query. Each condition reads the property
 * with DynamicObject.get. Numbers are ordered by decimal value, so an Integer 2 equals a Long 2.
 */
public class QFilter {

    private final Predicate<DynamicObject> predicate;

    /**
     * compare is one of =, !=, >, >=, <, <= and in (value is then a collection).
     */
    public QFilter(String property, String compare, Object value) {
        this(row -> matches(row.get(property), compare, value));
    }

    private QFilter(Predicate<DynamicObject> predicate) {
        this.predicate = predicate;
    }

    public QFilter and(QFilter filter) {
        return new QFilter(predicate.and(filter.predicate));
    }

    public QFilter or(QFilter filter) {
        return new QFilter(predicate.or(filter.predicate));
    }

    public boolean test(DynamicObject row) {
        return predicate.test(row);
    }

    /**
     * Numbers compare by value whatever their class; null comes first.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static boolean matches(Object actual, String compare, Object value) {
        switch (compare) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return ((Collection<?>) value).stream().anyMatch(item -> compare(actual, item) == 0);
            default:
                throw new IllegalArgumentException(String.format("compare [%s] is not supported.", compare));
        }
    }
}
