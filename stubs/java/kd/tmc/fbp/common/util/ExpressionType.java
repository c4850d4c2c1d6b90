// Replacement for the vendor library: kinds of expression a field tree serves.
package kd.tmc.fbp.common.util;

public enum ExpressionType {
    Condition, Formula
}
