/*
 * Part of the platform stand-in: the form host, which does the platform's part of running a form.
 * It reads commands, one per line, from a file or standard input, opens forms and lists as the
 * platform would (layout, plug-ins, events), turns each command into the events a user's action
 * raises, and prints what the view shows. A plug-in's exception is printed and the host goes on.
 *
 * Commands: user ID | data ENTITY {json} | list FORMID [key=value...] | open FORMID [PK] |
 * set FIELD VALUE [ROW] | addrow ENTRY | delrow ENTRY ROW | select GRID ROW... | click KEY [ROW] |
 * f7 FIELD [ROW] | op KEY [PK/ENTRYKEY/ENTRYPK...] | return [DATA] | answer yes|no | close |
 * print FIELD [ROW] | show ENTITY PK | cache KEY VALUE (a page cache value, as another plug-in
 * of the form would put it). Rows count from 0; "null" is no value; quote a value with
 * spaces; lines starting with # are skipped.
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormHost {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final PrintStream out;
    private final Deque<FormView> views = new ArrayDeque<>();
    private final Map<FormView, List<AbstractFormPlugin>> plugins = new HashMap<>();
    private int pages;

    public FormHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        try (Reader reader = args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in)) {
            new FormHost(System.out).run(reader);
        }
    }

    public void run(Reader reader) throws Exception {
        DataStore.clear();
        BufferedReader lines = new BufferedReader(reader);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                execute(line);
            } catch (KDBizException e) {
                out.println("[error] " + e.getMessage());
            } catch (Exception e) {
                out.println("[exception] " + e);
                e.printStackTrace();
            }
        }
    }

    private void execute(String line) throws Exception {
        List<String> args = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        String command = args.get(0);
        switch (command) {
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(args.get(1)));
                break;
            case "data":
                data(args.get(1), line.substring(line.indexOf(args.get(1)) + args.get(1).length()).trim());
                break;
            case "list":
            case "open":
                open(args);
                break;
            case "set":
                set(args);
                break;
            case "addrow":
                out.println("[row] " + args.get(1) + " " + model().createNewEntryRow(args.get(1)));
                break;
            case "delrow":
                model().deleteEntryRow(args.get(1), Integer.parseInt(args.get(2)));
                break;
            case "select":
                view().<EntryGrid>getControl(args.get(1))
                    .selectRows(args.subList(2, args.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "click":
                click(args);
                break;
            case "f7":
                f7(args);
                break;
            case "op":
                operate(args);
                break;
            case "return":
                closeShownForm(line.substring("return".length()).trim(), args);
                break;
            case "answer":
                ConfirmCallBackListener confirm = view().takeConfirm();
                MessageBoxResult result = "yes".equalsIgnoreCase(args.get(1)) ? MessageBoxResult.Yes : MessageBoxResult.No;
                confirm.getPlugin().confirmCallBack(new MessageBoxClosedEvent(confirm.getCallBackId(), result));
                break;
            case "close":
                BeforeClosedEvent closed = new BeforeClosedEvent();
                plugins.get(view()).forEach(plugin -> plugin.beforeClosed(closed));
                // The host only prints the flag and then closes the form whatever it holds,
                // whereas the platform asks the user about unsaved changes before closing when the
                // flag is true.
                view().print("close", "checkDataChange=" + closed.isCheckDataChange());
                views.pop();
                break;
            case "print":
                String field = args.get(1);
                Object value = args.size() > 2 ? model().getValue(field, Integer.parseInt(args.get(2))) : model().getValue(field);
                out.println("[value] " + field + " = " + render(value));
                break;
            case "cache":
                view().getPageCache().put(args.get(1), args.get(2));
                break;
            case "show":
                DynamicObject record = DataStore.find(args.get(1), args.get(2));
                out.println("[record] " + (record == null ? "null" : JSON.toJSONString(toJson(record))));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private FormView view() {
        return views.peek();
    }

    private BillModel model() {
        return view().getModel();
    }

    private void data(String entity, String json) {
        Object parsed = JSON.parse(json, Feature.OrderedField);
        for (Object item : parsed instanceof JSONArray ? (JSONArray) parsed : List.of(parsed)) {
            DynamicObject record = toRecord(entity, (JSONObject) item);
            DataStore.save(record);
            out.println("[data] " + entity + " " + record.getPkValue());
        }
    }

    /** Nested objects become references, arrays become entry rows, ids become longs. */
    private static DynamicObject toRecord(String entity, JSONObject json) {
        DynamicObject record = new DynamicObject(entity);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                value = toRecord(entry.getKey(), (JSONObject) value);
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object row : (JSONArray) value) {
                    rows.add(toRecord(entry.getKey(), (JSONObject) row));
                }
                value = rows;
            } else if ("id".equals(entry.getKey()) && value != null) {
                value = Long.valueOf(value.toString());
            }
            record.set(entry.getKey(), value);
        }
        return record;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(new LinkedHashMap<>());
            ((DynamicObject) value).getValues().forEach((key, field) -> json.put(key, toJson(field)));
            return json;
        }
        return value instanceof Date || value instanceof BigDecimal ? render(value) : value;
    }

    static String render(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(render(row)));
            return rows.toString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            return record.getPkValue() + (record.get("number") == null ? "" : "(" + record.get("number") + ")");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
        }
        return String.valueOf(value);
    }

    private void open(List<String> args) throws Exception {
        FormLayout layout = FormLayout.load(args.get(1));
        FormView parent = view() != null && view().getLayout().isList() ? view() : null;
        FormShowParameter parameter = layout.isList() ? ShowFormHelper.createShowListForm(layout.getEntity(), true)
            : new FormShowParameter();
        parameter.setFormId(layout.getFormId());
        parameter.setPageId("page" + ++pages);
        parameter.setParentPageId(parent == null ? null : parent.getFormShowParameter().getPageId());
        BillModel model = layout.isList() ? null : new BillModel(layout);
        FormView view = new FormView(layout, model, parameter, parent, out);
        List<AbstractFormPlugin> formPlugins = new ArrayList<>();
        for (String className : layout.getPlugins()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.attach(view, model);
            formPlugins.add(plugin);
        }
        views.push(view);
        plugins.put(view, formPlugins);
        EventObject event = new EventObject(view);
        formPlugins.forEach(AbstractFormPlugin::initialize);
        formPlugins.forEach(plugin -> plugin.registerListener(event));
        if (layout.isList()) {
            for (String param : args.subList(2, args.size())) {
                parameter.setCustomParam(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
            }
            view.print("list", layout.getEntity() + " ids=" + FormView.listIds((ListShowParameter) parameter));
            return;
        }
        model.setPlugins(formPlugins);
        if (args.size() > 2) {
            model.load(args.get(2));
        } else {
            model.createNewData();
            formPlugins.forEach(plugin -> plugin.afterCreateNewData(event));
        }
        // Only afterCreateNewData, for a new record, and afterBindData are raised while a form
        // opens here; the platform also raises beforeBindData before afterBindData, and no plug-in
        // receives it under this host.
        formPlugins.forEach(plugin -> plugin.afterBindData(event));
        view.print("open", layout.getFormId() + " " + model.getDataEntity().getPkValue());
    }

    private void set(List<String> args) {
        Object value = "null".equals(args.get(2)) ? null : args.get(2);
        if (args.size() > 3) {
            int row = Integer.parseInt(args.get(3));
            enterRow(args.get(1), row);
            model().setValue(args.get(1), value, row);
        } else {
            model().setValue(args.get(1), value);
        }
    }

    /** As in the client, typing into or picking for a cell first puts the user on its row. */
    private void enterRow(String field, int row) {
        String entry = view().getLayout().getFieldEntry(field);
        EntryGrid grid = entry == null ? null : view().getControl(entry);
        if (grid != null && Arrays.stream(grid.getSelectRows()).noneMatch(selected -> selected == row)) {
            grid.click(row);
        }
    }

    private void click(List<String> args) {
        if (view().getLayout().isEntry(args.get(1))) {
            view().<EntryGrid>getControl(args.get(1)).click(Integer.parseInt(args.get(2)));
            return;
        }
        EventObject event = new EventObject(view().getControl(args.get(1)));
        view().getClickListeners(args.get(1)).forEach(plugin -> plugin.click(event));
    }

    private void f7(List<String> args) {
        String field = args.get(1);
        FormLayout layout = view().getLayout();
        String entry = layout.getFieldEntry(field);
        int row = args.size() > 2 ? Integer.parseInt(args.get(2)) : entry == null ? -1 : model().getEntryCurrentRowIndex(entry);
        if (args.size() > 2) {
            enterRow(field, row);
        }
        BasedataEdit control = view().getControl(field);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(layout.getRefEntity(field), false);
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, new DataEntityProperty(field), row, parameter);
        for (BeforeF7SelectListener listener : control.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            view().print("f7", field + " cancelled");
            return;
        }
        view().print("f7", field + " list=" + parameter.getBillFormId() + " multi=" + parameter.isMultiSelect()
            + " ids=" + FormView.listIds(parameter) + (parameter.getCustomParams().isEmpty() ? "" : " params=" + parameter.getCustomParams()));
    }

    private void operate(List<String> args) {
        String key = args.get(1);
        FormView view = view();
        FormOperate operate = new FormOperate(key, view.getLayout().getEntity());
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (String row : args.subList(2, args.size())) {
            String[] parts = row.split("/");
            selected.add(new ListSelectedRow(Long.valueOf(parts[0]), parts.length > 1 ? parts[1] : null,
                parts.length > 2 ? Long.valueOf(parts[2]) : null));
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        try {
            plugins.get(view).forEach(plugin -> plugin.beforeDoOperation(before));
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            before.setCancel(true);
        }
        if (before.isCancel()) {
            view.print("op", key + " cancelled");
            return;
        }
        if (view.getModel() != null && ("save".equals(key) || "submit".equals(key))) {
            // Save and submit only store the model's record as it stands, and no other key writes
            // to the data store; the platform runs an operation's configured validations and
            // services as part of it, which this host does not.
            SaveServiceHelper.save(new DynamicObject[] {view.getModel().getDataEntity()});
        }
        String entry = view.getLayout().getOperationEntry(key);
        if (entry != null) {
            entryOperation(key, entry, view.getControl(entry), view.getModel());
        }
        view.print("op", key + " done" + (operate.getOption().getVariables().isEmpty() ? "" : " option=" + operate.getOption().getVariables()));
        // The result handed to afterDoOperation is always a success here, unlike the platform,
        // where it carries the operation's real outcome and can report failure.
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(key, new OperationResult(true));
        plugins.get(view).forEach(plugin -> plugin.afterDoOperation(after));
    }

    /** The platform's own part of an entry operation: move the selection, or delete the selected rows. */
    private static void entryOperation(String key, String entry, EntryGrid grid, BillModel model) {
        if ("deleteentryuser".equals(key)) {
            int[] rows = grid.getSelectRows();
            grid.selectRows(new int[0]);
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                model.deleteEntryRow(entry, rows[i]);
            }
            return;
        }
        int row = model.getEntryCurrentRowIndex(entry) + ("nextentry".equals(key) ? 1 : -1);
        if (row >= 0 && row < model.getEntryRowCount(entry)) {
            grid.selectRows(row, true);
        }
    }

    /** The last shown form closes: a list returns the chosen pks, another form a JSON object. */
    private void closeShownForm(String data, List<String> args) {
        FormShowParameter shown = view().takeShownForm();
        Object returnData = null;
        if (shown instanceof ListShowParameter && args.size() > 1) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            args.subList(1, args.size()).forEach(pk -> rows.add(new ListSelectedRow(Long.valueOf(pk), null, null)));
            returnData = rows;
        } else if (!(shown instanceof ListShowParameter) && !data.isEmpty()) {
            returnData = JSON.parseObject(data);
        }
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }
}
