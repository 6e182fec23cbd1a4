// Stand-in for the host platform: the state of an entry grid, its selected rows as set by the host.
package kd.bos.form.control;

public class EntryState {

    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int... selectedRows) {
        this.selectedRows = selectedRows;
    }
}
