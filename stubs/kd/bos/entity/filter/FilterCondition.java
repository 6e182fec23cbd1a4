// Stand-in for the host platform: the condition a FilterBuilder fills, as tokens: "(", a QFilter, ")", "and", "or".
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private final List<Object> tokens = new ArrayList<>();

    public List<Object> getTokens() {
        return tokens;
    }
}
