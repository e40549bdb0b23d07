// Stand-in for the host platform's IDataEntityProperty (not its code).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
