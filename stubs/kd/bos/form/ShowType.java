// Stand-in for the host platform: the ways a form can be shown; only those the flow engine names.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}
