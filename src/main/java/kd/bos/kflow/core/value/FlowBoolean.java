/*
 * Wraps a flow value that must be a Boolean; null is rejected.
 */
package kd.bos.kflow.core.value;

public class FlowBoolean extends FlowValue {
  
  public FlowBoolean(Object value) {
    super(value);
  }
  
  @Override
  public Boolean checkValue(Object value) {
    return value instanceof Boolean;
  }  

}
