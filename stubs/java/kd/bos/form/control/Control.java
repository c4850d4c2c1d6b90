// Stand-in for the host platform: a control of a form, found by key; it hands clicks to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Drops the listeners of the plug-ins of an earlier request; the control's state stays. */
    public void clearListeners() {
        clickListeners.clear();
    }

    /** Runs a user's action on this control as one request of its view. */
    protected <T> T act(Supplier<T> action, T failed) {
        return ((FormView) view).request(action, failed);
    }

    /** A user's click: beforeClick to every listener, then click unless one cancelled. */
    public boolean fireClick() {
        return act(this::clicked, false);
    }

    protected boolean clicked() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
        return true;
    }
}
