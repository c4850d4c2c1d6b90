// Stand-in for the host platform: an item of a drop-down list.
package kd.bos.form.field;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Items with the same value and caption text are equal. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ComboItem && Objects.equals(value, ((ComboItem) other).value)
                && Objects.equals(String.valueOf(caption), String.valueOf(((ComboItem) other).caption));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
