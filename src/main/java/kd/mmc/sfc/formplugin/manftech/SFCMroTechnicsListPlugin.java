/*
 * Handles operations on the sfc_mromanuftech list. beforeDoOperation collects the selected entry
 * ids and stores them for the operation. afterDoOperation then opens the dispatch page or the
 * dispatch log with those ids. The dispatchlog and processdispatch keys pass their ids through the
 * page cache, so the cache value written before an operation is the one read after it. Keys
 * starting with "group" pass their ids through the operation option instead. When a form closes
 * with action id dispatchCallback, closedCallBack reloads the affected bills, applies the returned
 * assignor, receiver and plan times through MroManuftechUtil, and saves the bills and logs in one
 * new transaction.
 */
package kd.mmc.sfc.formplugin.manftech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.MroManuftechUtil;

public class SFCMroTechnicsListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // The same event source is cast twice: once to read the operation key and once to reach
        // the options that the group branch fills.
        String key = ((AbstractOperate)evt.getSource()).getOperateKey();
        FormOperate operate = (FormOperate)evt.getSource();
        ListSelectedRowCollection selectRows = evt.getListSelectedData();
        if ("dispatchlog".equals(key)) {
            // The log form shows one entry, so a multi-row selection cancels the operation before
            // anything is cached.
            if(selectRows.size() > 1){
                this.getView().showMessage(ResManager.loadKDString("此操作只支持单条分录", "SFCMroTechnicsListPlugin_0", "mmc-sfc-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Stored as a string under dispatchlogId and read back in afterDoOperation to open the
            // log form.
            this.getPageCache().put("dispatchlogId", selectRows.get(0).getEntryPrimaryKeyValue().toString());
        }
        // only process entry rows with a real id are dispatched
        if("processdispatch".equals(key)){
            List<Object> entryIds = new ArrayList<>(selectRows.size());
            for (ListSelectedRow listSelectedRow : selectRows) {
                // Rows of any other entry, such as groentryentity, are skipped too. For example,
                // selecting entries 101 and 0 of oprentryentity and 205 of groentryentity caches
                // [101].
                if(!"0".equals(listSelectedRow.getEntryPrimaryKeyValue().toString()) && "oprentryentity".equals(listSelectedRow.getEntryEntityKey())){
                    entryIds.add(listSelectedRow.getEntryPrimaryKeyValue());
                }
            }
            // The list is serialized because the page cache holds strings; if no row qualifies,
            // the cached value is an empty JSON array.
            this.getPageCache().put("dispatchEntryIds", SerializationUtils.toJsonString(entryIds));
        }
        // This covers every operation whose key begins with "group", not one fixed key.
        if(key.startsWith("group")){
            String opts = "";
            ListSelectedRowCollection rowCollection = evt.getListSelectedData();
            List<Object> message =new ArrayList<>(rowCollection.size());
            for (ListSelectedRow listSelectedRow : rowCollection) {
                String entryEntityKey = listSelectedRow.getEntryEntityKey();
                if ("groentryentity".equals(entryEntityKey)) {
                    message.add(listSelectedRow.getEntryPrimaryKeyValue());
                }
            }

            // With no groentryentity rows, the option is set to an empty string rather than "[]".
            // With rows 7 and 9, it becomes "[7,9]".
            if(message.size()>0){
                opts = JSON.toJSONString(message);
            }
            operate.getOption().setVariableValue("groupOperateOption", opts);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("processdispatch".equals(key)) {
            // The dispatch page opens only for a successful operation, using the ids cached by
            // beforeDoOperation.
            if (e.getOperationResult().isSuccess()) {
                String entryIds = this.getPageCache().get("dispatchEntryIds");
                MroManuftechUtil.opDispatchPage(this, this.getView(), entryIds, "sfc_processdispatch", null, null);
            }


        } else if ("dispatchlog".equals(key)) {
            if (e.getOperationResult().isSuccess()) {
                String entryid = this.getPageCache().get("dispatchlogId");
                MroManuftechUtil.showLogForm(this.getView(), entryid);
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object object = evt.getReturnData();
        // Closes with any other action id, or with no return data, change nothing.
        if (object != null && "dispatchCallback".equals(actionId)){

            JSONObject returnData = (JSONObject) object;
            // entryids arrives as a JSON string inside the returned object, so it is parsed again
            // into a list.
            List<Object> entryIds = (List<Object>) JSON.parse(returnData.getString("entryids"));
            Object assignor = returnData.get("assignor");
            Object receiver = returnData.get("receiver");
            Date planbegintime = returnData.getDate("planbegintime");
            Date planendtime = returnData.getDate("planendtime");

            // Loads every bill that has at least one of the returned operation entries, with the
            // header and entry fields involved in the dispatch.
            DynamicObject[] mrobills = BusinessDataServiceHelper.load("sfc_mromanuftech",
                    "billno,modifier,modifytime,oprentryentity.oprno,oprentryentity.oprassignor,oprentryentity.oprmulreceiver,oprentryentity.oprplanbegintime,oprentryentity.oprplanfinishtime,oprentryentity.oprmodifier",
                    new QFilter[]{new QFilter("oprentryentity.id", "in", entryIds)});

            Map<String, Object> map = new HashMap<>(10);
            map.put("entryids", entryIds);
            map.put("assignor", assignor);
            map.put("receiver", receiver);
            map.put("planbegintime", planbegintime);
            map.put("planendtime", planendtime);
            // srcInfo is built from the bills before doDispatchProcess receives them, and it is
            // then combined with map to produce the log records.
            Map<String, Map<String, Object>> srcInfo = MroManuftechUtil.getSrcBillInfo(mrobills, map);
            DynamicObject[] mroBills = MroManuftechUtil.doDispatchProcess(mrobills, map);
            Map<String, List<DynamicObject>> logMap = MroManuftechUtil.doMromanuftechlog(map, srcInfo);
            //更新单据 & 日志

            try (TXHandle tx = TX.requiresNew("kd.mmc.sfc.formplugin.manftech.SFCMroTechnicsListPlugin.dispatchCallback")) {
                // A failed save marks the new transaction for rollback and rethrows, so the bills
                // and both log groups commit together or not at all.
                try {
                    SaveServiceHelper.save(mroBills);
                    // Empty log lists are skipped, so a dispatch that yields no new or changed
                    // logs saves only the bills.
                    if (logMap.get("saveLogs").size() > 0) {
                        SaveServiceHelper.save(logMap.get("saveLogs")
                                .toArray(new DynamicObject[logMap.get("saveLogs").size()]));
                    }
                    if (logMap.get("updateLogs").size() > 0) {
                        SaveServiceHelper.save(logMap.get("updateLogs")
                                .toArray(new DynamicObject[logMap.get("updateLogs").size()]));
                    }

                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }

            }
            // These lines run only after the transaction block completes without an exception, so
            // the list refresh and the success notice follow a committed save.
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("派工完成。", "SFCMroTechnicsListPlugin_2", "mmc-sfc-formplugin"));
        }
    }

}
