// Stand-in for the host platform: a property that holds a plain value, such as the primary key.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    Object getValue(Object dataEntity);
}
