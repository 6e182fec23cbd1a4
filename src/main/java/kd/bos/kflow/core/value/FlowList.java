/*
 * Wraps a list flow value; null or any Collection, sets included, passes the check.
 */
package kd.bos.kflow.core.value;

import java.util.Collection;

public class FlowList extends FlowValue {

    public FlowList(Object value) {
      super(value);
    }

    @Override
    public Boolean checkValue(Object value) {
      return value == null || value instanceof Collection<?>;
    }
 
}
