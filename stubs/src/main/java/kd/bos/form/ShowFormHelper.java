/*
 * Stand-in for the platform's helper that prepares a list of an entity to show.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
