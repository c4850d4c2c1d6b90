// Stand-in for the host platform: multi-choice drop-down field (",a,b," text).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
