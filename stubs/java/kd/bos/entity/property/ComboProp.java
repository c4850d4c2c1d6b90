// Stand-in for the host platform: drop-down field holding the chosen value as text.
package kd.bos.entity.property;

public class ComboProp extends TextProp {
}
