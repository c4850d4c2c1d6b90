// Replacement for the vendor library: base of the treasury bill edit plug-ins (no behaviour of its own).
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
