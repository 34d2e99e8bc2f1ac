/*
 * Narrows two F7 pick lists on an outsourced-issue form. registerListener must run first so that
 * both pickers call beforeF7Select. For the order-bill picker, the header supplier must be filled
 * in; the list is then filtered by that supplier and by the process on the first selected entry
 * row. For the process picker, the row's work-order entry must be filled in; the list is then
 * limited to processes of that entry that are not marked invalid. Either check can cancel the
 * selection and show a tip instead.
 */
package kd.mmc.sfc.formplugin.outissue;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class OutMftIssueEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // 获取订单单据编号控件
        RefBillEdit purorderbill = this.getView().getControl("purorderbillid");
        //注册订单单据编号BeforeF7Select事件监听。
        purorderbill.addBeforeF7SelectListener(this);
        // The process control is hooked only if the form has it, whereas the order-bill control is
        // used without a check.
        BasedataEdit basedataEdit = this.getView().getControl("manftechentry");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        //获取控件Id
        Control con = (Control) e.getSource();
        String key = con.getKey();
        // The same list parameter object is later given extra filters, so the filters added below
        // affect the list that opens.
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        // Only the process picker is dispatched here; the order-bill case is handled by the key
        // check below, and any other key passes through unfiltered.
        switch(key){
            case "manftechentry":
                manftechentryidBeforeF7Select(e);
                break;
        }
        //判断key值是否等于purorderbillid。
        if(StringUtils.equals(key, "purorderbillid")){
            BillModel model = (BillModel)this.getModel();
            //获取供应商对象
            Object supplier = model.getValue("supplier");
            // Without a supplier there is nothing to filter on, so the picker is cancelled rather
            // than opened over all orders.
            if (supplier == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先填写“供应商”。", "OutMftIssueEditPlugin_0", "mmc-sfc-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            //新建qFilter，追加过滤条件：供应商。
            QFilter qFilter = new QFilter("supplier.id", QCP.equals, ((DynamicObject) supplier).getPkValue());
            // 根据委外工序的工序传递序列号过滤 委外订单的工序序列号
            int selectEntryRowIndex = getSelectEntryRowIndex();// 当前选中行序号
            // The process is read from the first selected row of "entry", not from the row that
            // raised the event, so the user's row selection decides the filter.
            Object manftech = model.getValue("manftechid", selectEntryRowIndex);
            if (manftech != null) {
                Object manftechid = ((DynamicObject)manftech).getPkValue();
                qFilter.and(new QFilter("billentry.techid", QCP.equals, manftechid));
             // 默认清空，查询出0
            } else {
                // With no process on that row, order lines are matched against techid 0 instead of
                // being left unfiltered by process.
                qFilter.and(new QFilter("billentry.techid", QCP.equals, 0L));

            }
            // The filter is appended to the existing filter list, so any filters the list already
            // carries stay in force.
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }
    private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        int row = e.getRow();
        Object orderentryid = model.getValue("manubillentryid",row);
        if (Objects.isNull(orderentryid)){
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("第%1$d行分录，请先录入工单信息。",
                            "MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc", new Object[0]), row + 1));

            e.setCancel(true);return;
        }
        // Matching entrymftentryseq to the primary key of the row's work-order entry keeps the
        // list to processes of that one order line.
        QFilter qFilter = new QFilter("entrymftentryseq", QCP.equals, ((DynamicObject) orderentryid).getPkValue());
        qFilter .and(new QFilter("oprinvalid", QCP.equals, false));
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        // setFilter replaces the list filter rather than appending to it.
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }
    //获取选中行行号
    private int getSelectEntryRowIndex()
    {
        // -1 is returned when no row is selected.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entry");
        int[] selectRows = entryGrid.getSelectRows();//EntryGrid控件的getSelectRows方法可以返回选中行的索引数组。
        if ((selectRows != null) && (selectRows.length > 0))//判断是否有选中行。
        {
            currentEntryIndex = selectRows[0];//返回第一行选中行的行号。
        }        
        return currentEntryIndex;
    }
}
