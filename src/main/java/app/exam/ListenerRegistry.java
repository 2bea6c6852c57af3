package app.exam;

import com.qualenex.student.ui.ExamActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mode 0: the owner is an ExamActivity, enabled true. Mode 1: the owner is a fragment manager,
 * enabled false.
 */
public final class ListenerRegistry {
    public final CopyOnWriteArrayList listeners;
    public U1.f_2 listener;
    public Object owner;
    public int mode;
    public boolean enabled;


    public ListenerRegistry(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    public ListenerRegistry(ExamActivity examActivity) {
        this(true);
        this.mode = 0;
        this.owner = examActivity;
    }
    public ListenerRegistry(b0.F_2 fragmentManager) {
        this(false);
        this.mode = 1;
        this.owner = fragmentManager;
    }
}
