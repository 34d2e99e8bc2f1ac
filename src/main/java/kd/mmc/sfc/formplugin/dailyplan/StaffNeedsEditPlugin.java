/*
 * Fills derived values on the staff-needs bill from the header org, professiona and project fields
 * and from the category column of entryentity. Changing professiona recounts staffpoolamount on
 * every row that has a category and recomputes workhours. Changing category recounts only the
 * grid's selected rows, and changing project recomputes workhours. After a successful newuserentry
 * operation, a multi-select category list opens. Its close callback adds one entry row per chosen
 * category and counts that row's staff pool. Each count is taken from enabled, status-C
 * mpdm_manuperson records. Work hours are the sum, over open sfc_dailyplan records, of each plan's
 * operation hours averaged per planned day.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class StaffNeedsEditPlugin extends AbstractBillPlugIn {
	private static final Log logger = LogFactory.getLog(StaffNeedsEditPlugin.class);
	public static final String ENTRYENTITY = "entryentity";
	public static final String CATEGORY = "category";
	public static final String STAFFPOOLNUM = "staffpoolamount";
	public static final String NEWUSERENTRY = "newuserentry";
	public static final String ORG = "org";
	public static final String PROFESSIONA = "professiona";
	public static final String PROJECT = "project";
	public static final String WORKHOURS = "workhours";

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propname = args.getProperty().getName();
		ChangeData[] changeSet = args.getChangeSet();
		// The org is read once before the switch and passed down. Every calculation first checks
		// it and shows a tip when it is empty. Property names not listed in the switch are
		// ignored.
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		switch (propname) {
		case PROFESSIONA:
			setStaffpoolnumByProfessiona(changeSet, org);
			setWorkHoursByProjectAndProfessiona(changeSet, org,PROFESSIONA);
			break;
			
		case CATEGORY:
			setStaffpoolnumByCategory(changeSet, org);
			break;
			
		case PROJECT:
			setWorkHoursByProjectAndProfessiona(changeSet, org,PROJECT);
			break;

		}

	}
	


	/**
	 * changeKey names the field that just changed. Its new value comes from the first change entry,
	 * and the other field is read from the model. Work hours are computed only when both are set
	 * and are otherwise left unchanged.
	 */
	private void setWorkHoursByProjectAndProfessiona(ChangeData[] changeSet, DynamicObject org,String changeKey) {
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择创建组织。", "StaffNeedsEditPlugin_0", "mmc-sfc-formplugin", new Object[0]));
			return;
		}
		DynamicObject changeDObj = (DynamicObject) changeSet[0].getNewValue();
		if (changeDObj == null) {
			return;
		}
		if(PROFESSIONA.equals(changeKey)) {
			DynamicObject project = (DynamicObject) this.getModel().getValue(PROJECT);
			if (project == null) {
				return;
			}
			setWorkHours(org, changeDObj, project);
		}else if(PROJECT.equals(changeKey)) {
			DynamicObject professiona = (DynamicObject) this.getModel().getValue(PROFESSIONA);
			if (professiona == null) {
				return;
			}
			setWorkHours(org,professiona,changeDObj);
		}
		
		
	}

	private void setWorkHours(DynamicObject org, DynamicObject professiona, DynamicObject project) {
		if (professiona != null && project != null) {
			// Selects daily plans whose operation entries carry this profession and project,
			// excluding plans whose taskstatus is "C".
			QFilter qFilter = new QFilter("oprentryentity.profession.id", "=", professiona.getPkValue());
			qFilter.and("oprentryentity.project.id", "=", project.getPkValue());
			qFilter.and(new QFilter("taskstatus", "!=", "C"));
			String selectFields = "id,billno,org,billstatus,taskstatus,oprentryentity,oprentryentity.workhour,planentryentity,planentryentity.planstarttime,planentryentity.planendtime";
			DynamicObject[] dailyplans = BusinessDataServiceHelper.load("sfc_dailyplan", selectFields,
					new QFilter[] { qFilter });
			// 计划工时
			BigDecimal allPlanHours = BigDecimal.valueOf(0.0);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// For each plan, the non-zero operation work hours are summed, and the distinct
			// calendar days covered by the planned entries are counted. The plan's share is the
			// sum divided by that count, rounded half-up to two decimals, and the shares of all
			// plans are added together.
			for (DynamicObject dailyplan : dailyplans) {
				//单个排产计划总工时
				BigDecimal onePlanHours = BigDecimal.valueOf(0.0);
				DynamicObjectCollection oprentryentityCols = dailyplan.getDynamicObjectCollection("oprentryentity");
				//所有工序工时
				BigDecimal oneWorkhours = BigDecimal.valueOf(0.0);
				// Zero work hours are skipped. Adding them would not change the sum.
				for (DynamicObject oprentryentityCol : oprentryentityCols) {
					BigDecimal workhour = oprentryentityCol.getBigDecimal("workhour");
					if(BigDecimal.ZERO.compareTo(workhour) != 0) {
						oneWorkhours = oneWorkhours.add(workhour);
					}
				}
				// 获取开始时间与结束时间之间的所有日期
				DynamicObjectCollection planentryentityCols = dailyplan.getDynamicObjectCollection("planentryentity");
				Set<String> dateRange = new HashSet<>(16);
				for (DynamicObject planentryentityCol : planentryentityCols) {
					Date planstarttime = planentryentityCol.getDate("planstarttime");
					Date planendtime = planentryentityCol.getDate("planendtime");
					if (planstarttime == null ||planendtime ==null) {
						continue;
					}
					Calendar cal = Calendar.getInstance();
					// The loop steps from the start time in whole days and keeps the start's time
					// of day. For example, a start at day 1 10:00 and an end at day 3 09:00 give
					// only days 1 and 2, because day 3 10:00 is already past the end. With
					// operation hours 8 and 4, the plan contributes 12 / 2 = 6.00.
					for (Date flag = planstarttime; flag.compareTo(planendtime) <= 0; flag = cal.getTime()) {
						cal.clear();
						cal.setTime(flag);
						String flagDateStr = sdf.format(flag);
						// Days are kept as yyyy-MM-dd strings in a set, so overlapping plan
						// entries count each day only once.
						dateRange.add(flagDateStr);
						cal.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
				// When the hour sum is zero or no entry has both dates, the plan's share is the
				// unaveraged sum.
				if (oneWorkhours.compareTo(BigDecimal.ZERO)>0&&dateRange.size()>0) {
					// 计算平均值
					BigDecimal dayCount = BigDecimal.valueOf(dateRange.size());
					onePlanHours = oneWorkhours.divide(dayCount, 2, BigDecimal.ROUND_HALF_UP);
				} else {
					onePlanHours = oneWorkhours;
				}
				allPlanHours = allPlanHours.add(onePlanHours);

			}
			// A total that is not positive clears workhours instead of writing zero.
			if (allPlanHours.compareTo(BigDecimal.ZERO)>0) {
				this.getModel().setValue(WORKHOURS, allPlanHours);
			} else {
				this.getModel().setValue(WORKHOURS, null);
			}

		}
	}

	/**
	 * Uses only the first change entry. Rows whose category is empty are skipped and keep their
	 * previous staffpoolamount.
	 */
	private void setStaffpoolnumByProfessiona(ChangeData[] changeSet, DynamicObject org) {
		DynamicObject professiona = (DynamicObject) changeSet[0].getNewValue();
		if (professiona != null) {
			DynamicObjectCollection userEntrys = this.getModel().getEntryEntity(ENTRYENTITY);
			for (int i = 0; i < userEntrys.size(); i++) {
				DynamicObject category = userEntrys.get(i).getDynamicObject(CATEGORY);
				if (category != null) {
					setStaffpoolnum(org, professiona, category, i);
				}
			}
		}
	}

	/**
	 * Only the grid's selected rows are recounted, and each row's category is re-read from the
	 * entry. If professiona or the new category is empty, no row is updated.
	 */
	private void setStaffpoolnumByCategory(ChangeData[] changeSet, DynamicObject org) {
		DynamicObject category = (DynamicObject) changeSet[0].getNewValue();
		DynamicObject professiona = (DynamicObject) this.getModel().getValue(PROFESSIONA);
		EntryGrid userEntryGrid = this.getView().getControl(ENTRYENTITY);
		DynamicObjectCollection userEntry = this.getModel().getEntryEntity(ENTRYENTITY);
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择创建组织。", "StaffNeedsEditPlugin_0", "mmc-sfc-formplugin", new Object[0]));
			return;
		}
		int[] selectRows = userEntryGrid.getSelectRows();
		int index;
		if (professiona != null&&category!=null) {
			for (int i = 0; i < selectRows.length; i++) {
				index = selectRows[i];
				category = userEntry.get(index).getDynamicObject(CATEGORY);
				setStaffpoolnum(org, professiona, category, index);
			}
		}
	}

	/**
	 * Writes the staff-pool count for one entry row at index. The count covers enabled, status-C
	 * persons of the given category whose professiona is the given one or sits below it.
	 */
	private void setStaffpoolnum(DynamicObject org, DynamicObject professiona, DynamicObject category, int index) {
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择创建组织。", "StaffNeedsEditPlugin_0", "mmc-sfc-formplugin", new Object[0]));
			return;
		}
		if (professiona != null && category != null ) {
			QFilter qFilter0 = new QFilter("professiona.id", "=", professiona.getPkValue());
			String proNumber = (String) professiona.get("longnumber");
			StringBuilder longnumberSb = new StringBuilder();
			// A longnumber such as "01.02" becomes the pattern "01.02.%", which also matches
			// descendants like "01.02.03" but not "01.020".
			if(!StringUtils.isBlank(proNumber)) {
				longnumberSb.append(proNumber).append(".%");
			}
			
			QFilter qFilter1 = new QFilter("professiona.longnumber", "like", longnumberSb.toString());
			QFilter qFilterPro =  qFilter0.or(qFilter1);
			QFilter qFilter = new QFilter(CATEGORY, "=", category.getPkValue());
			qFilter.and(new QFilter("status", "=", "C"));
			qFilter.and(new QFilter("enable", "=", "1"));
			qFilter.and(qFilterPro);

			try (DataSet ds = QueryServiceHelper.queryDataSet("queryperson", "mpdm_manuperson", "id",
					new QFilter[] { qFilter }, null);) {
				// The id-based count from the query becomes the row's staffpoolamount. When
				// nothing matches, the row is set to 0 and does not keep an old count.
				this.getModel().setValue(STAFFPOOLNUM, ds.count("id", true), index);
			}

		} else {
			// When professiona or category is missing, the row is reset to 0.
			this.getModel().setValue(STAFFPOOLNUM, 0, index);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		OperationResult operationResult = args.getOperationResult();
		String opKey = args.getOperateKey();
		if (NEWUSERENTRY.equalsIgnoreCase(opKey)) {
			// A failed newuserentry operation does not open the category selector.
			if (!operationResult.isSuccess()) {
				return;
			}
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("mpdm_category",false);
			listShowParameter.setMultiSelect(true);
			listShowParameter.setCaption(ResManager.loadKDString("人员类型列表", "StaffNeedsEditPlugin_1", "mmc-sfc-formplugin", new Object[0]));
			// The operate key becomes the callback's action id, which is how closedCallBack
			// recognises the returned selection.
			listShowParameter.setCloseCallBack(new CloseCallBack(this, opKey));
			listShowParameter.setFormId("bos_listf7");
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			// Only categories with status "C" and enable "1" are offered in the list.
			filters.add(new QFilter("status", "=", "C"));
			filters.add(new QFilter("enable", "=", "1"));
			this.getView().showForm(listShowParameter);

		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// When the selector closes without a selection, no rows are added.
		if (returnData == null) {
			return;
		}
		DynamicObject professiona = (DynamicObject) this.getModel().getValue(PROFESSIONA);
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		if (NEWUSERENTRY.equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection listSelected = (ListSelectedRowCollection) returnData;
			for (ListSelectedRow selectedRow : listSelected) {
				if (selectedRow != null) {
					// Each selected category gets a new entry row. The category is set by primary
					// key and then read back as a DynamicObject, so that setStaffpoolnum can use
					// its primary key for the count.
					int index = this.getModel().createNewEntryRow(ENTRYENTITY);
					this.getModel().setValue(CATEGORY, selectedRow.getPrimaryKeyValue(), index);
					DynamicObject categoryDo = (DynamicObject) this.getModel().getValue(CATEGORY, index);
					setStaffpoolnum(org, professiona, categoryDo, index);
				}
			}

		}
	}

}
