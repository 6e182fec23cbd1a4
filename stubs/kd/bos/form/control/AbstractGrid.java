// Stand-in for the host platform: a grid control showing an entry; not abstract here, so the host can create one.
package kd.bos.form.control;

public class AbstractGrid {

    private final String entryKey;
    private final EntryState entryState = new EntryState();

    public AbstractGrid(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public EntryState getEntryState() {
        return entryState;
    }
}
