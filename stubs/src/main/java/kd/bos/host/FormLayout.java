/*
 * Part of the platform stand-in: a form's layout (metadata), read from forms/<form id>.json. It
 * names the entity, the plug-ins in order, the header fields, each entry with its parent and
 * fields, other controls, default values and the entry that each of the platform's entry
 * operations acts on. A field type is text, int, long, decimal, bool, date, combo, the id of the
 * entity that a reference points to, "bill:<entity>" for a bill reference or "mref:<entity>" for a
 * multi-reference.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FormLayout {
    static final List<String> PLAIN_TYPES = List.of("text", "int", "long", "decimal", "bool", "date", "combo");

    private final String formId;
    private final JSONObject json;
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();
    private final Map<String, String> fieldEntries = new LinkedHashMap<>();

    private FormLayout(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
        putFields(json.getJSONObject("fields"), null);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                putFields(entries.getJSONObject(entry).getJSONObject("fields"), entry);
            }
        }
    }

    private void putFields(JSONObject fields, String entry) {
        if (fields != null) {
            for (String field : fields.keySet()) {
                fieldTypes.put(field, fields.getString(field));
                fieldEntries.put(field, entry);
            }
        }
    }

    public static FormLayout load(String formId) throws IOException {
        try (InputStream in = FormLayout.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no layout for form " + formId);
            }
            return new FormLayout(formId, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    public String getFormId() {
        return formId;
    }

    public String getEntity() {
        return json.getString("entity");
    }

    public boolean isList() {
        return json.getBooleanValue("list");
    }

    public List<String> getPlugins() {
        return json.getJSONArray("plugins").toJavaList(String.class);
    }

    public boolean hasField(String field) {
        return fieldTypes.containsKey(field);
    }

    public String getFieldType(String field) {
        if (!fieldTypes.containsKey(field)) {
            throw new IllegalArgumentException("form " + formId + " has no field " + field);
        }
        return fieldTypes.get(field);
    }

    /** The entry that holds the field, or null for a header field. */
    public String getFieldEntry(String field) {
        getFieldType(field);
        return fieldEntries.get(field);
    }

    /** The entity a reference field points to, or null for a plain field. */
    public String getRefEntity(String field) {
        String type = getFieldType(field);
        return PLAIN_TYPES.contains(type) ? null : type.substring(type.indexOf(':') + 1);
    }

    public boolean isEntry(String key) {
        return json.getJSONObject("entries") != null && json.getJSONObject("entries").containsKey(key);
    }

    /** The entry that owns this entry's rows, or null when the header does. */
    public String getEntryParent(String entry) {
        return json.getJSONObject("entries").getJSONObject(entry).getString("parent");
    }

    public List<String> getFields(String entry) {
        List<String> fields = new ArrayList<>();
        fieldEntries.forEach((field, owner) -> {
            if (entry == null ? owner == null : entry.equals(owner)) {
                fields.add(field);
            }
        });
        return fields;
    }

    public boolean hasControl(String key) {
        return json.getJSONArray("controls") != null && json.getJSONArray("controls").contains(key);
    }

    /** The entry that an operation of the platform's own acts on, or null. */
    public String getOperationEntry(String key) {
        JSONObject operations = json.getJSONObject("operations");
        return operations == null ? null : operations.getString(key);
    }

    public Object getDefault(String field) {
        JSONObject defaults = json.getJSONObject("defaults");
        return defaults == null ? null : defaults.get(field);
    }
}
