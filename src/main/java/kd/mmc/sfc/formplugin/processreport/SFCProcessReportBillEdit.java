/*
 * Backs the edit page of a process report bill. It keeps the header "entry…" fields in step with
 * the selected row of the sumentry grid, derives base-unit quantities, hours and formula-driven
 * actual quantities when fields change, and narrows F7 (basedata picker) lists. propertyChanged is
 * the central dispatcher: it routes each edited field to calBaseQty, calDate, calHours/calTime,
 * manftechentryidPropertyChange or calRepActualQty, then copies the new value into its mapped row
 * field through getFieldMaps. showEntryDetail copies the other way, from row to header, on row
 * click, after binding and after previous/next operations. The shared isIgnoreChangeListener flag
 * suppresses propertyChanged while those bulk copies and formula runs write to the model.
 */
package kd.mmc.sfc.formplugin.processreport;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.manuftech.utils.SFCCustFormulaFuntions;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.sfc.common.helper.WarehouseHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;
import kd.mmc.sfc.common.utils.UnitRateConvertUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * One instance serves as the row-click listener of the sumentry grid and as the before-F7 listener
 * of every picker registered in registerListener, so entryRowClick and beforeF7Select both run
 * against the same model state.
 */
public class SFCProcessReportBillEdit extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * 是否忽略属性值改变事件
     */
    protected Boolean isIgnoreChangeListener = Boolean.FALSE;

    /**
     * 定义日志
     */
    private static final Log logger = LogFactory.getLog(SFCProcessReportBillEdit.class);

    /**
     * 初始化操作
     */
    @Override
    public void initialize() {
        // 父类的初始化
        super.initialize();
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the "advcontoolbarap" toolbar for item-click events.
        this.addItemClickListeners(new String[] { "advcontoolbarap" });
        // Clicking a sumentry row reaches entryRowClick, which refreshes the header mirror fields
        // from that row.
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        // 完工入库
        BasedataEdit inwarconsigner3 = this.getView().getControl("inwarconsigner3");
        // Each picker is null-checked because the control may be absent from the form layout.
        // Every registered picker reports to beforeF7Select, which dispatches on the control key.
        if (inwarconsigner3 != null) {
            inwarconsigner3.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarconsigner2 = this.getView().getControl("inwarconsigner2");
        if (inwarconsigner2 != null) {
            inwarconsigner2.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarehouseorg3 = this.getView().getControl("inwarehouseorg3");
        if (inwarehouseorg3 != null) {
            inwarehouseorg3.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarehouseorg2 = this.getView().getControl("inwarehouseorg2");
        if (inwarehouseorg2 != null) {
            inwarehouseorg2.addBeforeF7SelectListener(this);
        }
        BasedataEdit position3 = this.getView().getControl("position3");
        if (position3 != null) {
            position3.addBeforeF7SelectListener(this);
        }
        BasedataEdit position2 = this.getView().getControl("position2");
        if (position2 != null) {
            position2.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouse2 = this.getView().getControl("warehouse2");
        if (warehouse2 != null) {
            warehouse2.addBeforeF7SelectListener(this);
        }

        BasedataEdit warehouse3 = this.getView().getControl("warehouse3");
        if (warehouse3 != null) {
            warehouse3.addBeforeF7SelectListener(this);
        }

        BasedataEdit qualityOrg = this.getView().getControl("qualityorg");
        if (qualityOrg != null) {
            qualityOrg.addBeforeF7SelectListener(this);
        }
        BasedataEdit material2 = this.getView().getControl("material2");
        if (material2 != null) {
            material2.addBeforeF7SelectListener(this);
        }
        //工序增加开窗过滤
        BasedataEdit basedataEdit = getView().getControl("oprentry");
        // Unlike the controls above, this one is not null-checked, so the form must contain an
        // oprentry control.
        basedataEdit.addBeforeF7SelectListener(this);

    }

    /**
     * 属性值改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Returning here keeps the writes made by showEntryDetail and by formula evaluation from
        // triggering recalculation or another round of mirror copying.
        if (this.isIgnoreChangeListener) {
            return;
        }
        String key = e.getProperty().getName();
        // Only the first ChangeData is read for the old and new values and the row index. The
        // "oprentry" case is the only one that walks the whole change set.
        Object oldObj = e.getChangeSet()[0].getOldValue();
        Object newObj = e.getChangeSet()[0].getNewValue();
        // Index of the first selected sumentry row, or -1 when none is selected. It decides
        // whether the mirror copy below runs and which row calRepActualQty reports on.
        int currentIndex = this.getSelectEntryRowIndex();
        switch (key) {
            // A warehouse with locations enabled unlocks position2 on the same row. Otherwise
            // position2 is locked and cleared, because a location only makes sense for such a
            // warehouse.
            case "warehouse2":
                if (newObj != null && ((DynamicObject)newObj).getBoolean("isopenlocation")) {
                    getView().setEnable(Boolean.TRUE, e.getChangeSet()[0].getRowIndex(), new String[] { "position2" });
                } else {
                    // A negative row index means the change did not come from an entry row. In
                    // that case only row 0 is locked and position2 keeps its value.
                    if (e.getChangeSet()[0].getRowIndex() < 0) {
                        getView().setEnable(Boolean.FALSE, 0, new String[] { "position2" });
                    } else {
                        getView().setEnable(Boolean.FALSE, e.getChangeSet()[0].getRowIndex(), new String[] { "position2" });
                        getModel().setValue("position2", null,e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
            // Same enable/lock/clear rule as warehouse2, applied to the completion-inbound pair
            // warehouse3/position3.
            case "warehouse3":
                if (newObj != null && ((DynamicObject)newObj).getBoolean("isopenlocation")) {
                    getView().setEnable(Boolean.TRUE, e.getChangeSet()[0].getRowIndex(), new String[] { "position3" });
                } else {
                    if (e.getChangeSet()[0].getRowIndex() < 0) {
                        getView().setEnable(Boolean.FALSE, 0, new String[] { "position3" });
                    } else {
                        getView().setEnable(Boolean.FALSE, e.getChangeSet()[0].getRowIndex(), new String[] { "position3" });
                        getModel().setValue("position3", null,e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
            case "inwarehouseorg3":
                // The warehouse is cleared only when both the old and the new organisation exist
                // and their keys differ. For example, 100 → 200 clears warehouse3, while null →
                // 200 or 200 → null keeps it.
                if (!(oldObj == null || newObj == null || ((DynamicObject) oldObj).getPkValue().toString()
                    .equals(((DynamicObject) newObj).getPkValue().toString()))) {
                    getModel().setValue("warehouse3", null,e.getChangeSet()[0].getRowIndex());
                }
                break;
            case "isreworkreport": //回写返工量
                // Acts only when the flag becomes true. Unticking leaves completqty as it is.
                if (newObj != null && (Boolean)newObj) {
                    // oprentryid is stored as a string and parsed with Long.valueOf, so it must
                    // hold a numeric id.
                    String oprentryid = (String)getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    Boolean firstinspection = (Boolean)this.getModel().getValue("firstinspection", e.getChangeSet()[0].getRowIndex());//首件检验汇报
                    String inspectiontype =  (String)this.getModel().getValue("inspectiontype", e.getChangeSet()[0].getRowIndex());//方案类型
                    // Loads the sfc_manftech that owns this operation entry, fetching only the two
                    // rework totals needed by getReworkqty.
                    DynamicObject manuftech = BusinessDataServiceHelper.loadSingle("sfc_manftech",
                        "id,oprentryentity.oprtotalreworkqty,oprentryentity.pushreworkreportqty",
                        new QFilter[] {new QFilter("oprentryentity.id", "=", Long.valueOf(oprentryid))});
                    if (manuftech != null) {
                        DynamicObjectCollection oprentryentitys = manuftech.getDynamicObjectCollection("oprentryentity");
                        for (DynamicObject oprentry : oprentryentitys) {
                            // The loaded bill carries all its operation entries, so the matching
                            // one is found by comparing primary-key strings.
                            if (oprentryid.equals(oprentry.getPkValue().toString())) {
                                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sumentry");
                                // The key of the current sumentry row is how getReworkqty finds
                                // the same row in the saved copy of this bill.
                                String currententryPK = entryEntity.get(e.getChangeSet()[0].getRowIndex()).getPkValue().toString();
                                BigDecimal qty = getReworkqty(currententryPK, oprentry);
                                this.getModel().setValue("completqty", qty, e.getChangeSet()[0].getRowIndex());
                                // qualifyqty is set to the same amount only when the row is not a
                                // first-article report and inspectiontype equals "1011". Otherwise
                                // the qualified quantity is left untouched.
                                if(!firstinspection && "1011".equals(inspectiontype)){//首检报检型汇报自动填写合格量
                                    this.getModel().setValue("qualifyqty", qty, e.getChangeSet()[0].getRowIndex());
                                }
                            }
                        }
                    }
                }
                break;
            case "completqty":
                // A cleared quantity (null) fails this check and leaves the base quantity
                // unchanged.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String)getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    // Converts the entered quantity into the base unit of the operation entry
                    // identified by oprentryid.
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal)newObj);
                    // The row write sits between beginInit and endInit so it raises no change
                    // event. The header write on the next line is a normal one: it re-enters
                    // propertyChanged, and the mirror step there copies the value back into
                    // completbaseqty of the selected row.
                    this.getModel().beginInit();
                    this.getModel().setValue("completbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entrycompletbaseqty", value);
                }
                break;
            case "qualifyqty":
                // Same conversion and mirror write as completqty, for the qualified quantity.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String)getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal)newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("qualifybaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryqualifybaseqty", value);
                }
                break;
            case "receiveqty":
                // Same conversion and mirror write as completqty, for the received quantity.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String)getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal)newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("receivebaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryreceivebaseqty", value);
                }
                break;
            case "workwasteqty":
                // Same conversion and mirror write as completqty, for the work-waste quantity.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String)getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal)newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("workwastebaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryworkwastebaseqty", value);
                }
                break;
            case "scrapqty":
                // Same conversion and mirror write as completqty, for the scrap quantity.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String)getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal)newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("scrapbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryscrapbaseqty", value);
                }
                break;
            case "junkqty":
                // Same conversion and mirror write as completqty, for the junk quantity.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String)getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal)newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("junkbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryjunkbaseqty", value);
                }
                break;
            case "repairqty":
                // Same conversion and mirror write as completqty, for the repair quantity.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String)getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal)newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("repairbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryrepairbaseqty", value);
                }
                break;
            case "checkreworkqty":
                // Same conversion and mirror write as completqty, for the check-rework quantity.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String)getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal)newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("checkreworkbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entrycheckreworkbaseqty", value);
                }
                break;
            case "starttime":

                // Consumed hours are derived only when start time, close time and the row's work
                // unit are all present. The unit supplies the rounding precision and rounding mode
                // used by calDate.
                DynamicObject repWorkUnit1 = (DynamicObject)getModel().getValue("repworkunit", e.getChangeSet()[0].getRowIndex());
                Date closeTime = (Date)this.getModel().getValue("closetime", e.getChangeSet()[0].getRowIndex());
                if (closeTime != null && newObj != null && repWorkUnit1 != null) {
                    this.getModel().setValue("actconsumedhours",
                        calDate((Date)newObj, closeTime, repWorkUnit1), e.getChangeSet()[0].getRowIndex());
                }
                break;
            case "closetime":
                DynamicObject repWorkUnit2 = (DynamicObject)getModel().getValue("repworkunit", e.getChangeSet()[0].getRowIndex());
                Date startTime = (Date)this.getModel().getValue("starttime", e.getChangeSet()[0].getRowIndex());
                // Mirror of the starttime case, taking the stored start time and the new close
                // time.
                if (startTime != null && newObj != null && repWorkUnit2 != null) {
                    this.getModel().setValue("actconsumedhours",
                        calDate(startTime, (Date)newObj, repWorkUnit2), e.getChangeSet()[0].getRowIndex());
                }
                break;
            case "actconsumedhours":
                // Writing actconsumedhours here re-enters propertyChanged, which re-sums the
                // activity totals on the parent row and then refreshes the per-activity hours.
                calHours(e);
                calTime(getModel().getEntryEntity("repsubentryentity"));
                break;
            case "opactivity":
                // Changing an activity code moves its hours between the two totals, so the same
                // two recalculations run.
                calHours(e);
                calTime(getModel().getEntryEntity("repsubentryentity"));
                break;
            case "outputtype2":
                // The material list of a by-product depends on its output type, so a type change
                // clears the chosen material and zeroes the row's by-product quantities.
                if (newObj != oldObj) {
                    getModel().setValue("material2", null, e.getChangeSet()[0].getRowIndex());
                    this.setOtherProductQtyNull(e.getChangeSet()[0].getRowIndex());
                }
                break;
            case "material2":
                int index = e.getChangeSet()[0].getRowIndex();
                // Clearing the material also clears every field the else-branch would have filled,
                // and zeroes the quantities.
                if (newObj == null) {
                    getModel().setValue("produceunit2", null, index);
                    getModel().setValue("inwarehouseorg2", null, index);
                    getModel().setValue("ownertype2", null, index);
                    getModel().setValue("inwarconsigner2", null, index);
                    getModel().setValue("warehouse2", null, index);
                    getModel().setValue("position2", null, index);
                    getModel().setValue("batchno2", null, index);
                    getModel().setValue("remarks2", null, index);
                    getModel().setValue("srcorderid2", null, index);
                    getModel().setValue("srcorderentryid2", null, index);
                    this.setOtherProductQtyNull(index);
                } else {
                    // Reuses the picker filters (orders on the bill, parent order entry, output
                    // type) and adds the chosen material, so the lookup can only hit an order
                    // entry the picker could have offered.
                    List<QFilter> qFilterList = this.getMaterial2QFilter(index);
                    qFilterList.add(
                        new QFilter("treeentryentity.material", "=", ((DynamicObject)newObj).getPkValue()));
                    String selectFields =
                        "id,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.unit,treeentryentity.inwardept,treeentryentity.warehouse,treeentryentity.location,treeentryentity.batchno";
                    // try-with-resources closes the DataSet even if a setValue throws. Sorting by
                    // seq ascending and limit(0, 1) pick the earliest matching order entry.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryMftOrder2", "pom_mftorder",
                        selectFields, qFilterList.toArray(new QFilter[3]), "treeentryentity.seq asc");) {
                        DataSet limit = dataSet.limit(0, 1);
                        for (Row row : limit) {
                            Long inwardeptId = row.getLong("treeentryentity.inwardept");
                            // The type write raises no change event, so the outputtype2 branch
                            // does not clear the material just chosen.
                            getModel().beginInit();
                            getModel().setValue("outputtype2", row.get("treeentryentity.producttype"), index);
                            getModel().endInit();
                            getModel().setValue("produceunit2", row.get("treeentryentity.unit"), index);
                            getModel().setValue("inwarehouseorg2", inwardeptId, index);
                            // The owner type is fixed to organisation, which matches the bos_org
                            // object loaded as consigner below.
                            getModel().setValue("ownertype2", "bos_org", index);
                            getModel().setValue("warehouse2", row.get("treeentryentity.warehouse"), index);
                            getModel().setValue("position2", row.get("treeentryentity.location"), index);
                            getModel().setValue("batchno2", row.get("treeentryentity.batchno"), index);
                            getModel().setValue("srcorderid2", row.get("id"), index);
                            getModel().setValue("srcorderentryid2", row.get("treeentryentity.id"), index);
                            // A consigner is filled only for a set, nonzero department id, using the
                            // first owner that getOwners returns.
                            if (inwardeptId != null && inwardeptId != 0) {
                                List<Object> owners = MPDMMftGenStocksUtils.getOwners(inwardeptId);
                                if (owners != null && !owners.isEmpty()) {
                                    DynamicObject object =
                                        BusinessDataServiceHelper.loadSingleFromCache(owners.get(0), "bos_org");
                                    getModel().setValue("inwarconsigner2", object, index);
                                }
                            }
                        }
                    }
                }
                break;
            case "oprentry":
                // 获取新值
                manftechentryidPropertyChange(e);
                break;
            case "operator":
                break;
            default:
                break;
        }
        // Copies the edited header field into its mapped sumentry field on the selected row. Keys
        // of getFieldMaps are header fields, so edits to entry-row fields find no mapping and skip
        // this step.
        if (currentIndex > -1) {
            String fieldMapsValue = getFieldMaps().get(key);
            if (StringUtils.isNotEmpty(fieldMapsValue)){
                // For multilingual values, only the first element's value under the same property
                // name is written. An empty collection writes "".
                if (newObj instanceof LocaleDynamicObjectCollection) {
                    LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection)newObj;
                    String str = locales.size() > 0 ? locales.get(0).getString(key) : "";
                    getModel().setValue(fieldMapsValue, str, currentIndex);
                } else {
                    getModel().setValue(fieldMapsValue, newObj, currentIndex);
                }
            }
           
        }
        // After any of these eight quantities changes, the activity formulas of the current row
        // are re-evaluated. The derived base-quantity fields are not in this set.
        Set<String> fields = Sets.newHashSet("checkreworkqty", "repairqty", "junkqty", "scrapqty", "workwasteqty",
            "receiveqty", "qualifyqty", "completqty");
        if (fields.contains(key)) {
            calRepActualQty(currentIndex);
        }
    }


    /***
     * 工序发生变化
     * @param e
     */
    private void manftechentryidPropertyChange(PropertyChangedArgs e) {
        // First pass: collect the distinct keys of the non-null new values, so one cached load
        // covers every changed row.
        ChangeData[] changeSet = e.getChangeSet();
        Set<Object> ids = new HashSet<>(16);
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            if(Objects.isNull(newValue)){
                continue;
            }
            ids.add(getPkValue(newValue));
        }
        //按照分录设置
        Map<Object, DynamicObject> queryData = new HashMap<>();
        // With no keys, the query is skipped and queryData stays empty, so every row in the change
        // set takes the clearing branch.
        if (!ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", ids);
            queryData = BusinessDataServiceHelper.loadFromCache("sfc_manftech_f7", qFilter.toArray());
        }
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // A cleared operation has a null new value and finds no match, which also routes it to
            // the clearing branch.
            DynamicObject dynamicObject = queryData.get(getPkValue(newValue));
            if(Objects.isNull(dynamicObject)){
                this.getModel().setValue("processseq",null,rowIndex);
                this.getModel().setValue("oprno",null,rowIndex);
                this.getModel().setValue("opra",null,rowIndex);
                this.getModel().setValue("description",null,rowIndex);
                this.getModel().setValue("workcenter",null,rowIndex);
                // The header mirrors are written on every iteration, so with several changed rows
                // they end up showing the last row in the change set.
                this.getModel().setValue("entryprocessseq",null);
                this.getModel().setValue("entryoprno",null);
                this.getModel().setValue("entryopra",null);
                continue;
            }
            this.getModel().setValue("processseq",dynamicObject.get("oprparent"),rowIndex);
            this.getModel().setValue("oprno",dynamicObject.get("oprno"),rowIndex);
            this.getModel().setValue("opra",dynamicObject.get("oproperation"),rowIndex);
            this.getModel().setValue("description",dynamicObject.get("oprdescription"),rowIndex);
            this.getModel().setValue("workcenter",dynamicObject.get("oprworkcenter"),rowIndex);
            this.getModel().setValue("entryprocessseq",dynamicObject.get("oprparent"));
            this.getModel().setValue("entryoprno",dynamicObject.get("oprno"));
            this.getModel().setValue("entryopra",dynamicObject.get("oproperation"));
        }
    }

    /**
     * Resets the eight by-product quantity fields of one row to zero.
     */
    private void setOtherProductQtyNull(int rowIndex) {
        getModel().setValue("completqty2", BigDecimal.ZERO, rowIndex);
        getModel().setValue("qualifyqty2", BigDecimal.ZERO, rowIndex);
        getModel().setValue("receiveqty2", BigDecimal.ZERO, rowIndex);
        getModel().setValue("workwasteqty2", BigDecimal.ZERO, rowIndex);
        getModel().setValue("scrapqty2", BigDecimal.ZERO, rowIndex);
        getModel().setValue("junkqty2", BigDecimal.ZERO, rowIndex);
        getModel().setValue("repairqty2", BigDecimal.ZERO, rowIndex);
        getModel().setValue("reworkqty2", BigDecimal.ZERO, rowIndex);
    }

    /**
     * Reduces a DynamicObject to its primary key and passes any other value through unchanged, so
     * a loaded object and a raw id produce the same map key.
     */
    private Object getPkValue(Object newValue) {
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject)newValue).getPkValue();
        }
        return newValue;
    }

    /**
     * Evaluates the formula of every activity sub-entry under the current sumentry row and stores
     * each result in repactualqty. A failed row shows a tip with its seq, the operation sequence
     * and the operation number, and the loop carries on with the remaining rows.
     */
    private void calRepActualQty(int currentIndex) {
        DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("repsubentryentity");
        if (entryEntity1 != null) {
            // Suppresses change handling while formulas run, so nothing triggered by them
            // recalculates or mirrors.
            this.isIgnoreChangeListener = Boolean.TRUE;
            DynamicObjectCollection repsubentrys = this.getModel().getEntryEntity("repsubentryentity");
            // Concatenating with "" turns a missing value into the text "null" in the message
            // rather than throwing.
            String processseq = this.getModel().getValue("processseq", currentIndex) + "";
            String oprno = this.getModel().getValue("oprno", currentIndex) + "";
            if (repsubentrys != null && repsubentrys.size() > 0) {
                boolean flag = true;
                for (DynamicObject repentry : repsubentrys) {
                    flag = runFormula(repentry);
                    if (!flag) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "工序活动分录第%1$s行活动公式执行失败,请检查公式语法是否正确（工序序列：%2$s；工序号：%3$s）。",
                            "SFCProcessReportBillEdit_8", "mmc-sfc-formplugin", new Object[0]),
                            repentry.getLong("seq"), processseq, oprno));
                    }
                }
                // runFormula sets results directly on the data objects rather than through the
                // model, so the grid has to be refreshed explicitly.
                this.getView().updateView("repsubentryentity");
            }
            this.isIgnoreChangeListener = Boolean.FALSE;
        }
    }

    /**
     * Converts a quantity into the operation's base unit. The id string is parsed with
     * NumberUtils.toLong; a non-numeric or non-positive id parses to 0 or is filtered out, leaving
     * the set empty. For example, "12345" yields {12345}, and the map entry for 12345 is handed
     * with the quantity to OprUnitHelper.getBaseQty.
     */
    private BigDecimal calBaseQty(String oprentryId, BigDecimal newvalue) {
        Map<Long, Map<String, Object>> manftechByEntryId = QueryOrderUtil
            .getManftechByEntryId(Sets.newHashSet(oprentryId).stream().map(NumberUtils::toLong).filter(v -> v > 0)
                .collect(Collectors.toSet()));
        Map<String, Object> map = manftechByEntryId.get(NumberUtils.toLong(oprentryId));
        return OprUnitHelper.getBaseQty(map, newvalue);
    }

    /**
     * Returns the hours between two times, rounded to the work unit's precision with the rounding
     * mode mapped from its precisionaccount. Example: 08:00 to 10:30 is 9000 s, and 9000 / 3600 at
     * precision 2 gives 2.50. A close time before the start gives a negative result. Sub-second
     * parts are dropped because only getSeconds is used.
     */
    private BigDecimal calDate(Date startTime, Date closeTime, DynamicObject repWorkUnit) {
        Duration between = Duration.between(
            startTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime(),
            closeTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        BigDecimal seconds = new BigDecimal(between.getSeconds() + "");
        return seconds.divide(new BigDecimal("3600"), repWorkUnit.getInt("precision"),
            UnitRateConvertUtil.getUnitPrecisionAccount(repWorkUnit.getString("precisionaccount")));
    }

    /**
     * 计算活动时间
     * */
    private void calHours(PropertyChangedArgs e) {
        // Sums actconsumedhours of the child rows by activity code: rows with "A" go to
        // totalconsumedhours and rows with "B" to totalinspectionhours. Both land on the parent
        // row of the changed child. Example: A rows of 1.5 and 2 and a B row of 0.5 give 3.5 and
        // 0.5. Rows with any other code count toward neither total.
        DynamicObjectCollection entity = this.getModel().getEntryEntity("childreportentity");
        BigDecimal reduce1 = entity.stream().filter(x -> "A".equals(x.getString("opactivity")))
            .map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal reduce2 = entity.stream().filter(x -> "B".equals(x.getString("opactivity")))
            .map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("totalconsumedhours", reduce1,e.getChangeSet()[0].getParentRowIndex());
        this.getModel().setValue("totalinspectionhours", reduce2,e.getChangeSet()[0].getParentRowIndex());
    }

    /**
     * Re-sums the same A and B totals, then writes them into actchours and actihours of each
     * activity sub-row, scaled by that row's activity unit.
     */
    private void calTime(DynamicObjectCollection entryEntity) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity("childreportentity");
        BigDecimal reduce1 = entity.stream().filter(x -> "A".equals(x.getString("opactivity")))
            .map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal reduce2 = entity.stream().filter(x -> "B".equals(x.getString("opactivity")))
            .map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
        for (int i = 0; i < entryEntity.size(); i++) {
            // 每行按本行活动的单位换算
            BigDecimal decimal = BigDecimal.ONE;
            DynamicObject repActivity = entryEntity.get(i).getDynamicObject("repactivity");
            // Rows whose activity or activity unit is empty are skipped and keep their previous
            // values.
            if (repActivity != null && repActivity.getDynamicObject("unit") != null) {
                DynamicObject unit = repActivity.getDynamicObject("unit");
                if ("minute".equals(unit.getString("number"))) {
                    decimal = new BigDecimal("60");
                } else if ("second".equals(unit.getString("number"))) {
                    decimal = new BigDecimal("3600");
                }
                this.getModel().setValue("actchours", reduce1.multiply(decimal), i);
                this.getModel().setValue("actihours", reduce2.multiply(decimal), i);
            }
        }
    }

    /**
     * Remaining rework = oprtotalreworkqty − pushreworkreportqty of the operation entry. If this
     * bill already exists in the database and the same row was saved as a rework report, that
     * saved completqty is added. Example: 100 − 60 = 40, and with 25 saved on the row the result
     * is 65. An unsaved bill gets just the difference.
     */
    private BigDecimal getReworkqty(String currententryPK, DynamicObject oprentry) {
        BigDecimal qty =
            oprentry.getBigDecimal("oprtotalreworkqty").subtract(oprentry.getBigDecimal("pushreworkreportqty"));
        // Only the saved copy is consulted, so edits to the row that have not been saved yet do
        // not affect the amount.
        boolean exists = QueryServiceHelper.exists("sfc_processreportbill", getModel().getDataEntity().getPkValue());
        if (exists) {// 当前单据已被保存过
            DynamicObject reportbill = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(),
                "sfc_processreportbill");
            DynamicObjectCollection sumentrys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : sumentrys) {// 把当前单据已汇报的返工完工量加上
                if (sumentry.getPkValue().toString().equals(currententryPK) && sumentry.getBoolean("isreworkreport")) {
                    qty = qty.add(sumentry.getBigDecimal("completqty"));
                    break;
                }
            }
        }
        return qty;
    }

    /**
     * 根据工序分录取公式执行
     * */
    private boolean runFormula(DynamicObject repentry) {
        boolean success = false;
        DynamicObject actstandardformula = repentry.getDynamicObject("actstandardformula");
        if (actstandardformula != null) {// 公式
            String formulaStr = actstandardformula.getString("formula");
            if (StringUtils.isBlank(formulaStr)) {
                return false;
            }
            Map<String, Object> varValues = new HashMap<>();
            DynamicObjectCollection repentrys = new DynamicObjectCollection();
            // Clones the parent sumentry and the whole bill, then cuts both collections down to
            // this one path (bill → this sumentry → this activity row). An aggregate in the
            // formula therefore sees only the activity being evaluated, and the live model is not
            // touched.
            DynamicObject sumentry =
                (DynamicObject)OrmUtils.clone((DynamicObject)repentry.getParent(), false, true);
            repentrys.add((DynamicObject)OrmUtils.clone(repentry, false, true));
            sumentry.set("repsubentryentity", repentrys);
            DynamicObject cloneProcessReport =
                (DynamicObject)OrmUtils.clone((IDataEntityBase)((DynamicObject)repentry.getParent()).getParent(), false, true);
            DynamicObjectCollection dynamicObjectCollection = cloneProcessReport.getDynamicObjectCollection("sumentry");
            dynamicObjectCollection.clear();
            dynamicObjectCollection.add(sumentry);
            // The reduced bill is the formula's only variable, under the entity name
            // sfc_processreportbill.
            varValues.put("sfc_processreportbill", cloneProcessReport);
            try {
                // The custom function set is registered before every evaluation, so the formula
                // can call those functions.
                FormulaEngine.registerFunctions(new SFCCustFormulaFuntions());
                Object result = FormulaEngine.runFormula(formulaStr, varValues);
                // The result is set straight on the live activity row, which is why callers
                // refresh the grid afterwards.
                repentry.set("repactualqty", result);
                success = true;
            } catch (Exception exp) {
                logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formulaStr, varValues.toString()), exp);
            }
        }
        return success;
    }

    /**
     * Returns the first selected sumentry row, or -1 when nothing is selected or getSelectRows
     * returns null.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        // Only clicks on sumentry refresh the header and the batch-number editability. Other grids
        // that report to this listener are ignored.
        if (StringUtils.equals("sumentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", evt.getRow());
            this.showEntryDetail(entryentity);
            this.setEntryEnable();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Re-evaluates batch-number editability after the base click handling.
        this.setEntryEnable();
    }

    /**
     * Copies each mapped row field into its header field while change handling is suppressed, so
     * these writes are not copied back to the row. A null row clears every header mirror instead.
     */
    protected void showEntryDetail(DynamicObject entryentity) {
        this.isIgnoreChangeListener = Boolean.TRUE;
        IDataModel model = this.getModel();
        if (entryentity != null) {
            Map<String, String> fieldMaps = getFieldMaps();
            // Several header keys map to the same row field (for example, three header fields all
            // read manufacturenun), so they all receive the same value.
            for (Map.Entry<String, String> key : fieldMaps.entrySet()) {
                model.setValue(key.getKey(), entryentity.get(key.getValue()));
            }
            // The report type and remark mirrors are editable only while billstatus is "A". The
            // billstatus value must not be null here, because toString is called on it.
            if (StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A")) {
                this.setControlState(Boolean.TRUE);
            } else {
                this.setControlState(Boolean.FALSE);
            }
        } else {
            Map<String, String> fieldMaps = getFieldMaps();
            for (String key : fieldMaps.keySet()) {
                model.setValue(key, null);
            }
        }
        this.isIgnoreChangeListener = Boolean.FALSE;
    }

    protected void setControlState(Boolean flag) {
        this.getView().setEnable(flag, new String[] {"entryreporttype", "entryremark"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // After a previous/next operation has moved the selection, the header is refreshed from
        // the newly selected row.
        if (StringUtils.equalsIgnoreCase(key, "previousentry") || StringUtils.equalsIgnoreCase(key, "nextentry")) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", this.getSelectEntryRowIndex());
            this.showEntryDetail(entryentity);
        } else if ("deleteentryuser".equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("childreportentity");
            BigDecimal reduce1 = entryEntity.stream().filter(x -> "A".equals(x.getString("opactivity")))
                .map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal reduce2 = entryEntity.stream().filter(x -> "B".equals(x.getString("opactivity")))
                .map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject parent = (DynamicObject)entryEntity.getParent();
            parent.set("totalconsumedhours", reduce1);
            parent.set("totalinspectionhours", reduce2);
            calTime(this.getModel().getEntryEntity("repsubentryentity"));
            this.getView().updateView("sumentry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (key) {
            case "save":
                // Checks every completion-inbound row of every summary row. A row whose material
                // has lot control enabled but has no batch number gets an error naming the bill
                // number, the summary row seq and the sub-row seq, and the save is cancelled.
                for (DynamicObject sumentry : getModel().getEntryEntity("sumentry")) {
                    for (DynamicObject subentry : sumentry.getDynamicObjectCollection("subentryentity1")) {
                        // 批号必填
                        if (subentry.getDynamicObject("material3") != null && subentry.getDynamicObject("material3")
                            .getDynamicObject("masterid").getBoolean("enablelot")
                            && subentry.get("batchno3") == null) {
                            this.getView()
                                .showErrorNotification(String.format(ResManager.loadKDString(
                                    "工序汇报单（编号：%1$s）汇总明细第%2$s行的完工入库列表第%3$s行，请填写“批号”。",
                                    "SFCProcessReportBillEdit_1", "mmc-sfc-formplugin", new Object[0]),
                                    getModel().getValue("billno").toString(), sumentry.getString("seq"),
                                    subentry.getString("seq")));
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case "audit":
                FormOperate source = (FormOperate)args.getSource();
                // Passes processreportaudit = "true" to the audit operation through its option
                // variables.
                source.getOption().setVariableValue("processreportaudit", "true");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control con = (Control)beforeF7SelectEvent.getSource();
        // Every registered source opens a list, so the cast is done once for all cases.
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        String source = con.getKey();
        switch (source) {
            case "oprentry":
                manftechentryidBeforeF7Select(beforeF7SelectEvent);
                break;
            case "warehouse2":
                // A warehouse can be chosen only after the inbound organisation is set; otherwise
                // the picker is cancelled with a tip.
                DynamicObject inOrg2 = (DynamicObject)this.getModel().getValue("inwarehouseorg2");
                if (inOrg2 == null) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请先填写“入库组织”的值。",
                            "SFCProcessReportBillEdit_6", "mmc-sfc-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long[] warehouseIDs =
                    WarehouseHelper.getAllWarehouseIDs(NumberUtils.toLong(inOrg2.getPkValue().toString()));
                // 过滤掉仓库id为null的值
                List<Long> ids = new ArrayList<>();
                // Null ids from getAllWarehouseIDs are dropped before the id list is used as a
                // filter.
                for (Long id : warehouseIDs) {
                    if (id != null) {
                        ids.add(id);
                    }
                }
                if (CollectionUtils.isNotEmpty(ids)) {
                    QFilter qfilter = new QFilter("id", "in", ids);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                } else {
                    // When the organisation has no warehouses, an id = 0 filter is added so the
                    // list is narrowed instead of left unfiltered.
                    QFilter qfilter = new QFilter("id", "=", 0L);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                }
                // 设置基础资料获取数据时是否包含子组织数据
                setListShowParameter(beforeF7SelectEvent);
                break;
            case "warehouse3":
                // Same rule as warehouse2, driven by inwarehouseorg3.
                DynamicObject inOrg3 = (DynamicObject)this.getModel().getValue("inwarehouseorg3");
                if (inOrg3 == null) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请先填写“入库组织”的值。",
                            "SFCProcessReportBillEdit_6", "mmc-sfc-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long[] warehouseId =
                    WarehouseHelper.getAllWarehouseIDs(NumberUtils.toLong(inOrg3.getPkValue().toString()));
                // 过滤掉仓库id为null的值
                List<Long> idList = new ArrayList<>();
                for (Long id : warehouseId) {
                    if (id != null) {
                        idList.add(id);
                    }
                }
                if (CollectionUtils.isNotEmpty(idList)) {
                    QFilter qfilter = new QFilter("id", "in", idList);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                } else {
                    QFilter qfilter = new QFilter("id", "=", 0L);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                }
                // 设置基础资料获取数据时是否包含子组织数据
                setListShowParameter(beforeF7SelectEvent);
                break;
            case "position2":
                // 设置基础资料获取数据时是否包含子组织数据
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                DynamicObject warehouse2 = (DynamicObject)this.getModel().getValue("warehouse2");
                this.positionFilter(listShowParameter, warehouse2, beforeF7SelectEvent);
                break;
            case "position3":
                // 设置基础资料获取数据时是否包含子组织数据
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                DynamicObject warehouse3 = (DynamicObject)this.getModel().getValue("warehouse3");
                this.positionFilter(listShowParameter, warehouse3, beforeF7SelectEvent);
                break;
            case "qualityorg":// 检验组织
                this.filterQualityOrg(beforeF7SelectEvent);
                break;
            case "material2":// 物料
                // Offers only materials found on the order tree entries that getMaterial2QFilter
                // matches for this row. If none match, the id-in filter receives an empty set.
                List<QFilter> qFilterList = this.getMaterial2QFilter(beforeF7SelectEvent.getRow());
                Set<Long> materialIds = new HashSet<>();
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryMftOrder1", "pom_mftorder",
                    "treeentryentity.material", qFilterList.toArray(new QFilter[2]), null);) {
                    dataSet.forEach(row -> {
                        materialIds.add(row.getLong("treeentryentity.material"));
                    });
                }
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", materialIds));
                break;
            default:
                break;
        }
    }

    /***
     * 工序号开窗设置过滤
     *
     * @param e
     */
    private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
        // Requires an order number and a nonzero order row on the edited row; otherwise it shows a
        // tip with the 1-based row number and cancels. manufacturerow is unboxed as an Integer, so
        // it must not be null.
        IDataModel model = this.getModel();
        int row = e.getRow();
        String orderno = (String)model.getValue("manufacturenun", row);
        int orderentryseq = (Integer)model.getValue("manufacturerow", row);
        if (orderentryseq == 0 || StringUtils.isEmpty(orderno)) {
            this.getView().showTipNotification(String.format(
                ResManager.loadKDString("第%1$d行分录，请先录入工单信息。", "MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc", new Object[0]),
                row + 1));
            e.setCancel(true);
            return;
        }
        // 按照跟单条件设置
        QFilter qFilter = null;
        Object orderentryid = model.getValue("manufactureentryid", row);
        // When the order entry object is known, it filters by that entry's key. Otherwise it
        // matches on order number plus entry seq.
        if (Objects.isNull(orderentryid)) {
            qFilter = new QFilter("entrymftentryseq.headbillno", "=", orderno);
            qFilter.and(new QFilter("entrymftentryseq.entryseq", "=", orderentryseq));
        } else {
            qFilter = new QFilter("entrymftentryseq", "=", ((DynamicObject)orderentryid).getPkValue());
        }
        // Operations flagged invalid are always excluded. setFilter replaces any existing list
        // filter rather than adding to it.
        qFilter.and(new QFilter("oprinvalid", "=", false));
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(qFilter);

    }

    /**
     * Always sets sub-organisation inclusion and single selection. The list is restricted only
     * when a sumentry row is selected, an organisation is set, and the range service returns a
     * non-empty list for that organisation with the arguments "fisqc" and "06".
     */
    private void filterQualityOrg(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject mftOrderReportBill = this.getModel().getDataEntity();
        DynamicObject mftOrg = (DynamicObject)mftOrderReportBill.get("org");
        if (null == mftOrg) {// 未选择生产组织
            return;
        }
        Long mftOrgId = mftOrg.getLong("id");
        List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId, "fisqc", "06");
        if (CollectionUtils.isNotEmpty(rangeList)) {
            QFilter qfilter = new QFilter("id", "in", rangeList);
            // 在过滤条件之后拼接查询条件
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * Cancels the picker with a tip when the warehouse is missing or has locations disabled.
     * Otherwise the list is limited to the locations listed in the warehouse's entryentity; if
     * that list is empty, no location filter is added.
     */
    private void positionFilter(ListShowParameter listShowParameter, DynamicObject warehouse,
        BeforeF7SelectEvent event) {

        if (warehouse == null || !warehouse.getBoolean("isopenlocation")) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("仓库为空，或此仓库未启用仓位。",
                    "SFCProcessReportBillEdit_7", "mmc-sfc-formplugin", new Object[0]));
            event.setCancel(true);
        } else {
            DynamicObjectCollection entryentity = warehouse.getDynamicObjectCollection("entryentity");
            List<Object> id = entryentity.stream().map(x -> x.getDynamicObject("location").getPkValue())
                .collect(Collectors.toList());
            if (!id.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", id));
            }
        }
    }

    /**
     * Shared by the warehouse pickers: includes sub-organisation data and allows only one
     * selection.
     */
    private void setListShowParameter(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // 设置基础资料获取数据时是否包含子组织数据
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
    }

    /**
     * Unlocks batchno3 on each completion-inbound row whose material has lot control enabled, and
     * locks it when lot control is off. Rows without a material keep their current state.
     */
    private void setEntryEnable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection subentryentity1 = model.getEntryEntity("subentryentity1");
        if (subentryentity1 == null) {
            return;
        }
        for (int i = 0; i < subentryentity1.size(); i++) {
            Object masterid = subentryentity1.get(i).getDynamicObject("material3") == null ? null
                : subentryentity1.get(i).getDynamicObject("material3").getDynamicObject("masterid")
                    .getPkValue();
            if (masterid != null) {
                // One bd_materialinventoryinfo query runs per row, keyed by the material's master
                // id.
                DynamicObject materialInventoryInfo = BusinessDataServiceHelper.loadSingle(
                    "bd_materialinventoryinfo", "id,enablelot", new QFilter[] {new QFilter("id", "=", masterid)});
                if (materialInventoryInfo != null && materialInventoryInfo.getBoolean("enablelot")) {
                    view.setEnable(true, i, new String[] {"batchno3"});
                } else {
                    view.setEnable(false, i, new String[] {"batchno3"});
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        int rowcount = this.getModel().getEntryRowCount("sumentry");
        if (entryGrid != null && rowcount > 0) {
            // Selects the first summary row and fills the header from it, so the header never
            // starts out showing no row while the bill has rows.
            entryGrid.selectRows(0, true);
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", 0);
            showEntryDetail(entryentity);
        }
        // 设置子分录是否可以编辑
        setEntryEnable();
        // When the parent list was opened with the custom parameter isOmSfc equal to the string
        // "true", the form title is replaced. Any other value, or no list parent, keeps the
        // default title.
        Object isOmSfc = null;
        IFormView parentView =
            this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null && parentView.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter formShowParameter = (ListShowParameter)parentView.getFormShowParameter();
            isOmSfc = formShowParameter.getCustomParam("isOmSfc");
        }
        if ("true".equals(isOmSfc)) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("工序委外汇报单",
                "SFCProcessReportBillEdit_9", "mmc-sfc-formplugin", new Object[0])));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Re-evaluates batch-number editability for newly added rows before filling defaults.
        setEntryEnable();
        String entityName = e.getEntryProp().getName();
        // The current user's manuperson is looked up on every row add. When no record matches, a
        // null operator is written.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson", "id",
            new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())});
        if ("childreportentity".equals(entityName)) {
            // A new child report row takes its work unit from the parent row's workunit, so
            // calDate can round its hours.
            getModel().setValue("repworkunit", getModel().getValue("workunit", e.getParentRow()),
                e.getRowDataEntities()[0].getRowIndex());
            getModel().setValue("operator", object, e.getRowDataEntities()[0].getRowIndex());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-changes check, so the page closes without prompting.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the bill is created from a list that passes billFormId "sfc_mroprocessreport",
        // staffreport defaults to "hours". Any other origin keeps the default value.
        if (this.getView().getParentView() != null
            && this.getView().getParentView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter formShowParameter =
                (ListShowParameter)this.getView().getParentView().getFormShowParameter();
            String billFormId = (String)formShowParameter.getCustomParam("billFormId");
            if ("sfc_mroprocessreport".equals(billFormId)) {
                this.getModel().setValue("staffreport", "hours");
            }
        }
    }

    /**
     * Maps each header mirror field to its sumentry field. The map is rebuilt on every call and is
     * used both ways: row to header in showEntryDetail, and header to row in propertyChanged.
     * Several header keys share a row field, so editing any one of them overwrites that shared row
     * value.
     */
    private Map<String, String> getFieldMaps() {
        Map<String, String> fieldMaps = new HashMap<>(256);
        fieldMaps.put("entrymanufacturenun", "manufacturenun");
        fieldMaps.put("entrymanufacturerow", "manufacturerow");
        fieldMaps.put("entrymanufacturenun1", "manufacturenun");
        fieldMaps.put("entrymanufacturerow1", "manufacturerow");
        fieldMaps.put("entryauxproperty", "auxproperty");
        fieldMaps.put("entryreporttype", "reporttype");
        fieldMaps.put("entryremark", "remarks");
        fieldMaps.put("entrybatchno", "batchno");
        fieldMaps.put("entrylot", "lot");
        fieldMaps.put("entryresource", "resource");
        fieldMaps.put("entrymfttechnics", "mfttechnics");
        fieldMaps.put("entryprocessseq", "processseq");
        fieldMaps.put("entryoprno", "oprno");
        fieldMaps.put("entryopra", "opra");
        fieldMaps.put("entryconfirmoprstatus", "confirmoprstatus"); //计划单确认工单的工序状态
        fieldMaps.put("entryseqreportctrl", "seqreportctrl"); //计划单工序报工管控
        fieldMaps.put("productid", "material");
        fieldMaps.put("entrybaseunit", "baseunit");
        fieldMaps.put("entryphinspectionbaseqty", "pushinspectionbaseqty");
        fieldMaps.put("entryinspectionbaseqty", "inspectionbaseqty");
        fieldMaps.put("entrycompletbaseqty", "completbaseqty");
        fieldMaps.put("entryqualifybaseqty", "qualifybaseqty");
        fieldMaps.put("entryreceivebaseqty", "receivebaseqty");
        fieldMaps.put("entryworkwastebaseqty", "workwastebaseqty");
        fieldMaps.put("entryscrapbaseqty", "scrapbaseqty");
        fieldMaps.put("entryjunkbaseqty", "junkbaseqty");
        fieldMaps.put("entryrepairbaseqty", "repairbaseqty");
        fieldMaps.put("entrycheckreworkbaseqty", "checkreworkbaseqty");
        fieldMaps.put("entrytotalcompletqty", "totalcompletqty");
        fieldMaps.put("entrytotalqualifyqty", "totalqualifyqty");
        fieldMaps.put("entrytotalworkwasteqty", "totalworkwasteqty");
        fieldMaps.put("entrytotalscrapqty", "totalscrapqty");
        fieldMaps.put("entryreworkmethod", "reworkmethod");
        fieldMaps.put("entrymanufacturenun2", "manufacturenun");
        fieldMaps.put("entrymanufacturerow2", "manufacturerow");
        fieldMaps.put("entrymfttechnics2", "mfttechnics");
        fieldMaps.put("entryprocessseq2", "processseq");
        fieldMaps.put("entryoprno2", "oprno");
        fieldMaps.put("entryopra2", "opra");
        return fieldMaps;
    }

    /**
     * 实物副产品汇报明细物料过滤
     * 
     * @return
     */
    private List<QFilter> getMaterial2QFilter(int rowIndex) {
        Set<Long> orderIds = getModel().getEntryEntity("sumentry").stream()
            .map(t -> t.getLong("manufactureid")).collect(Collectors.toSet());
        // Without an output type on the row, both "A" and "B" entries qualify. Once one is chosen,
        // only that type is matched.
        HashSet<String> productTypes = Sets.newHashSet("A", "B");
        Object value = this.getModel().getValue("outputtype2", rowIndex);
        if (value != null) {
            productTypes = Sets.newHashSet(value.toString());
        }
        List<QFilter> qFilterList = new ArrayList<>(2);
        qFilterList.add(new QFilter("id", "in", orderIds));
        // 同物料下多个产品处理
        int sumIndex = this.getModel().getEntryCurrentRowIndex("sumentry");
        // The current sumentry row must have a manufactureentryid, because its key is read without
        // a null check.
        DynamicObject manufactureEntryid = (DynamicObject)this.getModel().getValue("manufactureentryid", sumIndex);
        qFilterList
            .add(new QFilter("treeentryentity.pid", "=", manufactureEntryid.getPkValue()));
        qFilterList.add(new QFilter("treeentryentity.producttype", "in", productTypes));
        return qFilterList;
    }

}
