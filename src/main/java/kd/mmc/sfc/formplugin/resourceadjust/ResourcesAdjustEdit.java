/*
 * Drives a resource-adjustment bill. Process pickers on each row are limited to valid processes of
 * the row's work order, and the cost-center picker allows only one choice. Picking a process
 * copies its parent, number, operation, description and work center into the row, and picking an
 * activity copies its unit. When the adjustment quantity changes, it is converted to a base
 * quantity using the row's process. Save and submit are stopped if two summary rows hold the same
 * process entry. The document-type field can only be changed while the summary entry is empty.
 */
package kd.mmc.sfc.formplugin.resourceadjust;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class ResourcesAdjustEdit extends AbstractBillPlugIn implements TabSelectListener,BeforeF7SelectListener,RowClickEventListener {
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        BasedataEdit manftechnoEdit = this.getView().getControl("manftechno");
        manftechnoEdit.addBeforeF7SelectListener(this);
        // The cost-center control is registered here so that beforeF7Select can switch its list to
        // single select.
        BasedataEdit edit = (BasedataEdit) getControl("ecostcenter");
        edit.addBeforeF7SelectListener(this);
        BasedataEdit basedataEdit = this.getView().getControl("oprentry");
        basedataEdit.addBeforeF7SelectListener(this);
    }
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent)
    {

    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent)
    {
        // Dispatch is by the field's property name rather than by the control key.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if("ecostcenter".equals(propertyName)){
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setMultiSelect(false);
        }

        switch(propertyName){
            case "oprentry":
                manftechentryidBeforeF7Select(beforeF7SelectEvent);
                break;
        }
    }

    private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
        // 取单据编号和分录号过滤
        IDataModel model = this.getModel();
        int row = e.getRow();
        String orderno = (String) model.getValue("manufacturenun",row);
        // A row number of 0, like an empty order number, counts as "no work order yet" in the
        // check below.
        int orderentryseq = (int) model.getValue("manufacturerow",row);
        if (orderentryseq==0 || StringUtils.isEmpty(orderno)) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("第%1$d行分录，请先录入工单信息。",
                            "MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc", new Object[0]), row + 1));

            e.setCancel(true);
            return;
        }
        QFilter qFilter=null;
        final Object orderentryid = model.getValue("manufactureentryid", row);
        // Without a stored entry reference, the order line is found by order number plus row
        // number, for example order "A" row 2 gives headbillno = A and entryseq = 2. Otherwise the
        // entry's primary key is used directly.
        if (Objects.isNull(orderentryid)){
            qFilter = new QFilter("entrymftentryseq.headbillno", QCP.equals, orderno);
            qFilter.and(new QFilter("entrymftentryseq.entryseq", QCP.equals,orderentryseq));
        }else {
            qFilter = new QFilter("entrymftentryseq", QCP.equals, ((DynamicObject) orderentryid).getPkValue());
        }
        // Invalid processes are always excluded, whichever way the order line was matched.
        qFilter.and(new QFilter("oprinvalid", QCP.equals, false));
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeArr = e.getChangeSet();
        switch (propertyName) {
            case "repactivity":
                for (int i = 0; i < changeArr.length; i++) {
                    final ChangeData changedata = changeArr[i];
                    final DynamicObject newValue = (DynamicObject) changedata.getNewValue();
                    if (newValue != null) {
                        // Each changed row gets the unit of the activity picked on it; a cleared
                        // activity leaves the row's unit as it was.
                        final DynamicObject unit = newValue.getDynamicObject("unit");
                        model.setValue("unit", unit, changedata.getRowIndex());
                    }
                }
                break;
            case "adjustqty":
                adjustQtyChange(changeArr, model);
                break;
            case "oprentry":
                manftechentryidPropertyChange(e);
                break;
            case "manftechno":
            	break;
            default: break;
        }
    }

    /**
     * 工序分录PropertyChanged事件方法
     * @param e 属性改变事件参数
     */
    private void manftechentryidPropertyChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // 查询出所有修改的工序的主键
        Set<Object> ids = new HashSet<>(16);
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            if (!Objects.isNull(newValue)) {
                ids.add(getPkValue(newValue));
            }
        }
        Map<Object, DynamicObject> queryData = new HashMap<>();
        if (!ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", QCP.in, ids);
            // One cache load covers every changed row, and the result is keyed by primary key for
            // the loop below.
            queryData = BusinessDataServiceHelper.loadFromCache("sfc_manftech_f7", qFilter.toArray());
        }
        // 设置信息其他信息
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // When the process was cleared, or was not found in the cache, the lookup yields
            // nothing, and the dependent fields are cleared so no stale values remain.
            DynamicObject dynamicObject = queryData.get(getPkValue(newValue));
            if (Objects.isNull(dynamicObject)) {
                this.getModel().setValue("oprparent", null, rowIndex);
                this.getModel().setValue("oprno", null, rowIndex);
                this.getModel().setValue("oproperation", null, rowIndex);
                this.getModel().setValue("description", null, rowIndex);
                this.getModel().setValue("workcenter", null, rowIndex);
            } else {
                this.getModel().setValue("oprparent", dynamicObject.get("oprparent"), rowIndex);
                this.getModel().setValue("oprno", dynamicObject.get("oprno"), rowIndex);
                this.getModel().setValue("oproperation", dynamicObject.get("oproperation"), rowIndex);
                // The source fields carry an "opr" prefix, so description and work center map to
                // oprdescription and oprworkcenter rather than to same-named ones.
                this.getModel().setValue("description", dynamicObject.get("oprdescription"), rowIndex);
                this.getModel().setValue("workcenter", dynamicObject.get("oprworkcenter"), rowIndex);
            }
        }
    }

    /**
     * Change values may arrive either as a full object or as a bare key, so both are reduced to
     * the key before any set or map access.
     */
    private Object getPkValue(Object newValue) {
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject) newValue).getPkValue();
        }
        return newValue;
    }

    private void manftechnoChange(ChangeData[] changeArr, IDataModel model) {

    }

    //调整数量属性改变方法
    private void adjustQtyChange(ChangeData[] changeArr, IDataModel model) {
        for(int i = 0; i< changeArr.length; i++){
            final ChangeData changedata = changeArr[i];
            int rowIndex = changedata.getRowIndex();
            BigDecimal newValue = (BigDecimal)changedata.getNewValue();
            // The process entry is stored as text, and NumberUtils.toLong turns empty or
            // non-numeric text into 0 before the lookup.
            String oprEntryId = (String)model.getValue("manftechentry",rowIndex);
            long id = NumberUtils.toLong(oprEntryId);
            // One query is made per changed row, and the result map is keyed by the same entry id,
            // so map holds that process's data for the unit conversion.
            Map<Long, Map<String, Object>> manftechByEntryId = QueryOrderUtil.getManftechByEntryId(Sets.newHashSet(id));
            Map<String, Object> map = manftechByEntryId.get(id);
           if(newValue != null) {
               // The new quantity is converted to base units using the process data just loaded,
               // for example a row's adjustqty goes in and its adjustbaseqty comes out.
               model.setValue("adjustbaseqty", OprUnitHelper.getBaseQty(map,newValue), rowIndex);
           }else{
               // A cleared quantity also clears the base quantity, so the two fields stay in step.
               model.setValue("adjustbaseqty", null, rowIndex);
           }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        super.afterAddRow(args);
        // A new summary row locks the document type, as afterBindData does for a bound bill.
        if ("sumentry".equals(args.getEntryProp().getName())) {
            this.getView().setEnable(Boolean.FALSE,new String[]{"docbilltype"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        final String operateKey = operate.getOperateKey();
        switch (operateKey){
            // Save and submit run the same duplicate check, and an exception thrown there stops
            // the operation.
            case "save":
                checkManftechEntry(args);
                break;
            case "submit":
                checkManftechEntry(args);
                break;
        }
    }

    //检查工序分录是否重复
    private void checkManftechEntry(BeforeDoOperationEventArgs args) {
        IDataModel bill = this.getModel();
        if(bill != null){
            // Each manftechentry value in sumentry is counted, and any value seen more than once
            // stops the operation.
            int rowCount = this.getModel().getEntryRowCount("sumentry");
            List<String> manftechEntrys = new ArrayList<>(10);
            for(int i = 0; i < rowCount; i++){
                manftechEntrys.add((String)this.getModel().getValue("manftechentry",i));
            }
            Map<String,Integer> map = new HashMap<>(16);
            for (String str : manftechEntrys) {
                // Rows with no process entry are not counted.
                if (StringUtils.isEmpty(str)) {
                    continue;
                }
                // For example, rows holding X, Y, X give X a count of 2, which triggers the error.
                Integer i = 1;
                if (map.get(str) != null) {
                    i = map.get(str) + 1;
                }
                map.put(str, i);
            }
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                if(entry.getValue()>1){
                    // The error names the first row, counted from 1, that holds the duplicated
                    // value; in the X, Y, X example that is row 1.
                    for(int j = 0;j<rowCount;j++){
                        if(org.apache.commons.lang3.StringUtils.equals(entry.getKey(), (String)this.getModel().getValue("manftechentry",j))){
                            throw new KDBizException(String.format(ResManager.loadKDString("第%d行工序分录重复，请删除。", "ResourcesAdjustEdit_1", "mmc-sfc-formplugin", new Object[0]), (j+1)
                                    ));
                        }
                    }
                }

            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int rowcount = this.getModel().getEntryRowCount("sumentry");
        // The document type is locked once summary rows exist and unlocked when there are none.
        // afterAddRow locks it again when a summary row is added.
        if(rowcount > 0){
            this.getView().setEnable(Boolean.FALSE,new String[]{"docbilltype"});
        }else{
            this.getView().setEnable(Boolean.TRUE,new String[]{"docbilltype"});
        }
    }
}
