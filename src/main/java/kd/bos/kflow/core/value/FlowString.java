/*
 * Wraps a string flow value, accepting only null or a String.
 */
package kd.bos.kflow.core.value;

public class FlowString extends FlowValue{

  public FlowString(Object value) {
    super(value);
  }

  @Override
  public Boolean checkValue(Object value) {
    return value == null || value instanceof String;
  }

}
