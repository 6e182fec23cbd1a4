// Stand-in for the host platform: the users' data rules on entity properties, set by the host.
package kd.bos.permission.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class PermissionService {

    private final Map<String, QFilter> dataRules = new HashMap<>();

    public void addDataRule(long userId, String entityNumber, String propName, QFilter filter) {
        dataRules.put(key(userId, entityNumber, propName), filter);
    }

    /**
     * The rule that limits which rows the user sees through this property, or null when none.
     */
    public QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propName) {
        return dataRules.get(key(userId, entityNumber, propName));
    }

    private static String key(long userId, String entityNumber, String propName) {
        return String.format("%s/%s/%s", userId, entityNumber, propName);
    }
}
