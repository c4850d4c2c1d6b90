// Stand-in for the host platform: a form (bill, base data or dialog) with its plug-ins; it runs their events
// and records what a user would see. The public methods below the IFormView ones are the driver's user actions.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

public class FormView implements IFormView, IDataModelListener {

    /** A confirm waiting for the user's answer. */
    public static final class Confirm {
        public final String message;
        public final String detail;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.listener = listener;
        }

        public String getCallBackId() {
            return listener == null ? null : listener.getCallBackId();
        }
    }

    protected final Meta.Form form;
    protected final FormShowParameter parameter;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private FormView parent;
    private final List<FormView> children = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormShowParameter> openShown = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, OperateOption> operationOptions = new HashMap<>();
    private Object returnData;
    private boolean closed;
    private int viewUpdates;
    private int depth;

    public FormView(Meta.Form form, FormShowParameter parameter, MainEntityType modelType) {
        this.form = form;
        this.parameter = parameter;
        this.model = new AbstractFormDataModel(modelType);
        this.model.setListener(this);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public void setParent(FormView parent) {
        this.parent = parent;
    }

    protected void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /**
     * Runs a user's action as one request, as the platform does: when no request of this view is running, new
     * instances of its plug-ins run initialize and registerListener first (see nextRequest). A business error that
     * ends the request is shown to the user as an error, and the action gives the failed value.
     */
    public <T> T request(Supplier<T> action, T failed) {
        return run(action, failed, true);
    }

    /** Opens the form (its plug-ins are new) as one request. */
    public void show() {
        run(() -> {
            open();
            return null;
        }, null, false);
    }

    private <T> T run(Supplier<T> action, T failed, boolean newPlugins) {
        boolean outer = depth == 0;
        depth++;
        try {
            if (outer && newPlugins) {
                nextRequest();
            }
            return action.get();
        } catch (KDException e) {
            if (!outer) {
                throw e;
            }
            notifications.add("error: " + e.getMessage());
            return failed;
        } finally {
            depth--;
        }
    }

    /**
     * A callback, as one request: to this request's instance of the plug-in that asked for it (same class), to that
     * plug-in itself when the form has none of its class, or to every plug-in when none asked.
     */
    private void callBack(Object asked, Consumer<AbstractFormPlugin> event) {
        request(() -> {
            Object plugin = asked;
            for (AbstractFormPlugin p : plugins) {
                if (asked != null && p.getClass() == asked.getClass()) {
                    plugin = p;
                }
            }
            if (plugin instanceof AbstractFormPlugin) {
                event.accept((AbstractFormPlugin) plugin);
            } else {
                each(event);
            }
            return null;
        }, null);
    }

    /** Custom param of a new bill copied from the stored bill of that pk (see Host.copyBill). */
    public static final String COPY_FROM = "copyfrom";

    /**
     * Runs the opening events as HOST.md orders them: initialize, registerListener, beforeBindData, then
     * afterCreateNewData for a new bill (its entries hold the metadata's "rows"), afterLoadData for a stored one or
     * afterCopyData for a copy, and afterBindData. The data is in the model from the start.
     */
    public void open() {
        EventObject e = new EventObject(this);
        Object pk = parameter instanceof BillShowParameter ? Store.normalizeId(((BillShowParameter) parameter).getPkId()) : null;
        Object copyFrom = parameter.getCustomParam(COPY_FROM);
        DynamicObject data;
        if (pk != null && !Long.valueOf(0L).equals(pk) || copyFrom != null) {
            data = Store.load(form.name, copyFrom == null ? pk : copyFrom);
            if (data == null) {
                throw new IllegalArgumentException("No " + form.name + " with id " + (copyFrom == null ? pk : copyFrom));
            }
            if (copyFrom != null) {
                Store.clearIds(data);
            }
        } else {
            data = new DynamicObject(model.getDataEntityType());
            JSONObject entries = form.json.getJSONObject("entries");
            if (entries != null) {
                entries.forEach((entry, spec) -> {
                    for (int i = ((JSONObject) spec).getIntValue("rows"); i > 0; i--) {
                        data.getDynamicObjectCollection(entry).addNew();
                    }
                });
            }
        }
        model.setDataEntity(data);
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(e));
        each(p -> p.beforeBindData(e));
        if (copyFrom != null) {
            each(p -> p.afterCopyData(e));
        } else if (data.getDataEntityState().getFromDatabase()) {
            each(p -> p.afterLoadData(e));
        } else {
            each(p -> p.afterCreateNewData(e));
            model.setDataChanged(false);
        }
        each(p -> p.afterBindData(e));
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** A control named in the metadata's "controls" (key: kind), or the editor of a field, or null. */
    protected Control createControl(String key) {
        JSONObject declared = form.json.getJSONObject("controls");
        String kind = declared == null ? null : declared.getString(key);
        if (kind != null) {
            switch (kind) {
                case "tab":
                    return new Tab();
                case "entrygrid":
                    return new EntryGrid();
                case "text":
                    return new TextEdit();
                case "basedata":
                    return new BasedataEdit();
                case "combo":
                    return new ComboEdit();
                default:
                    return new Button();
            }
        }
        IDataEntityProperty property = model.getProperty(key);
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof ComboProp) {
            return new ComboEdit();
        }
        if (property instanceof DateProp) {
            return new DateEdit();
        }
        if (property instanceof TextProp) {
            return new TextEdit();
        }
        return property instanceof FieldProp ? new FieldEdit() : null;
    }

    @Override
    public String getEntityId() {
        return form.name;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** Records the form shown; a form that has metadata opens as a child view. */
    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
        openShown.add(shown);
        String formId = shown instanceof ListShowParameter ? ((ListShowParameter) shown).getBillFormId() : shown.getFormId();
        if (Meta.exists(formId)) {
            children.add(Host.open(shown, this));
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer showTime) {
        // showTime is ignored here; on the platform it sets how long the tip stays shown.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        // showTime is ignored here; on the platform it sets how long the notification stays shown.
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null || detail.isEmpty() ? message : message + "\n" + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, detail, options, listener));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (may cancel: then no work and a failed result), the operation's work, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        return request(() -> operate(operateKey, option), failed);
    }

    private OperationResult operate(String operateKey, OperateOption option) {
        operations.add(operateKey);
        operationOptions.put(operateKey, option);
        String type = Operations.type(operationEntity(), operateKey);
        if (type == null) {
            throw new IllegalArgumentException("Form \"" + operationEntity() + "\" has no operation \"" + operateKey + "\"");
        }
        AbstractOperate operate = "donothing".equals(type) ? new Donothing() : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setOption(option == null ? OperateOption.create() : option);
        operate.setView(this);
        operate.setListSelectedData(selectedForOperation());
        prepare(operate);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operate.getListSelectedData());
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = doOperation(operateKey, type, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    /** The entity whose metadata holds the operations. */
    protected String operationEntity() {
        return form.name;
    }

    protected ListSelectedRowCollection selectedForOperation() {
        return new ListSelectedRowCollection();
    }

    protected void prepare(AbstractOperate operate) {
    }

    /** The work of an operation on this form's data. */
    protected OperationResult doOperation(String operateKey, String type, OperateOption option) {
        switch (type) {
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                DynamicObject stored = Store.load(form.name, pk);
                if (stored != null) {
                    model.setDataEntity(stored);
                }
                return Operations.execute(form.name, operateKey, new DynamicObject[]{model.getDataEntity()}, option);
            case "close":
                close();
                return new OperationResult();
            case "newentry":
                model.createNewEntryRow(entryOf(operateKey));
                return new OperationResult();
            case "deleteentry":
                String entry = entryOf(operateKey);
                EntryGrid grid = getControl(entry);
                int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[]{model.getEntryCurrentRowIndex(entry)};
                model.deleteEntryRows(entry, rows);
                return new OperationResult();
            default:
                return Operations.execute(form.name, operateKey, new DynamicObject[]{model.getDataEntity()}, option);
        }
    }

    private String entryOf(String operateKey) {
        return String.valueOf(form.operation(operateKey).get("entry"));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form; the parent then gets closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    private void childClosed(FormView child) {
        children.remove(child);
        openShown.remove(child.parameter);
        fireClosedCallBack(child.parameter.getCloseCallBack(), child.returnData);
    }

    private void fireClosedCallBack(CloseCallBack callBack, Object data) {
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        callBack(callBack.getPlugin(), p -> p.closedCallBack(event));
    }

    /** Counted: the user sees the model's values again. */
    @Override
    public void updateView() {
        viewUpdates++;
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    // ---------------------------------------------------------------- model events to the plug-ins

    // A change made while no request runs is the user's: it is a request of its own.

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        fire(p -> p.afterDeleteEntry(e));
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        request(() -> {
            each(event);
            return null;
        }, null);
    }

    // ---------------------------------------------------------------- the driver's user actions

    /**
     * The client's next request: as the platform does for each request, new instances of the plug-ins run initialize
     * and registerListener over the current data. The view keeps its state (model, page cache, controls with their
     * states and selections, pending confirms and dialogs); the controls drop the old instances' listeners.
     */
    protected void nextRequest() {
        List<AbstractFormPlugin> old = new ArrayList<>(plugins);
        plugins.clear();
        controls.values().forEach(Control::clearListeners);
        old.forEach(p -> addPlugin(Host.create(p.getClass().getName())));
        EventObject e = new EventObject(this);
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(e));
    }

    /** A click on a control (a button, or a field whose clicks a plug-in listens to). */
    public boolean click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("Form \"" + form.name + "\" has no control \"" + key + "\"");
        }
        return control.fireClick();
    }

    /** A click on a toolbar item: beforeItemClick, itemClick, then the item's operation ("items" in metadata). */
    public boolean clickItem(String itemKey) {
        return request(() -> itemClicked(itemKey), false);
    }

    private boolean itemClicked(String itemKey) {
        JSONObject items = form.json.getJSONObject("items");
        String operateKey = items == null ? null : items.getString(itemKey);
        Control toolbar = new Button();
        toolbar.setKey("tbmain");
        toolbar.setView(this);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        each(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey);
        each(p -> p.itemClick(click));
        if (operateKey != null) {
            invokeOperation(operateKey);
        }
        return true;
    }

    /** A click on an entry row. */
    public void clickEntryRow(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.fireRowClick(row);
    }

    /** Opens the picker of a base-data field as a user would; null when a plug-in cancelled it. */
    public ListShowParameter openF7(String key, int row) {
        BasedataEdit edit = getControl(key);
        return edit.openPicker(row);
    }

    public ListShowParameter openF7(String key) {
        return openF7(key, 0);
    }

    /** Picks a value through the field's picker: false when the picker was cancelled or the value not offered. */
    public boolean selectF7(String key, Object pk, int row) {
        ListShowParameter picker = openF7(key, row);
        if (picker == null || !Host.pickerRows(picker).contains(Store.normalizeId(pk))) {
            return false;
        }
        model.setValue(key, pk, row);
        return true;
    }

    public boolean selectF7(String key, Object pk) {
        return selectF7(key, pk, 0);
    }

    /** Answers the last confirm; with OK/Cancel buttons OK answers Yes. */
    public void answerConfirm(MessageBoxResult answer) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("No confirm is showing");
        }
        Confirm confirm = confirms.remove(confirms.size() - 1);
        MessageBoxResult result = confirm.options == MessageBoxOptions.OKCancel && answer == MessageBoxResult.OK
                ? MessageBoxResult.Yes : answer;
        String callBackId = confirm.getCallBackId();
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        callBack(confirm.listener == null ? null : confirm.listener.getPlugin(), p -> p.confirmCallBack(event));
    }

    /** Closes the last form shown with a close callback, returning the data to this form. */
    public void closeChild(Object data) {
        for (int i = openShown.size() - 1; i >= 0; i--) {
            FormShowParameter shown = openShown.get(i);
            if (shown.getCloseCallBack() != null) {
                for (FormView child : new ArrayList<>(children)) {
                    if (child.parameter == shown) {
                        child.returnDataToParent(data);
                        child.close();
                        return;
                    }
                }
                openShown.remove(i);
                fireClosedCallBack(shown.getCloseCallBack(), data);
                return;
            }
        }
        throw new IllegalStateException("No form was shown with a close callback");
    }

    // ---------------------------------------------------------------- what the user sees

    /** Notifications as "tip: text", "error: text", "success: text". */
    public List<String> getNotifications() {
        return notifications;
    }

    public String lastNotification() {
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Confirm lastConfirm() {
        return confirms.isEmpty() ? null : confirms.get(confirms.size() - 1);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public FormShowParameter lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /** The last form this one opened that is still open, or null. */
    public FormView getChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /** What setVisible last set for the key, or null when no plug-in set it. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** What setEnable last set for the key (and row, when given), or null when no plug-in set it. */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Boolean isEnabled(String key, int row) {
        return enabled.get(key + "#" + row);
    }

    public List<String> getOperations() {
        return operations;
    }

    /** The option the operation of the key was last invoked with, or null. */
    public OperateOption getOperationOption(String operateKey) {
        return operationOptions.get(operateKey);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** How often a plug-in refreshed the whole view (updateView()). */
    public int getViewUpdates() {
        return viewUpdates;
    }
}
