// Stand-in for the host platform: load state of a data entity.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {

    private boolean fromDatabase;
    private final Set<String> changed = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Marks a property as set since the object was loaded: saving a partly loaded object writes only these. */
    public void markChanged(String name) {
        changed.add(name);
    }

    public boolean isChanged(String name) {
        return changed.contains(name);
    }

    public void clearChanged() {
        changed.clear();
    }
}
