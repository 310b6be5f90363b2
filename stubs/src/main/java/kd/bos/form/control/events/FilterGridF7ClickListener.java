// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {
    void filterGridF7Click(FilterGridF7ClickEvent event);
}
