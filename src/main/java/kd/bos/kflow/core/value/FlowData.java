/*
 * Wraps a flow data object: the value may be null, a DynamicObject record, an IFormView form view
 * or an IDataModel model, and anything else makes construction throw.
 */
package kd.bos.kflow.core.value;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 虚拟流程对象，对象值是动态对象、表单视图、单据模型都算
 * */

public class FlowData extends FlowValue {
  
    public FlowData(Object value) {
      super(value);
    }

    @Override
    public Boolean checkValue(Object value) {
      return value == null
          || value instanceof DynamicObject
          || value instanceof IFormView
          || value instanceof IDataModel;
    }

}
