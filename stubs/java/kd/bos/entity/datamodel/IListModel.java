// Stand-in for the host platform: the model of a list.
package kd.bos.entity.datamodel;

public interface IListModel {
}
