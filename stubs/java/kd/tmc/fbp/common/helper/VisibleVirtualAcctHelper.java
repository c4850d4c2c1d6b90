// Replacement for the vendor library: leaves virtual accounts out.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class VisibleVirtualAcctHelper {

    /** A filter on bd_accountbanks without the virtual accounts. */
    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "=", false);
    }
}
