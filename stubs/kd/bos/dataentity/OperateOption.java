// Stand-in for the platform's OperateOption: the (here empty) options of an entity operation.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
