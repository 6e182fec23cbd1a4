/*
 * Wraps a map flow value, accepting null or any Map implementation; other values throw.
 */
package kd.bos.kflow.core.value;

import java.util.Map;

public class FlowMap extends FlowValue {
   
    public FlowMap(Object value) {
      super(value);
    }

    @Override
    public Boolean checkValue(Object value) {
      return value == null || value instanceof Map<?,?>;
    }

}
