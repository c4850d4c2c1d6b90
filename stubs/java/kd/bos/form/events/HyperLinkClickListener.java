// Stand-in for the host platform: listens for hyperlink clicks of a list.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
