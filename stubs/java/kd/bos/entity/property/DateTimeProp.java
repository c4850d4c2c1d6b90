// Stand-in for the host platform: date and time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
