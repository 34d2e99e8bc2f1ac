/*
 * Dispatch of MRO process entries (sfc_mromanuftech.oprentryentity): it shows the dispatch form
 * and the dispatch log list, applies a dispatch to the loaded bills, and builds one dispatch log
 * (sfc_mrodispatchlog) per dispatched entry, holding the values before and after the dispatch.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MroManuftechUtil {
    public static final String DISPATCHLOG = "sfc_mrodispatchlog";

    /**
     * Shows the dispatch form with the entry ids (a JSON list) as custom parameter entryids; its
     * close reaches the plug-in under action id dispatchCallback.
     */
    public static void opDispatchPage(AbstractFormPlugin plugin, IFormView view, String entryIds, String formId,
        String caption, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("entryids", entryIds);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "dispatchCallback"));
        view.showForm(parameter);
    }

    /**
     * Shows the list of dispatch logs of one process entry.
     */
    public static void showLogForm(IFormView view, String entryId) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(DISPATCHLOG, false);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("oprentryid", "=", entryId));
        view.showForm(parameter);
    }

    /**
     * Keyed by entry id, the bill's and the entry's values before the dispatch, for each entry of
     * the bills that is listed in map entry "entryids".
     */
    public static Map<String, Map<String, Object>> getSrcBillInfo(DynamicObject[] bills, Map<String, Object> map) {
        Map<String, Map<String, Object>> srcInfo = new LinkedHashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject oprentry : getDispatchEntries(bill, map)) {
                Map<String, Object> info = new HashMap<>(16);
                info.put("billid", bill.getPkValue());
                info.put("billno", bill.get("billno"));
                info.put("oprno", oprentry.get("oprno"));
                info.put("oprassignor", oprentry.get("oprassignor"));
                info.put("oprmulreceiver", oprentry.get("oprmulreceiver"));
                info.put("oprplanbegintime", oprentry.get("oprplanbegintime"));
                info.put("oprplanfinishtime", oprentry.get("oprplanfinishtime"));
                srcInfo.put(oprentry.getPkValue().toString(), info);
            }
        }
        return srcInfo;
    }

    /**
     * Sets the assignor, the receivers, the plan times and the current user as modifier on each
     * dispatched entry, and the modifier and modify time on its bill.
     */
    public static DynamicObject[] doDispatchProcess(DynamicObject[] bills, Map<String, Object> map) {
        DynamicObject modifier = getUser(RequestContext.get().getCurrUserId());
        DynamicObject assignor = getUser(map.get("assignor"));
        for (DynamicObject bill : bills) {
            for (DynamicObject oprentry : getDispatchEntries(bill, map)) {
                oprentry.set("oprassignor", assignor);
                oprentry.set("oprmulreceiver", getUsers(map.get("receiver")));
                oprentry.set("oprplanbegintime", map.get("planbegintime"));
                oprentry.set("oprplanfinishtime", map.get("planendtime"));
                oprentry.set("oprmodifier", modifier);
                bill.set("modifier", modifier);
                bill.set("modifytime", new Date());
            }
        }
        return bills;
    }

    /**
     * One dispatch log per dispatched entry: a new log under "saveLogs", or the entry's stored log,
     * updated, under "updateLogs". Both keys are always present.
     */
    public static Map<String, List<DynamicObject>> doMromanuftechlog(Map<String, Object> map,
        Map<String, Map<String, Object>> srcInfo) {
        List<DynamicObject> saveLogs = new ArrayList<>(16);
        List<DynamicObject> updateLogs = new ArrayList<>(16);
        DynamicObject assignor = getUser(map.get("assignor"));
        DynamicObject dispatcher = getUser(RequestContext.get().getCurrUserId());
        for (Map.Entry<String, Map<String, Object>> entry : srcInfo.entrySet()) {
            Map<String, Object> info = entry.getValue();
            DynamicObject log = BusinessDataServiceHelper.loadSingle(DISPATCHLOG, "id",
                new QFilter[] {new QFilter("oprentryid", "=", entry.getKey())});
            if (log == null) {
                log = new DynamicObject(DISPATCHLOG);
                log.set("oprentryid", Long.valueOf(entry.getKey()));
                saveLogs.add(log);
            } else {
                updateLogs.add(log);
            }
            log.set("billid", info.get("billid"));
            log.set("srcbillno", info.get("billno"));
            log.set("oprno", info.get("oprno"));
            log.set("srcassignor", info.get("oprassignor"));
            log.set("srcmulreceiver", info.get("oprmulreceiver"));
            log.set("srcplanbegintime", info.get("oprplanbegintime"));
            log.set("srcplanfinishtime", info.get("oprplanfinishtime"));
            log.set("oprassignor", assignor);
            log.set("oprmulreceiver", getUsers(map.get("receiver")));
            log.set("oprplanbegintime", map.get("planbegintime"));
            log.set("oprplanfinishtime", map.get("planendtime"));
            log.set("dispatcher", dispatcher);
            log.set("dispatchtime", new Date());
        }
        Map<String, List<DynamicObject>> logs = new HashMap<>(4);
        logs.put("saveLogs", saveLogs);
        logs.put("updateLogs", updateLogs);
        return logs;
    }

    private static List<DynamicObject> getDispatchEntries(DynamicObject bill, Map<String, Object> map) {
        List<String> entryIds = new ArrayList<>(16);
        for (Object entryId : (Collection<?>) map.get("entryids")) {
            entryIds.add(entryId.toString());
        }
        List<DynamicObject> oprentrys = new ArrayList<>(16);
        for (DynamicObject oprentry : bill.getDynamicObjectCollection("oprentryentity")) {
            if (entryIds.contains(oprentry.getPkValue().toString())) {
                oprentrys.add(oprentry);
            }
        }
        return oprentrys;
    }

    private static DynamicObject getUser(Object userId) {
        return userId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
    }

    /** The receivers arrive as one user id or a list of them. */
    private static DynamicObjectCollection getUsers(Object userIds) {
        DynamicObjectCollection users = new DynamicObjectCollection();
        if (userIds != null) {
            for (Object userId : userIds instanceof Collection ? (Collection<?>) userIds : List.of(userIds)) {
                DynamicObject user = getUser(userId);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return users;
    }
}
