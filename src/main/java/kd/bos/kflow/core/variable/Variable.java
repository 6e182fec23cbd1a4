/*
 * Names a flow value: a variable pairs a non-empty name with an IFlowValue wrapper, an optional
 * parent variable and an optional map of extra data, and callers read either the wrapper through
 * getValue or the raw object through getUnwrapValue.
 */
package kd.bos.kflow.core.variable;

import java.util.Map;

import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;
import kd.bos.util.StringUtils;

public class Variable implements IVariable {

  private String name;
  private IFlowValue flowObject;
  private IVariable parentVariable;
  private Map<String, Object> extData;

  public Variable(String name, IFlowValue value) {
    checkName(name);
    this.name = name;
    this.flowObject = value;
  }

  @Override
  public String getName() {
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public IFlowValue getValue() {
    return this.flowObject;
  }

  @Override
  public Object getUnwrapValue() {
    // Returns null both when no wrapper is set and when the wrapper holds null, so callers cannot
    // tell those two cases apart here.
    if (this.flowObject != null) {
      return this.flowObject.getValue();
    } 
    return null;
  }

  @Override
  public void setValue(IFlowValue value) {
    this.flowObject= value;
    
  }

  public IVariable getParentVariable() {
    return parentVariable;
  }

  public void setParentVariable(IVariable parentVariable) {
    this.parentVariable = parentVariable;
  }
  
  @Override
  public Map<String, Object> getExtData() {
    return this.extData;
  }

  public void setExtData(Map<String, Object> extData) {
    this.extData  = extData;
  }
  
  @Override
  public String toString() {
    // This nests the wrapper's own format, so a variable named x holding FlowString "a" prints
    // x=value=a.
    return String.format("%s=%s",this.name, this.flowObject);
  }
  
  private void checkName(String name) {
    if (StringUtils.isEmpty(name)) {
      throw new IllegalArgumentException("Variable name can not be null.");
    }
  }
  
}
