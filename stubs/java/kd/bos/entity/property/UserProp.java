// Stand-in for the host platform: reference to a user (bos_user).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
