// Replacement for the vendor library: opens the track-down view of bills linked downstream.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class TmcBotpHelper {

    /** Shows the track-down form ("botp_trackdown") with the entity and ids of each group. */
    public static void showTrackParameter(List<Tuple<String, List<Long>>> targets, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("botp_trackdown");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        for (Tuple<String, List<Long>> target : targets) {
            parameter.setCustomParam(target.getItem1(), target.getItem2());
        }
        view.showForm(parameter);
    }
}
