/*
 * Drives the edit form of a process-plan change bill. It limits the F7 lookup of the referenced
 * process plan by org and transaction type, and fills a default transaction type when new data is
 * created. Changes to the transaction type go through a confirm dialog that either clears the
 * three entry grids or restores the previous value. The page cache carries the old
 * transaction-type id from propertyChanged to confirmCallBack, and holds the "checkDataChange"
 * flag read when the form closes. Sequence numbers ("processseq") in "proentryentity" come from
 * the highest number stored on the referenced "sfc_manftech" bill and from the rows already on the
 * form.
 */
package kd.mmc.sfc.formplugin.xmanftech;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 工艺计划变更
 */
public class XMftTechnicsEditPlugin extends AbstractFormPlugin
        implements RowClickEventListener, ClickListener, HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * Hooks the clicks on "transactiontype" and the F7 lookups of "transactiontype" and
     * "promanftechid"; without this registration beforeF7Select never runs for these fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("transactiontype");
        BasedataEdit basedataEdit = getView().getControl("transactiontype");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = getView().getControl("promanftechid");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only "promanftechid" gets extra filters; the "transactiontype" lookup is registered but
        // reaches the default branch unchanged.
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(10);
        switch (fieldName) {
            case "promanftechid":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObject transactionType = (DynamicObject) this.getModel().getValue("transactiontype");
                // The org is read without a null check, so this lookup needs an org on the form.
                filters.add(new QFilter("org", "=", org.getPkValue()));
                // With no transaction type chosen, plans of every transaction type in the org are
                // listed.
                if (transactionType != null) {
                    filters.add(new QFilter("transactiontype", "=", transactionType.getPkValue()));
                }
                // Filters are appended to the list's existing ones, so they narrow the list rather
                // than replace its filters.
                formShowParameter.getListFilterParameter().getQFilters().addAll(filters);
                break;

            default:break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The unsaved-data prompt on close is on only when the cache holds exactly "true"; a
        // missing key turns it off.
        String checkDataChange = getPageCache().get("checkDataChange");
        if ("true".equals(checkDataChange)) {
            e.setCheckDataChange(true);
        } else {
            e.setCheckDataChange(false);
        }
        String billStatus = (String)this.getModel().getValue("billstatus");
        // Any bill status other than "A" turns the prompt off whatever the cache flag says.
        if (!StringUtils.equals("A",billStatus)) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认关联变更事务类型
        setDefaultTrans();
    }

    /**
     * Queries "mpdm_transactproduct" for rows visible to the form's org that match fixed flag
     * values and a fixed transaction type id, and writes the first row's number into
     * "transactiontype"; nothing is set when org is empty or no row matches.
     */
    private void setDefaultTrans() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        QFilter qFilter = new QFilter("isfault", "=", "1");
        // The org key is parsed through its string form, so it must be numeric or parseLong
        // throws.
        QFilter planFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct",
                Long.parseLong(org.getPkValue().toString()));
        qFilter.and(planFilter);
        qFilter.and(new QFilter("pomorom", "=", "P"));

        qFilter.and(new QFilter("transactiontype", "=", Long.valueOf("738166303168232448")));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("ismanufetchchange","=","1"));
        // try-with-resources closes the DataSet even if setting the value throws; the query has no
        // ordering, so "first" is whatever row the DataSet yields first.
        try (DataSet ds = QueryServiceHelper.queryDataSet("querytrans", "mpdm_transactproduct",
                "id,number,name", new QFilter[] {qFilter}, null)) {
            if (ds.hasNext()) {
                // 取第一个
                Row next = ds.next();
                // Setting by number fires propertyChanged; there is no old value then, so no
                // confirm dialog appears.
                this.getModel().setItemValueByNumber("transactiontype", next.getString("number"));
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "transactiontype":
                // 事务类型若发生变更清除工序序列和工序信息需提示用户
                DynamicObject newObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (newObj == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("事务类型不允许清空。", "XMftTechnicsEditPlugin_0", "mmc-sfc-formplugin")
                    );
                    // 事务类型不能为空
                    this.getModel().beginInit();
                    this.getModel().setValue("transactiontype", oldObj);
                    this.getModel().endInit();
                    return;
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("oprentryentity");
                // The confirm is asked only when a previous value existed, it differs from the new
                // one, and "oprentryentity" has rows; rows in "proentryentity" alone do not
                // trigger it.
                if (oldObj != null && !newObj.equals(oldObj) && CollectionUtils.isNotEmpty(entryEntity)) {
                    // The old id is cached because the user's answer arrives later in
                    // confirmCallBack, a separate call.
                    this.getPageCache().put("tranoldvalue", oldObj.getPkValue().toString());
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tranChange", this);
                    String confirmTip = ResManager.loadKDString("事务类型切换，将清除工序序列和工序信息，是否确认切换？",
                            "XMftTechnicsEditPlugin_1", "mmc-sfc-formplugin");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            case "promanftechid":
                // The target row is the row whose plan changed.
                int row = e.getChangeSet()[0].getRowIndex();
                DynamicObjectCollection proEntrys = this.getModel().getEntryEntity("proentryentity");
                if (e.getChangeSet()[0].getNewValue() != null) {
                    DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    // The sequence number is set before the other fields are copied from the
                    // chosen plan.
                    setProcessSeqValue(proEntrys, row);
                    // Copies entry seq, quantities and planned times from the chosen plan into the
                    // same row; clearing the plan leaves these values as they were.
                    getModel().setValue("proorderentryid", newValue.get("mftentryseq"), row);
                    getModel().setValue("processseqqty", newValue.get("qty"), row);
                    getModel().setValue("baseprocessseqqty", newValue.get("baseqty"), row);
                    getModel().setValue("processplanbegintime", newValue.get("planstarttime"), row);
                    getModel().setValue("processplanendtime", newValue.get("planfinishtime"), row);
                }
                break;
            default:
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("tranChange", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The count is taken once and row 0 is deleted that many times, since each
                // deletion shifts the remaining rows up; with 3 rows, index 0 is deleted three
                // times.
                int proEntryNum = this.getModel().getEntryRowCount("proentryentity");
                for (int i = 0; i < proEntryNum; i++) {
                    this.getModel().deleteEntryRow("proentryentity", 0);
                }
                int oprEntryNum = this.getModel().getEntryRowCount("oprentryentity");
                for (int i = 0; i < oprEntryNum; i++) {
                    this.getModel().deleteEntryRow("oprentryentity", 0);
                }
                int oprEntryNum1 = this.getModel().getEntryRowCount("oprentryentity1");
                for (int i = 0; i < oprEntryNum1; i++) {
                    this.getModel().deleteEntryRow("oprentryentity1", 0);
                }
            } else {
                // Any answer other than Yes restores the cached old id in init mode, so
                // propertyChanged does not ask again, then refreshes the field so the restored
                // value shows.
                this.getModel().beginInit();
                this.getModel().setValue("transactiontype", getPageCache().get("tranoldvalue"));
                this.getModel().endInit();
                this.getView().updateView("transactiontype");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key picks the check; unlisted operations pass untouched.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "draw":
                // 关联单据前验证必录信息
                if (this.getModel().getValue("transactiontype") == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("“事务类型”为空，不允许选单。", "XMftTechnicsEditPlugin_2", "mmc-sfc-formplugin")
                    );
                    // Cancelling stops the bill pick before any source bill is chosen.
                    args.setCancel(true);
                    return;
                }
                break;
            case "newentry_pro":
                // 新增工序序列前验证必录信息
                if (this.getModel().getValue("transactiontype") == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("“事务类型”为空，不允许新增工序序列。","XMftTechnicsEditPlugin_3","mmc-sfc-formplugin")
                    );
                    args.setCancel(true);
                    return;
                }
                break;
            case "save":
                // Reads all sequence rows from the full data entity, including rows not on screen.
                DynamicObjectCollection pros = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("proentryentity");
                // Collects the distinct plan ids, skipping rows without a plan; rows referencing
                // A, A and none give {A} and pass, while A and B cancel the save.
                Set<Long> techIds = pros.stream().filter(k -> k.getDynamicObject("promanftechid") != null)
                    .map(pro -> pro.getDynamicObject("promanftechid").getLong("id")).collect(Collectors.toSet());
                if (techIds.size() > 1) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("工序计划变更仅支持一张工序计划单据进行变更。", "XMftTechnicsEditPlugin_31",  "mmc-sfc-formplugin")
                    );
                    args.setCancel(true);
                }
                break;
            default:
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        switch (entityName) {
            case "proentryentity":
                // Only the first added row gets type "B", even if one event adds several rows.
                RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
                this.getModel().setValue("processseqtype", "B", rowDataEntity.getRowIndex());
                // Adding a sequence row empties "oprentryentity1", then control falls into the
                // "oprentryentity" break; other grids return.
                this.getModel().deleteEntryData("oprentryentity1");
            case "oprentryentity":
                break;
            default:
                return;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if("proentryentity".equals(entityName))
        {
            // After a sequence row is deleted, the remaining rows are renumbered per referenced
            // plan.
            DynamicObjectCollection proEntrys  = this.getModel().getEntryEntity("proentryentity");
            Set<Object> set = proEntrys.stream().filter(x->x.getDynamicObject("promanftechid")!=null).map(x->x.getDynamicObject("promanftechid").getPkValue()).collect(Collectors.toSet());
            // Rows are grouped by their plan object, keeping grid order inside each group.
            Map<DynamicObject, List<DynamicObject>> map=proEntrys.stream().filter(x->x.getDynamicObject("promanftechid")!=null).
                collect(Collectors.groupingBy(x->x.getDynamicObject("promanftechid")));
            // Loads the stored sequence rows of all referenced plans in one query.
            DynamicObject[] objects = BusinessDataServiceHelper.load("sfc_manftech", "id,proentryentity.processseq", new QFilter[]{new QFilter("id", "in", set)});
            Map<Object, Integer> processSeqMap = new HashMap<>(16);
            for (DynamicObject object : objects) {
                Optional<DynamicObject> max = object.getDynamicObjectCollection("proentryentity").stream().max(Comparator.comparing(x -> x.getInt("processseq")));
                if (max.isPresent()) {
                    // The next number is the stored maximum plus one; a plan with no stored rows
                    // gets no entry, and its rows keep their numbers.
                    processSeqMap.put(object.getPkValue(), max.get().getInt("processseq")+1);
                }
            }
            // 为工序重新赋值
            map.forEach((k,v)->{
                Integer processSeq = processSeqMap.get(k.getPkValue());
                if (processSeq == null) {
                    return;
                }
                for (int j = 0; j<v.size(); j++) {
                    v.get(j).set("processseq",processSeq+j);
                }
            });
            // 将赋值给工序计划
            for (int i=0; i<proEntrys.size(); i++) {
                DynamicObject object = proEntrys.get(i);
                DynamicObject dynamicObject = object.getDynamicObject("promanftechid");
                if (dynamicObject != null) {
                    int finalI = i;
                    map.forEach((k,v)->{
                        for(int j=0; j<v.size(); j++){
                            if(Objects.equals(object,v.get(j))){
                                object.set("processseq",v.get(j).getString("processseq"));
                                getView().updateView("processseq", finalI);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * @Descri 根据工序计划已有的最大工序序列号，为当前行设置下一个工序序列号
     */
    private void setProcessSeqValue(DynamicObjectCollection proEntrys, int i) {
        // Takes the larger of two maxima for row i's plan: the highest processseq among form rows
        // with the same plan (row i included) and the highest stored on the plan bill, then adds
        // one.
        DynamicObject dynamicObject = proEntrys.get(i).getDynamicObject("promanftechid");
        if (dynamicObject != null) {
            Optional<DynamicObject> maxPro = proEntrys.stream().filter(x->x.getDynamicObject("promanftechid")!=null &&Objects.equals(dynamicObject.getPkValue(),x.getDynamicObject("promanftechid").getPkValue())).max(Comparator.comparing(x -> x.getInt("processseq")));
            // Each call loads one plan bill, so every plan choice costs a server round trip.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "sfc_manftech", "id,proentryentity.processseq");
            Optional<DynamicObject> max = object.getDynamicObjectCollection("proentryentity").stream().max(Comparator.comparing(x -> x.getInt("processseq")));
            if(max.isPresent() && maxPro.isPresent()) {
                // With a stored max of 20 and a form max of 22 the row gets 23; nothing is set
                // when either maximum is absent.
                this.getModel().setValue("processseq",max.get().getInt("processseq") > maxPro.get().getInt("processseq") ? max.get().getInt("processseq")+1: maxPro.get().getInt("processseq")+1,i);
            }
        }
    }
}
