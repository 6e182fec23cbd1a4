/*
 * Wraps an IFormView form view flow value; null is rejected.
 */
package kd.bos.kflow.core.value;

import kd.bos.form.IFormView;

public class FlowView extends FlowValue {
  
  public FlowView(Object value) {
    super(value);
  }

  @Override
  public Boolean checkValue(Object value) {
    return value instanceof IFormView;
  }

}
