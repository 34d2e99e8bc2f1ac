/*
 * Handles the study-content edit form in two ways: it takes over the openUrl operation and fills
 * row fields when the user or workcard field changes. For openUrl on sfc_studycontent it opens the
 * stored address, or shows an error when none is set. In both cases it cancels the operation. A
 * user change looks up the matching mpdm_manuperson record and copies its professiona into the
 * same row. A workcard change collects the distinct engine model numbers from the matching
 * mpdm_cbreaker records into enginetype.
 */
package kd.mmc.sfc.formplugin.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class StudyContentEditPlugin extends AbstractFormPlugin {
    public static final String SFC_STUDYCONTENT = "sfc_studycontent";
    private static final String OPENURL = "openurl";
    private static final String USER = "user";
    private static final String WORKCARD = "workcard";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String entityId = source.getEntityId();
        // The operate key is matched ignoring case, but the entity id must equal sfc_studycontent
        // exactly, so other forms that share this plugin are not affected.
        if ("openUrl".equalsIgnoreCase(operateKey) && SFC_STUDYCONTENT.equals(entityId)) {
            String openurl = (String) this.getModel().getValue("openurl");
            // StringUtils.isNotBlank also rejects an address made only of whitespace, so such a value
            // leads to the error notification and not to a browser call.
            if (StringUtils.isNotBlank(openurl)) {
                this.getView().openUrl(openurl);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("访问地址为空。", "StudyContentEditPlugin_0", "mmc-sfc-formplugin", new Object[0]));
            }
            args.setCancel(true);//取消系统自带逻辑！
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] cds = e.getChangeSet();
        String changeItem = e.getProperty().getName();
        for (ChangeData cd : cds) {
            Object objNewValue = cd.getNewValue();
            int rowIndex = cd.getRowIndex();
            // A new value that is null or not a DynamicObject becomes null, which makes both
            // branches skip, so clearing user or workcard leaves professiona and enginetype as
            // they were.
            DynamicObject doNewValue = objNewValue instanceof DynamicObject ? (DynamicObject) objNewValue : null;
            if (USER.equalsIgnoreCase(changeItem) && doNewValue != null) {
                Long bosUserID = (Long) doNewValue.getPkValue();
                // The person is found through its user field. When no person or no professiona is
                // found, the row's professiona is left unchanged and no message is shown.
                DynamicObject manuPerson = BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson", "number,name,professiona", new QFilter("user", "=", bosUserID).toArray());
                if (manuPerson != null) {
                    DynamicObject professiona = manuPerson.getDynamicObject("professiona");
                    if (professiona != null) {
                        this.getModel().setValue("professiona", professiona, rowIndex);
                    }
                }
            } else if (WORKCARD.equalsIgnoreCase(changeItem) && doNewValue != null) {
                Long workCardID = (Long) doNewValue.getPkValue();
                QFilter qFilter = new QFilter("cardnumber", "=", workCardID);
                // Only records with status "C" and enable "1" contribute engine numbers.
                qFilter.and(new QFilter("status", "=", "C"));
                qFilter.and(new QFilter("enable", "=", "1"));
                Set<String> engineNums = new HashSet<>(16);
                StringBuilder engineNumB = new StringBuilder();

                try (DataSet ds = QueryServiceHelper.queryDataSet("querycb", "mpdm_cbreaker", "id,cbentry.enginemodel.number", new QFilter[]{qFilter}, null);) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        String engineNumber = row.getString("cbentry.enginemodel.number");
                        // add returns false for a number already seen, so each engine number is
                        // appended once, in query order. For example, rows A, B, A build "A, B, ".
                        if (StringUtils.isNotBlank(engineNumber) && engineNums.add(engineNumber)) {
                            engineNumB.append(engineNumber).append(", ");
                        }
                    }
                }

                // A length above 2 means at least one number was appended. Dropping the last two
                // characters removes the trailing ", ", so "A, B, " becomes "A, B". With no
                // numbers, enginetype keeps its old value.
                if (engineNumB.length() > 2) {
                    String engineNumStr = engineNumB.substring(0, engineNumB.length() - 2);
                    if (StringUtils.isNotBlank(engineNumStr)) {
                        this.getModel().setValue("enginetype", engineNumStr, rowIndex);
                    }
                }

            }
        }
    }
}
