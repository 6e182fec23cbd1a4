/*
 * Wraps a numeric flow value, accepting null or one of seven listed number classes; other Number
 * types, such as Byte or AtomicLong, fail the check and make construction or setValue throw.
 */
package kd.bos.kflow.core.value;

import java.math.BigDecimal;
import java.math.BigInteger;

public class FlowNumber extends FlowValue {

  public FlowNumber(Object value) {
    super(value);
  }

  @Override
  public Boolean checkValue(Object value) {
    return value == null
        || value instanceof Integer
        || value instanceof Long
        || value instanceof Short
        || value instanceof Float
        || value instanceof Double
        || value instanceof BigInteger
        || value instanceof BigDecimal;
  }

}
