// Stand-in for the host platform: loads stored rows from the in-memory store of BusinessDataWriter.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Reads rows from BusinessDataWriter's in-memory store, not from a database, and filters, sorts
 * and pages them in a stream. A page past the end gives an empty array. Each result is a new
 * object holding only the primary key and copies of the selected fields.
 */
public class BusinessDataServiceHelper {

    /**
     * The rows that pass every filter, sorted by orderBy ("field asc, other desc"), page pageIndex
     * (from 0) of pageSize rows; each holds its primary key and copies of the selected fields.
     */
    public static DynamicObject[] load(String entityNumber, String selectProps, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Stream<DynamicObject> rows = BusinessDataWriter.rows(entityNumber).stream()
                .filter(row -> Stream.of(filters).allMatch(filter -> filter.test(row)));
        if (!orderBy.trim().isEmpty()) {
            rows = rows.sorted(comparator(orderBy));
        }
        List<DynamicObject> page = rows.skip((long) pageIndex * pageSize).limit(pageSize).collect(Collectors.toList());
        DynamicObject[] result = new DynamicObject[page.size()];
        String primaryKey = entityType.getPrimaryKey().getName();
        for (int i = 0; i < result.length; i++) {
            DynamicObject row = page.get(i);
            result[i] = new DynamicObject(entityType);
            result[i].set(primaryKey, row.get(primaryKey));
            for (String prop : selectProps.split(",")) {
                if (!prop.trim().isEmpty()) {
                    result[i].set(prop.trim(), BusinessDataWriter.copy(row.get(prop.trim())));
                }
            }
        }
        return result;
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String order : orderBy.split(",")) {
            String[] parts = order.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        return comparator;
    }
}
