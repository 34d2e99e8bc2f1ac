/*
 * Part of the platform stand-in: the view of one open form or list. It prints one line for each
 * thing the plug-ins show the user, gives out the controls of the layout, keeps the page cache,
 * the forms it showed (with their callbacks) and the confirm that waits for an answer.
 */
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new HashMap<>();

    private final FormLayout layout;
    private final BillModel model;
    private final FormShowParameter showParameter;
    private final FormView parentView;
    private final PrintStream out;
    private final Map<String, Control> controls = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        private final Map<String, String> cache = new HashMap<>();

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public String get(String key) {
            return cache.get(key);
        }
    };
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Deque<FormShowParameter> shownForms = new ArrayDeque<>();
    private ConfirmCallBackListener confirm;

    public FormView(FormLayout layout, BillModel model, FormShowParameter showParameter, FormView parentView,
        PrintStream out) {
        this.layout = layout;
        this.model = model;
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.out = out;
        VIEWS.put(showParameter.getPageId(), this);
    }

    public FormLayout getLayout() {
        return layout;
    }

    public BillModel getModel() {
        return model;
    }

    public void print(String kind, String text) {
        out.println("[" + kind + "] " + text);
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            Control control = null;
            if (layout.isEntry(key)) {
                control = new EntryGrid(key, row -> model.setEntryCurrentRowIndex(key, row));
            } else if (layout.hasField(key) && layout.getRefEntity(key) != null) {
                control = layout.getFieldType(key).startsWith("bill:") ? new RefBillEdit(key) : new BasedataEdit(key);
            } else if (layout.hasField(key) || layout.hasControl(key)) {
                control = new Control(key);
            }
            controls.put(key, control);
        }
        return (T) controls.get(key);
    }

    public void addClickListener(String key, AbstractFormPlugin plugin) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    public List<AbstractFormPlugin> getClickListeners(String key) {
        return clickListeners.getOrDefault(key, new ArrayList<>());
    }

    @Override
    public void showTipNotification(String text) {
        print("tip", text);
    }

    @Override
    public void showErrorNotification(String text) {
        print("error", text);
    }

    @Override
    public void showMessage(String text) {
        print("message", text);
    }

    @Override
    public void showSuccessNotification(String text) {
        print("success", text);
    }

    /**
     * Prints the address instead of opening it in the browser, as the platform does.
     */
    @Override
    public void openUrl(String url) {
        print("url", url);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        // The options and confirm type are ignored and no dialog opens. The platform shows a
        // message box with those buttons and calls the listener with the user's answer; here the
        // listener waits in this field until takeConfirm hands it out.
        confirm = listener;
        print("confirm", text);
    }

    public ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        return listener;
    }

    /** A list also prints the ids of the stored records that its filters select. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(showParameter.getPageId());
        shownForms.push(parameter);
        StringBuilder text = new StringBuilder(parameter.getFormId());
        if (parameter.getCaption() != null) {
            text.append(" caption=").append(parameter.getCaption());
        }
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            text.append(" list=").append(list.getBillFormId()).append(" multi=").append(list.isMultiSelect())
                .append(" ids=").append(listIds(list));
        }
        if (!parameter.getCustomParams().isEmpty()) {
            text.append(" params=").append(parameter.getCustomParams());
        }
        if (parameter.getCloseCallBack() != null) {
            text.append(" callback=").append(parameter.getCloseCallBack().getActionId());
        }
        print("form", text.toString());
    }

    public FormShowParameter takeShownForm() {
        return shownForms.poll();
    }

    public static List<Object> listIds(ListShowParameter list) {
        return DataStore.query(list.getBillFormId(), list.getListFilterParameter().toArray()).stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Override
    public void invokeOperation(String operateKey) {
        // Only prints the key. The platform runs the named operation.
        print("invoke", operateKey);
    }

    /**
     * An empty body, so nothing is redrawn. The platform pushes the control's current value to the
     * client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Also empty. The platform refreshes that one row's cell of the control.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        print("enable", Arrays.toString(keys) + " " + enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        print("enable", Arrays.toString(keys) + " row " + row + " " + enable);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        print("title", title.toString());
    }
}
