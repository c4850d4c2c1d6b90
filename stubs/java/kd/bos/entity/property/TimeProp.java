// Stand-in for the host platform: time field.
package kd.bos.entity.property;

public class TimeProp extends DateTimeProp {
}
