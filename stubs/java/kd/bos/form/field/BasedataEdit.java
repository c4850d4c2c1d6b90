// Stand-in for the host platform: a base-data field editor; its picker (F7) lists the referenced base data.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    /** The entity the field refers to. */
    public String getBaseEntityId() {
        return baseEntityId(-1);
    }

    /** An item-class field's entity is named by the type field of the object, or entry row, that holds it. */
    private String baseEntityId(int row) {
        IDataModel model = view.getModel();
        IDataEntityProperty property = model.getProperty(key);
        if (property instanceof ItemClassProp) {
            DynamicObject holder = model.getDataEntity();
            if (property.getParent() != model.getDataEntityType()) {
                String entry = property.getParent().getName();
                holder = model.getEntryRowEntity(entry, row < 0 ? model.getEntryCurrentRowIndex(entry) : row);
            }
            return ((ItemClassProp) property).getBaseEntityId(holder);
        }
        return property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId();
    }

    /** Prepares the picker of the row's field: listeners filter it, or cancel it (then null). */
    public ListShowParameter openPicker(int row) {
        return act(() -> picker(row), null);
    }

    private ListShowParameter picker(int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(baseEntityId(row));
        parameter.setLookUp(true);
        parameter.setMultiSelect(view.getModel().getProperty(key) instanceof MulBasedataProp);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter, row);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(event);
        }
        return event.isCancel() ? null : parameter;
    }

    /** Opens the picker as a user's click on the field would. */
    public void click() {
        fireClick();
    }

    /** A user's click on the field: click listeners may cancel it; otherwise its picker is shown. */
    @Override
    protected boolean clicked() {
        if (!super.clicked()) {
            return false;
        }
        IDataEntityProperty property = view.getModel().getProperty(key);
        String entry = property.getParent() == view.getModel().getDataEntityType() ? null : property.getParent().getName();
        ListShowParameter parameter = picker(entry == null ? 0 : view.getModel().getEntryCurrentRowIndex(entry));
        if (parameter != null) {
            view.showForm(parameter);
        }
        return true;
    }
}
