// Stand-in for the host platform: builds one QFilter from filter fields with brackets and and/or logic.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;
    private int position;

    /**
     * The entity type and the flag are not needed by this stand-in.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean flag) {
        this.condition = condition;
    }

    /**
     * left and right hold the brackets opened before and closed after this field; logic ("and" or
     * "or", "and" when empty) joins it to the next field. The compare "in" takes all values, any
     * other the first.
     */
    public void addFilterField(String fieldName, String compare, String left, String right, List<Object> values, String logic) {
        List<Object> tokens = condition.getTokens();
        addBrackets(tokens, left);
        tokens.add(new QFilter(fieldName, compare, "in".equals(compare) ? values : values.get(0)));
        addBrackets(tokens, right);
        tokens.add(logic == null || logic.trim().isEmpty() ? "and" : logic.trim().toLowerCase());
    }

    public void buildFilter() {
        List<Object> tokens = condition.getTokens();
        // The last field's logic joins it to nothing.
        if (!tokens.isEmpty()) {
            tokens.remove(tokens.size() - 1);
        }
        position = 0;
        qFilter = tokens.isEmpty() ? null : parseOr(tokens);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static void addBrackets(List<Object> tokens, String brackets) {
        if (brackets != null) {
            for (char bracket : brackets.trim().toCharArray()) {
                tokens.add(String.valueOf(bracket));
            }
        }
    }

    private QFilter parseOr(List<Object> tokens) {
        QFilter filter = parseAnd(tokens);
        while (position < tokens.size() && "or".equals(tokens.get(position))) {
            position++;
            filter = filter.or(parseAnd(tokens));
        }
        return filter;
    }

    private QFilter parseAnd(List<Object> tokens) {
        QFilter filter = parseTerm(tokens);
        while (position < tokens.size() && "and".equals(tokens.get(position))) {
            position++;
            filter = filter.and(parseTerm(tokens));
        }
        return filter;
    }

    private QFilter parseTerm(List<Object> tokens) {
        Object token = tokens.get(position++);
        if ("(".equals(token)) {
            QFilter filter = parseOr(tokens);
            position++;
            return filter;
        }
        return (QFilter) token;
    }
}
