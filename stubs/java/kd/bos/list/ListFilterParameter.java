// Stand-in for the host platform: the conditions a list is opened with.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {

    private static final long serialVersionUID = 1L;
}
