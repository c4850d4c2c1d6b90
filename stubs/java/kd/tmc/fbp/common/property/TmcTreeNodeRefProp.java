// Replacement for the vendor library: a tree node to be added: its name, type and the pk of the object it stands for.
package kd.tmc.fbp.common.property;

public class TmcTreeNodeRefProp {

    private String nodeName;
    private TmcTreeNodeTypeProp nodeType;
    private Object refEntityPkValue;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public TmcTreeNodeTypeProp getNodeType() {
        return nodeType;
    }

    public void setNodeType(TmcTreeNodeTypeProp nodeType) {
        this.nodeType = nodeType;
    }

    public Object getRefEntityPkValue() {
        return refEntityPkValue;
    }

    public void setRefEntityPkValue(Object refEntityPkValue) {
        this.refEntityPkValue = refEntityPkValue;
    }
}
