// Stand-in for the host platform: kinds of message.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete, Wait, Fail
}
