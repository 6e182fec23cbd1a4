/*
 * Base holder for a typed flow value: the constructor and setValue both run the overridable
 * checkValue before storing, so a stored value always passes the subclass check, while the base
 * check accepts anything.
 */
package kd.bos.kflow.core.value;

import kd.bos.kflow.api.IFlowValue;

public abstract class FlowValue implements IFlowValue {

  private Object value;

  public FlowValue(Object value){
    // This dispatches to the subclass override during construction, so new FlowBoolean(null) fails
    // here with "null is not supported.".
    if (!checkValue(value)) {
      throw new IllegalArgumentException(String.format("%s is not supported." ,value));
    }
    this.value = value;
  }

  public Boolean checkValue(Object value) {
    return true;
  }

  public void setValue(Object value) {
    if (!checkValue(value)) {
      throw new IllegalArgumentException(String.format("value %s is not supported." ,value));
    }
    this.value = value;
  }

  @Override
  public Object getValue() {
    return value;
  }
  
  @Override
  public Class getRealType() {
    if (this.value == null) {
      return null;
    } else {
      return this.value.getClass();
    }

  }
  
  public String toString() {
    return String.format("value=%s",this.value);
  }
}
