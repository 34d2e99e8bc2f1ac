/*
 * Stand-in for the platform's form operation: its key, the form's entity id and its option.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final String entityId;
    private final OperateOption option = new OperateOption();

    public FormOperate(String operateKey, String entityId) {
        super(operateKey);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }
}
