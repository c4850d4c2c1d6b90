// Stand-in for the host platform: the model of a list: its filter parameter.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;

public class ListModel implements IListModel {

    private FilterParameter filterParameter;

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }
}
