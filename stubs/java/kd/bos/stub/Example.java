// Stand-in for the host platform: the start example. It seeds a few records, opens a list of this
// application through the driver (its plug-ins created from metadata), acts as a user and prints what it shows.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds one company with two direct-connect accounts and opens their list. It then selects rows
 * and clicks tblsetdefault twice, printing each row's company and istransbank flag after every
 * step. Printing also clears the notifications already shown, so each step lists only its own.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        long company = save("bos_org", "number", "HQ", "name", "总部", "fisbankroll", true).getLong("id");
        DynamicObject first = save("cdm_electicdirconset", "company", company, "istransbank", "1");
        DynamicObject second = save("cdm_electicdirconset", "company", company, "istransbank", "0");

        ListView list = Host.openList("cdm_electicdirconset");
        print("Opened the list of direct-connect accounts", list);

        list.selectRows(first.getPkValue(), second.getPkValue());
        list.clickItem("tblsetdefault");
        print("Set two accounts of one company as default", list);

        list.selectRows(second.getPkValue());
        list.clickItem("tblsetdefault");
        print("Set the second account as default", list);
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static void print(String step, ListView list) {
        System.out.println("== " + step);
        for (String notification : list.getNotifications()) {
            System.out.println("   shown: " + notification);
        }
        list.getNotifications().clear();
        for (DynamicObject row : list.getRows()) {
            System.out.println("   row " + row.get("id") + "  company " + row.get("company.name") + "  default " + row.get("istransbank"));
        }
    }
}
