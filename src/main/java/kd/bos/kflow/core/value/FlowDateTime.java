/*
 * Wraps a date-time flow value, accepting null or any java.util.Date instance, subclasses
 * included.
 */
package kd.bos.kflow.core.value;

import java.util.Date;

public class FlowDateTime extends FlowValue {
  
    public FlowDateTime(Object value) {
      super(value);
    }

    @Override
    public Boolean checkValue(Object value) {
      return value == null || value instanceof Date;
    }

}
