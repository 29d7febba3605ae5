/*
 * Keeps versioned history records for a non-time-sequenced attached entity and mirrors the
 * effective version into a current table. A version's datastatus is "0" when pending, "1" when
 * effective, "-2" when retired by a later version and "-1" when discarded, and islastversion marks
 * the newest version of a bo. The add methods write pending versions, the effect methods find
 * pending versions by event id, promote them and copy them into the current table, and the
 * saveAndEffect methods do both in one call. The discard methods undo an add by the same event.
 * Subclasses hook in through the empty before* methods and getBizErrorInfo, and each single-record
 * method has a batch variant that runs the same steps over a collection.
 */
package kd.hr.hers.business.personnelchange.service.attach.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 非时序类子实体模型流程层流程处理接口
 * 
 */
public abstract class AbstractNonTimeSeqAttachService {
	/**
	 * History-entity helper through which every version is read and written; serviceHelper touches
	 * only current-table rows, whose id is set to the version's bo.
	 */
	private HRBaseServiceHelper hisServiceHelper;
	
	private HRBaseServiceHelper serviceHelper;
	
	private static Log logger = LogFactory.getLog(AbstractTimeSeqAttachService.class);
	
	/**
	 * The entity pair is fixed per instance: a subclass passes its history entity name and its
	 * current entity name, and every method below works on that pair.
	 */
	public AbstractNonTimeSeqAttachService(String hisEntityName, String entityName) {
		this.hisServiceHelper = new HRBaseServiceHelper(hisEntityName);
		this.serviceHelper = new HRBaseServiceHelper(entityName);
	}
	
	/**
	 * 新增一个新的bo数据版本
	 */
	public void addNewBoDataHis(DynamicObject hisDy) {
		// 前置操作
		this.beforeAddNewBoDataHis(hisDy);
		// 1.参数校验
		String errorInfo = this.getErrorInfo(hisDy);
		// getErrorInfo returns an empty string when nothing is wrong, so any message aborts the
		// call before anything is written.
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// 2.历史表默认值处理
		this.setHisField(hisDy);
		// setHisField marks the version latest and pending ("0"); setSysField fills creator and
		// createtime only when missing, but always overwrites modifier and modifytime with the
		// request user and the current time.
		this.setSysField(hisDy);
		// 3.数据插入
		hisDy.set("isnewbo", "1");
		// isnewbo "1" marks a version that opens a new bo, so no earlier version is touched here;
		// effectBoDataHis and discardBoDataHis select versions by this flag.
		this.hisServiceHelper.saveOne(hisDy);
	}
	
	/**
	 * Same steps as addNewBoDataHis over a collection, except that beforeAddNewBoDataHis is not
	 * called for any element. The whole collection is validated first, so one bad element stops
	 * the save of all of them.
	 */
	public void batchAddNewBoDataHis(DynamicObjectCollection hisDyCol) {
		// 1.参数校验
		String errorInfo = this.getErrorInfoByMulDy(hisDyCol);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// 2.历史表默认值处理
		hisDyCol.forEach(dy -> {
			this.setHisField(dy);
			this.setSysField(dy);
			dy.set("isnewbo", "1");
		});
		// 3.数据插入
		this.hisServiceHelper.save(hisDyCol);
	}
	
	/**
	 * Empty hook that runs before validation in addNewBoDataHis; values a subclass fills in here
	 * count towards the bo and ce checks.
	 */
	protected void beforeAddNewBoDataHis(DynamicObject hisDy) {
		
	}
	
	/**
	 * 新增一个新的数据版本
	 */
	public void addNewDataHis(DynamicObject hisDy) {
		// The hook runs before validation, so changes a subclass makes here are checked too.
		this.beforeAddNewDataHis(hisDy);
		// 1.参数校验
		String errorInfo = this.getErrorInfo(hisDy);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// Only one pending version per bo is allowed; a second add while a version with datastatus
		// "0" exists is rejected before anything changes.
		boolean isExists = isSEDataHisExists(hisDy);
		if (isExists) {
			logger.error(this.hisServiceHelper.getEntityName() + " addNewDataHis isSEDataHisExists ERROR!");
			logger.error("bo is:" + hisDy.getLong("bo"));
			throw new KDBizException(
					ResManager.loadKDString("已存在待生效的数据版本！",
							"AbstractNonTimeSeqAttachService_0", "hr-hers-business", new Object[0]));
		}
		// 2.获取旧的数据版本
		long boId = hisDy.getLong("bo");
		// The predecessor is the bo's effective version (datastatus "1"); it stays effective until
		// effectDataHis runs, and only its latest flag changes here.
		QFilter oldHisDyFilter = new QFilter("bo", "=", boId);
		QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
		oldHisDyFilter.and(dataStatusFilter);
		DynamicObject oldHisDy = this.hisServiceHelper.loadDynamicObject(oldHisDyFilter);
		// Adding a changed version needs an effective predecessor; a bo whose only versions are
		// pending or discarded ends here.
		if (oldHisDy == null) {
			logger.error(this.hisServiceHelper.getEntityName() + " addNewDataHis oldHisDy ERROR!");
			logger.error("bo is:" + hisDy.getLong("bo"));
			throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
					"AbstractNonTimeSeqAttachService_1", "hr-hers-business", new Object[0]));
		}
		// 3.旧版本最新版本标识失效
		oldHisDy.set("islastversion", "0");
		// The old flag is cleared before the new version is saved with islastversion "1", so after
		// both writes the pending version is the latest; discardDataHis sets the old one back to
		// "1".
		this.hisServiceHelper.updateOne(oldHisDy);
		// 4.历史表默认值处理
		this.setHisField(hisDy);
		this.setSysField(hisDy);
		// 5.数据插入
		hisDy.set("isnewbo", "0");
		// isnewbo "0" marks a change to an existing bo, the kind that effectDataHis and
		// discardDataHis look up.
		this.hisServiceHelper.saveOne(hisDy);
	}
	
	/**
	 * Batch form of addNewDataHis. Here beforeAddNewDataHis is not run and pending versions are
	 * not checked, and a bo with no effective version raises nothing: the loaded array is just
	 * shorter.
	 */
	public void batchAddNewDataHis(DynamicObjectCollection hisDyCol) {
		// 1.参数校验
		String errorInfo = this.getErrorInfoByMulDy(hisDyCol);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// 2.获取旧的数据版本
		List<Long> boList = (List<Long>) hisDyCol.stream().map(dy -> dy.getLong("bo")).collect(Collectors.toList());
		// Effective versions of every bo in the batch are fetched in one query rather than one per
		// element.
		QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
		QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
		DynamicObject[] oldHisDyArr = this.hisServiceHelper
				.loadDynamicObjectArray(new QFilter[] { dataStatusFilter, oldHisDyFilter });
		// 3.旧版本最新版本标识失效
		Arrays.stream(oldHisDyArr).forEach(dy -> dy.set("islastversion", "0"));
		// As in the single call, old versions lose the latest flag before the new ones are saved
		// as latest.
		this.hisServiceHelper.update(oldHisDyArr);
		// 4.历史表默认值处理
		hisDyCol.forEach(dy -> {
			this.setHisField(dy);
			this.setSysField(dy);
			dy.set("isnewbo", "0");
		});
		// 5.数据插入
		this.hisServiceHelper.save(hisDyCol);
	}
	
	/**
	 * Empty hook run first in addNewDataHis; subclasses may override it to prepare the object.
	 */
	protected void beforeAddNewDataHis(DynamicObject hisDy) {
		
	}
	
	/**
	 * 校验对象是否满足条件可以进行下一步处理
	 */
	private String getErrorInfo(DynamicObject hisDy) {
		// Built-in messages come first; getBizErrorInfo adds its messages after them.
		List<String> errorInfoList = new ArrayList<>();
		// A bo or ce value of 0 is treated as missing.
		if (hisDy.getLong("bo") == 0L) {
			errorInfoList.add(ResManager.loadKDString("当前数据版本对应的业务版本不能为空！",
					"AbstractNonTimeSeqAttachService_2", "hr-hers-business", new Object[0]));
		}
		if (hisDy.getLong("ce") == 0L) {
			errorInfoList.add(ResManager.loadKDString("创建事务不能为空！",
					"AbstractNonTimeSeqAttachService_3", "hr-hers-business", new Object[0]));
		}
		StringBuilder errorInfo = new StringBuilder();
		// Subclass messages are appended after the built-in ones, so their numbers continue from
		// them.
		List<String> bizErrorInfoList = this.getBizErrorInfo();
		if (bizErrorInfoList != null && bizErrorInfoList.size() > 0) {
			errorInfoList.addAll(bizErrorInfoList);
		}
		// Each message is prefixed with its zero-based index and ends with a newline. With bo and
		// ce both 0 and no subclass messages, the result is "(0)" plus the bo message, a newline,
		// "(1)" plus the ce message and a newline; with no messages it is the empty string.
		if (errorInfoList.size() > 0) {
			int size = errorInfoList.size();
			for (int i = 0; i < size; i++) {
				errorInfo.append("(").append(i).append(")").append(errorInfoList.get(i)).append("\n");
			}
		}
		
		return errorInfo.toString();
	}
	
	/**
	 * Batch form of getErrorInfo: a null or empty collection is itself an error, and the output
	 * uses the same numbering.
	 */
	private String getErrorInfoByMulDy(DynamicObjectCollection hisDyCol) {
		List<String> errorInfoList = new ArrayList<>();
		if (hisDyCol == null || hisDyCol.size() == 0) {
			errorInfoList.add(ResManager.loadKDString("数据不能为空！",
					"AbstractNonTimeSeqAttachService_4", "hr-hers-business", new Object[0]));
		} else {
			// The loop stops at the first element missing bo or ce, so at most one of these two
			// messages is added. Example: if element 0 has a bo but ce 0 and element 1 has bo 0,
			// only the ce message from element 0 appears.
			for (DynamicObject hisDy : hisDyCol) {
				if (hisDy.getLong("bo") == 0L) {
					errorInfoList.add(ResManager.loadKDString("所有数据版本对应的业务版本不能为空！",
							"AbstractNonTimeSeqAttachService_5", "hr-hers-business", new Object[0]));
					break;
				} else {
					if (hisDy.getLong("ce") == 0L) {
						errorInfoList.add(ResManager.loadKDString("所有数据版本创建事务不能为空！",
								"AbstractNonTimeSeqAttachService_6", "hr-hers-business", new Object[0]));
						break;
					}
				}
			}
			// Collects the distinct entity type names; since the collection is non-empty here, the
			// count is at least 1, and mixing two entities gives 2 and an error.
			List<String> repeatData = (List<String>) hisDyCol.stream()
					.map(dy -> dy.getDynamicObjectType().getName()).distinct().collect(Collectors.toList());
			if (repeatData.size() != 1) {
				errorInfoList.add(ResManager.loadKDString("所有历史数据必须来自同一实体！",
						"AbstractNonTimeSeqAttachService_8", "hr-hers-business", new Object[0]));
			}
		}
		StringBuilder errorInfo = new StringBuilder();
		// Subclass messages are appended even when the collection is empty, numbered after the
		// built-in message.
		List<String> bizErrorInfoList = this.getBizErrorInfo();
		if (bizErrorInfoList != null && bizErrorInfoList.size() > 0) {
			errorInfoList.addAll(bizErrorInfoList);
		}
		if (errorInfoList.size() > 0) {
			int size = errorInfoList.size();
			for (int i = 0; i < size; i++) {
				errorInfo.append("(").append(i).append(")").append(errorInfoList.get(i)).append("\n");
			}
		}
		
		return errorInfo.toString();
	}
	
	/**
	 * 业务扩展校验信息
	 */
	protected List<String> getBizErrorInfo() {
		// Default adds nothing. The method takes no argument, so an override returns messages that
		// cannot depend on the object being validated.
		return new ArrayList<>();
	}
	
	/**
	 * 设置历史新增默认字段
	 */
	private void setHisField(DynamicObject hisDy) {
		// Only empty fields are filled, so values the caller supplies for cedt, lme and lmedt are
		// kept; lme falls back to the ce value.
		if (hisDy.getDate("cedt") == null) {
			hisDy.set("cedt", new Date());
		}
		if (hisDy.getLong("lme") == 0L) {
			hisDy.set("lme", hisDy.getLong("ce"));
		}
		if (hisDy.getDate("lmedt") == null) {
			hisDy.set("lmedt", new Date());
		}
		// Set without condition: every new version starts latest and pending, and the
		// saveAndEffect methods later change datastatus to "1".
		hisDy.set("islastversion", "1");
		hisDy.set("datastatus", "0");
	}
	
	/**
	 * Fills only empty fields. Every caller sets bred and bredt just before this call, so in those
	 * paths only bsed can change; bredt holds epoch milliseconds from System.currentTimeMillis.
	 */
	private void setActualField(DynamicObject hisDy) {
		if (hisDy.getDate("bred") == null) {
			hisDy.set("bred", new Date());
		}
		if (hisDy.getLong("bredt") == 0L) {
			hisDy.set("bredt", System.currentTimeMillis());
		}
		if (hisDy.getDate("bsed") == null) {
			hisDy.set("bsed", new Date());
		}
	}
	
	/**
	 * 设置系统新增默认字段
	 */
	private void setSysField(DynamicObject hisDy) {
		// Create fields are filled first, then modify fields.
		this.setCreateField(hisDy);
		this.setModifyField(hisDy);
	}
	
	/**
	 * 设置系统创建字段
	 */
	private void setCreateField(DynamicObject hisDy) {
		// creator可能为基础资料字段，需要适配
		Long userId = (hisDy.get("creator") instanceof DynamicObject) ? hisDy.getDynamicObject("creator").getLong("id")
				: hisDy.getLong("creator");
		// The id is read from the referenced object or from the raw value; 0 means no creator, and
		// the request's user id is put in its place.
		if (userId == 0L) {
			userId = Long.valueOf(RequestContext.get().getUserId());
			hisDy.set("creator", userId);
		}
		// A createtime supplied by the caller is kept.
		if (hisDy.getDate("createtime") == null) {
			hisDy.set("createtime", new Date());
		}
	}
	
	/**
	 * 设置系统修改字段
	 */
	private void setModifyField(DynamicObject hisDy) {
		// Unlike the create fields, these are overwritten even when the caller set them.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		hisDy.set("modifier", userId);
		hisDy.set("modifytime", new Date());
	}
	
	/**
	 * 作废一个新的bo的数据版本
	 */
	public void discardBoDataHis(long eventId) {
		// 获取新bo的数据版本
		QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
		// Picks the version the event created for a new bo. Only its status becomes "-1", since a
		// new bo has no older version to restore.
		QFilter boFilter = new QFilter("isnewbo", "=", "1");
		newHisDyFilter.and(boFilter);
		DynamicObject newHisDy = this.hisServiceHelper.loadDynamicObject(newHisDyFilter);
		// A missing version is an error here, while the batch variant skips such events silently.
		if (newHisDy == null) {
			logger.error(this.hisServiceHelper.getEntityName() + " discardBoDataHis newHisDy ERROR!");
			logger.error("eventId is:" + eventId);
			throw new KDBizException(ResManager.loadKDString("无可废弃的新bo的数据版本！",
					"AbstractNonTimeSeqAttachService_9", "hr-hers-business", new Object[0]));
		}
		// 新数据版本作废
		newHisDy.set("datastatus", "-1");
		this.hisServiceHelper.updateOne(newHisDy);
	}
	
	/**
	 * Event ids with no matching new-bo version are skipped without error; the rest are set to
	 * "-1" in one update.
	 */
	public void batchDiscardBoDataHis(List<Long> eventIdList) {
		// 获取新bo的数据版本
		QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
		QFilter boFilter = new QFilter("isnewbo", "=", "1");
		DynamicObject[] newHisDyArr = this.hisServiceHelper
				.loadDynamicObjectArray(new QFilter[] { boFilter, newHisDyFilter });
		// 新数据版本作废
		Arrays.stream(newHisDyArr).forEach(dy -> dy.set("datastatus", "-1"));
		this.hisServiceHelper.update(newHisDyArr);
	}
	
	/**
	 * 废弃事务后前实体的数据版本
	 */
	public void discardDataHis(long eventId) {
		// 获取事务下的新版本
		QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
		// Reverses addNewDataHis: the event's change version is set to "-1", then the bo's
		// effective version gets islastversion "1" back. The predecessor is looked up only after
		// the new version's update call has been made.
		QFilter boFilter = new QFilter("isnewbo", "=", "0");
		newHisDyFilter.and(boFilter);
		DynamicObject newHisDy = this.hisServiceHelper.loadDynamicObject(newHisDyFilter);
		if (newHisDy == null) {
			logger.error(this.hisServiceHelper.getEntityName() + " discardDataHis newHisDy ERROR!");
			logger.error("eventId is:" + eventId);
			throw new KDBizException(ResManager.loadKDString("无可废弃的数据版本！",
					"AbstractNonTimeSeqAttachService_10", "hr-hers-business", new Object[0]));
		}
		// 新版本作废
		newHisDy.set("datastatus", "-1");
		this.hisServiceHelper.updateOne(newHisDy);
		// 获取旧数据版本
		long boId = newHisDy.getLong("bo");
		QFilter oldHisDyFilter = new QFilter("bo", "=", boId);
		QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
		oldHisDyFilter.and(datastatusFilter);
		DynamicObject oldHisDy = this.hisServiceHelper.loadDynamicObject(oldHisDyFilter);
		if (oldHisDy == null) {
			logger.error(this.hisServiceHelper.getEntityName() + " discardDataHis oldHisDy ERROR!");
			logger.error("eventId is:" + eventId + ",bo is:" + boId);
			throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
					"AbstractNonTimeSeqAttachService_1", "hr-hers-business", new Object[0]));
		}
		// 旧版本恢复最新版本为1
		oldHisDy.set("islastversion", "1");
		this.hisServiceHelper.updateOne(oldHisDy);
	}
	
	/**
	 * Batch form of discardDataHis: events with no change version are skipped silently, and only
	 * bos that have an effective version get the latest flag back.
	 */
	public void batchDiscardDataHis(List<Long> eventIdList) {
		// 获取事务下的新版本
		QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
		QFilter boFilter = new QFilter("isnewbo", "=", "0");
		DynamicObject[] newHisDyArr = this.hisServiceHelper
				.loadDynamicObjectArray(new QFilter[] { newHisDyFilter, boFilter });
		Arrays.stream(newHisDyArr).forEach(dy -> dy.set("datastatus", "-1"));
		this.hisServiceHelper.update(newHisDyArr);
		// 获取旧版本
		List<Long> boList = Arrays.stream(newHisDyArr).map(dy -> dy.getLong("bo")).collect(Collectors.toList());
		QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
		QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
		DynamicObject[] oldHisDyArr = this.hisServiceHelper
				.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter, datastatusFilter });
		Arrays.stream(oldHisDyArr).forEach(dy -> dy.set("islastversion", "1"));
		this.hisServiceHelper.update(oldHisDyArr);
	}
	
	/**
	 * Discards every version created by the event, new bo or not. The effective versions of
	 * those bos, if any, are marked as latest again.
	 */
	public void discardHis(long eventId) {
		// 获取指定事务下所有的数据版本
		QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
		// Loads every version created by the event, whether it opened a new bo or changed an
		// existing one.
		DynamicObject[] newHisDys = this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
		List<Long> boList = new ArrayList<>(16);
		for (DynamicObject newHisDy : newHisDys) {
			boList.add(newHisDy.getLong("bo"));
			newHisDy.set("datastatus", "-1");
		}
		QFilter boFilter = new QFilter("bo", "in", boList);
		// For a new bo no effective predecessor exists, so only changed bos get the latest flag
		// back.
		QFilter oldBoStatusFilter = new QFilter("datastatus", "=", "1");
		boFilter.and(oldBoStatusFilter);
		DynamicObject[] oldDyArr = this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] { boFilter });
		Arrays.stream(oldDyArr).forEach(dy -> dy.set("islastversion", "1"));
		// 旧数据版本恢复islastversion
		this.hisServiceHelper.update(oldDyArr);
		// 新数据版本作废
		this.hisServiceHelper.update(newHisDys);
	}
	
	/**
	 * 新bo数据版本生效
	 */
	public void effectBoDataHis(long eventId) {
		// 1.从事务中获取待生效的数据版本
		QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
		QFilter boFilter = new QFilter("isnewbo", "=", "1");
		newHisDyFilter.and(boFilter);
		// HRHistoryHelper supplies the pending-version filter; combined with ce and isnewbo it
		// selects what this event may make effective.
		QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
		newHisDyFilter.and(seFilter);
		DynamicObject[] newhisDys = this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
		if (newhisDys == null || newhisDys.length == 0) {
			logger.error(this.hisServiceHelper.getEntityName() + " effectBoDataHis newhisDy ERROR!");
			logger.error("eventId is:" + eventId);
			throw new KDBizException(ResManager.loadKDString("不存在可生效的新bo的数据版本！",
					"AbstractNonTimeSeqAttachService_11", "hr-hers-business", new Object[0]));
		} else {
			// Exactly one match is allowed; an event with several new-bo versions must use
			// batchEffectBoDataHis.
			if (newhisDys.length > 1) {
				logger.error(this.hisServiceHelper.getEntityName() + " effectBoDataHis newhisDys ERROR!");
				logger.error("eventId is:" + eventId);
				throw new KDBizException(
						ResManager.loadKDString("同一事务下存在多个新bo的数据版本，请核对数据或使用批量接口！",
								"AbstractNonTimeSeqAttachService_12", "hr-hers-business", new Object[0]));
			} else {
				DynamicObject newHisDy = newhisDys[0];
				// ee records the event that made the version effective; eedt and bred take the
				// current time and datastatus becomes "1".
				newHisDy.set("ee", eventId);
				newHisDy.set("eedt", new Date());
				newHisDy.set("bred", new Date());
				newHisDy.set("bredt", System.currentTimeMillis());
				newHisDy.set("datastatus", "1");
				setActualField(newHisDy);
				// 3.数据版本更新接口
				this.hisServiceHelper.updateOne(newHisDy);
				// 4.开放接口保存实体数据
				DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(newHisDy);
				currentDy.set("id", newHisDy.get("bo"));
				this.serviceHelper.saveOne(currentDy);
			}
		}
	}
	
	/**
	 * Batch form of effectBoDataHis; unlike the single call it raises nothing when no pending
	 * version matches, and then saves an empty collection.
	 */
	public void batchEffectBoDataHis(List<Long> eventIdList) {
		// 1.从事务中获取待生效的数据版本
		QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
		QFilter boFilter = new QFilter("isnewbo", "=", "1");
		newHisDyFilter.and(boFilter);
		QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
		newHisDyFilter.and(seFilter);
		DynamicObject[] newhisDyArr = this.hisServiceHelper
				.loadDynamicObjectArray(new QFilter[] { boFilter, newHisDyFilter });
		Arrays.stream(newhisDyArr).forEach(dy -> {
			// ee is taken from each version's own ce, since versions from several events are
			// promoted together.
			dy.set("ee", dy.getLong("ce"));
			dy.set("eedt", new Date());
			dy.set("bred", new Date());
			dy.set("bredt", System.currentTimeMillis());
			dy.set("datastatus", "1");
			setActualField(dy);
		});
		// 3.数据版本更新接口
		this.hisServiceHelper.update(newhisDyArr);
		// 4.开放接口保存实体数据
		DynamicObjectCollection currCollection = new DynamicObjectCollection();
		// One current row per promoted version, each with id set to its bo, all saved in one call.
		for (DynamicObject hisDy : newhisDyArr) {
			DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(hisDy);
			currentDy.set("id", hisDy.get("bo"));
			currCollection.add(currentDy);
		}
		this.serviceHelper.save(currCollection);
	}
	
	/**
	 * 新数据版本生效
	 */
	public void effectDataHis(long eventId) {
		// 1.从事务中获取待生效的数据版本
		QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
		// Selects the event's pending change version; isnewbo "0" keeps new-bo versions out.
		QFilter boFilter = new QFilter("isnewbo", "=", "0");
		newHisDyFilter.and(boFilter);
		QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
		newHisDyFilter.and(seFilter);
		DynamicObject[] newhisDys = this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
		// 2.获得该boid的旧数据版本并置为历史
		if (newhisDys == null || newhisDys.length == 0) {
			logger.error(this.hisServiceHelper.getEntityName() + " effectDataHis newhisDy ERROR!");
			logger.error("eventId is:" + eventId);
			throw new KDBizException(ResManager.loadKDString("不存在可生效的数据版本！",
					"AbstractNonTimeSeqAttachService_13", "hr-hers-business", new Object[0]));
		} else {
			// Exactly one match is allowed; several change versions under one event need
			// batchEffectDataHis.
			if (newhisDys.length > 1) {
				logger.error(this.hisServiceHelper.getEntityName() + " effectDataHis newhisDys ERROR!");
				logger.error("eventId is:" + eventId);
				throw new KDBizException(
						ResManager.loadKDString("同一事务下存在多个新的数据版本，请核对数据或使用批量接口！",
								"AbstractNonTimeSeqAttachService_14", "hr-hers-business", new Object[0]));
			} else {
				DynamicObject newHisDy = newhisDys[0];
				long boId = newHisDy.getLong("bo");
				QFilter oldHisDyFilter = new QFilter("bo", "=", boId);
				QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
				oldHisDyFilter.and(dataStatusFilter);
				DynamicObject oldHisDy = this.hisServiceHelper.loadDynamicObject(oldHisDyFilter);
				if (oldHisDy == null) {
					logger.error(this.hisServiceHelper.getEntityName() + " effectDataHis oldHisDy ERROR!");
					logger.error("eventId is:" + eventId + ",bo is:" + boId);
					throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
							"AbstractNonTimeSeqAttachService_1", "hr-hers-business", new Object[0]));
				}
				// The predecessor is retired with "-2" and lde set to the event before the new
				// version becomes "1", so after both updates the old version is historical and the
				// new one effective.
				oldHisDy.set("lde", eventId);
				oldHisDy.set("datastatus", "-2");
				this.hisServiceHelper.updateOne(oldHisDy);
				// 3.数据版本更新接口
				newHisDy.set("ee", eventId);
				newHisDy.set("eedt", new Date());
				newHisDy.set("bred", new Date());
				newHisDy.set("bredt", System.currentTimeMillis());
				newHisDy.set("datastatus", "1");
				setActualField(newHisDy);
				this.hisServiceHelper.updateOne(newHisDy);
				// 4.开放接口保存实体数据
				DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(newHisDy);
				// The bo's current row must already exist; it was created when the bo's first
				// version took effect.
				DynamicObject currentDy = this.serviceHelper
						.loadDynamicObject(new QFilter("id", "=", Long.valueOf(boId)));
				if (currentDy == null) {
					logger.error(this.hisServiceHelper.getEntityName() + " effectDataHis currentDy ERROR!");
					logger.error("eventId is:" + eventId + ",bo is:" + boId);
					throw new KDBizException(
							ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
									"AbstractNonTimeSeqAttachService_15", "hr-hers-business", new Object[0]));
				}
				// Fields from the object generated from the new version are copied onto the
				// existing row, and id is set back to the bo afterwards so the update targets that
				// same row.
				HRDynamicObjectUtils.copy(newDy, currentDy);
				currentDy.set("id", boId);
				this.serviceHelper.updateOne(currentDy);
			}
		}
	}
	
	public void batchEffectDataHis(List<Long> eventIdList) {
		// 1.从事务中获取待生效的数据版本
		QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
		QFilter boFilter = new QFilter("isnewbo", "=", "0");
		newHisDyFilter.and(boFilter);
		QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
		newHisDyFilter.and(seFilter);
		DynamicObject[] newHisDyArr = this.hisServiceHelper
				.loadDynamicObjectArray(new QFilter[] { newHisDyFilter, boFilter });
		// Maps each bo to the event of its pending version; Collectors.toMap throws
		// IllegalStateException if two pending versions share a bo.
		Map<Long, Long> boCeNewHisDyMap = Arrays.stream(newHisDyArr)
				.collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), newHisDy -> newHisDy.getLong("ce")));
		// 2.获得该boid的旧数据版本并置为历史
		List<Long> boList = Arrays.stream(newHisDyArr).map(dy -> dy.getLong("bo")).collect(Collectors.toList());
		QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
		QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
		DynamicObject[] oldHisDyArr = this.hisServiceHelper
				.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter, dataStatusFilter });
		Arrays.stream(oldHisDyArr).forEach(dy -> {
			long bo = dy.getLong("bo");
			// lde records which event retired the version; every loaded old version's bo comes
			// from the list, so the map has an entry for it.
			dy.set("lde", boCeNewHisDyMap.get(bo));
			dy.set("datastatus", "-2");
		});
		this.hisServiceHelper.update(oldHisDyArr);
		// 3.数据版本更新接口
		Arrays.stream(newHisDyArr).forEach(dy -> {
			// ee comes from each version's own ce because several events are processed together.
			dy.set("ee", dy.getLong("ce"));
			dy.set("eedt", new Date());
			dy.set("bred", new Date());
			dy.set("bredt", System.currentTimeMillis());
			dy.set("datastatus", "1");
			setActualField(dy);
		});
		this.hisServiceHelper.update(newHisDyArr);
		// 4.开放接口保存实体数据
		QFilter idFilter = new QFilter("id", "in", boList);
		// Current rows are loaded once for all bos.
		DynamicObject[] currentDyArr = this.serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter });
		// Each promoted version is matched to the current row whose id equals its bo; a version
		// with no current row is skipped without error, unlike in effectDataHis.
		Arrays.stream(newHisDyArr).forEach(hisDy -> {
			Arrays.stream(currentDyArr).filter(curDy -> hisDy.getLong("bo") == curDy.getLong("id")).forEach(curDy -> {
				HRDynamicObjectUtils.copy(HRHistoryHelper.genCurrentDynamicObject(hisDy), curDy);
				curDy.set("id", hisDy.getLong("bo"));
			});
		});
		this.serviceHelper.update(currentDyArr);
	}
	
	/**
	 * 新增bo数据并立即生效
	 */
	public void saveAndEffectBoDataHis(DynamicObject hisDy) {
		// 前置操作
		this.beforeSaveAndEffectBoDataHis(hisDy);
		// 1.参数校验
		String errorInfo = this.getErrorInfo(hisDy);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// 2.历史表默认值处理
		this.setHisField(hisDy);
		this.setSysField(hisDy);
		// 3.数据插入
		hisDy.set("isnewbo", "1");
		// ee is the creating event itself, as the version skips the pending stage and takes effect
		// in the same call.
		hisDy.set("ee", hisDy.getLong("ce"));
		hisDy.set("eedt", new Date());
		hisDy.set("bred", new Date());
		hisDy.set("bredt", System.currentTimeMillis());
		hisDy.set("datastatus", "1");
		setActualField(hisDy);
		// The effective version is saved first; the current row built from it follows with id set
		// to the bo.
		this.hisServiceHelper.saveOne(hisDy);
		DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(hisDy);
		currentDy.set("id", hisDy.get("bo"));
		this.serviceHelper.saveOne(currentDy);
	}
	
	/**
	 * Batch form of saveAndEffectBoDataHis; beforeSaveAndEffectBoDataHis is not called for the
	 * elements.
	 */
	public void batchSaveAndEffectBoDataHis(DynamicObjectCollection hisDyCol) {
		// 1.参数校验
		String errorInfo = this.getErrorInfoByMulDy(hisDyCol);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// 2.历史表默认值处理
		DynamicObjectCollection hisDyCollection = new DynamicObjectCollection();
		for (DynamicObject hisDy : hisDyCol) {
			this.setHisField(hisDy);
			this.setSysField(hisDy);
			hisDy.set("isnewbo", "1");
			hisDy.set("ee", hisDy.getLong("ce"));
			hisDy.set("eedt", new Date());
			hisDy.set("bred", new Date());
			hisDy.set("bredt", System.currentTimeMillis());
			hisDy.set("datastatus", "1");
			setActualField(hisDy);
			hisDyCollection.add(hisDy);
		}
		// 3.数据插入
		this.hisServiceHelper.save(hisDyCollection);
		DynamicObjectCollection currentDyCollection = new DynamicObjectCollection();
		hisDyCollection.forEach(hisDy -> {
			DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(hisDy);
			currentDy.set("id", hisDy.get("bo"));
			currentDyCollection.add(currentDy);
		});
		this.serviceHelper.save(currentDyCollection);
	}
	
	/**
	 * Empty hook run before validation in saveAndEffectBoDataHis.
	 */
	protected void beforeSaveAndEffectBoDataHis(DynamicObject hisDy) {
		
	}
	
	/**
	 * 新增数据版本并立即生效
	 */
	public void saveAndEffectDataHis(DynamicObject hisDy) {
		// The hook runs before validation, so its changes are checked as well.
		this.beforeSaveAndEffectDataHis(hisDy);
		// 1.参数校验
		String errorInfo = this.getErrorInfo(hisDy);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// 2.校验是否待生效
		boolean isExists = isSEDataHisExists(hisDy);
		if (isExists) {
			logger.error(this.hisServiceHelper.getEntityName() + " saveAndEffectDataHis isSEDataHisExists ERROR!");
			logger.error("eventId is:" + hisDy.getLong("ce") + ",bo is:" + hisDy.getLong("bo"));
			throw new KDBizException(
					ResManager.loadKDString("已存在待生效的数据版本！",
							"AbstractNonTimeSeqAttachService_0", "hr-hers-business", new Object[0]));
		}
		// 3.历史表默认值处理
		this.setHisField(hisDy);
		this.setSysField(hisDy);
		// 4.获取旧的数据版本
		hisDy.set("isnewbo", "0");
		long boId = hisDy.getLong("bo");
		QFilter oldHisDyFilter = new QFilter("bo", "=", boId);
		QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
		oldHisDyFilter.and(dataStatusFilter);
		DynamicObject oldHisDy = this.hisServiceHelper.loadDynamicObject(oldHisDyFilter);
		// Without an effective version there is nothing to retire, and the call fails before any
		// write.
		if (oldHisDy == null) {
			logger.error(this.hisServiceHelper.getEntityName() + " saveAndEffectDataHis oldHisDy ERROR!");
			logger.error("eventId is:" + hisDy.get("ce") + ",bo is:" + boId);
			throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！",
					"AbstractNonTimeSeqAttachService_16", "hr-hers-business", new Object[0]));
		}
		// 5.旧版本失效
		oldHisDy.set("lde", hisDy.get("ce"));
		oldHisDy.set("datastatus", "-2");
		this.hisServiceHelper.updateOne(oldHisDy);
		// 6.数据更新
		hisDy.set("ee", hisDy.get("ce"));
		hisDy.set("eedt", new Date());
		hisDy.set("bred", new Date());
		hisDy.set("bredt", System.currentTimeMillis());
		hisDy.set("datastatus", "1");
		setActualField(hisDy);
		this.hisServiceHelper.updateOne(hisDy);
		// 7.开放接口保存实体数据
		DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(hisDy);
		// The bo's current row must exist; it is overwritten with the new version's fields, and id
		// is restored afterwards.
		DynamicObject currentDy = this.serviceHelper.loadDynamicObject(new QFilter("id", "=", Long.valueOf(boId)));
		if (currentDy == null) {
			logger.error(this.hisServiceHelper.getEntityName() + " saveAndEffectDataHis currentDy ERROR!");
			logger.error("eventId is:" + hisDy.get("ce") + ",bo is:" + boId);
			throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
					"AbstractNonTimeSeqAttachService_15", "hr-hers-business", new Object[0]));
		}
		HRDynamicObjectUtils.copy(newDy, currentDy);
		currentDy.set("id", boId);
		this.serviceHelper.updateOne(currentDy);
	}
	
	/**
	 * 批量新增数据版本并立即生效
	 */
	public void batchSaveAndEffectDataHis(DynamicObjectCollection hisDyCol) {
		// 1.参数校验
		String errorInfo = this.getErrorInfoByMulDy(hisDyCol);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// 2.校验是否待生效
		List<Long> schBoList = checkSEDataHisExists(hisDyCol);
		if (schBoList != null && schBoList.size() > 0) {
			logger.error(
					this.hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis checkSEDataHisExists ERROR!");
			String boIdStr = StringUtils.join(schBoList.toArray(), ",");
			logger.error("bo in:" + boIdStr);
			throw new KDBizException(
					ResManager.loadKDString("已存在待生效的数据版本！",
							"AbstractNonTimeSeqAttachService_0", "hr-hers-business", new Object[0]));
		}
		List<Long> boList = hisDyCol.stream().map(hisDy -> {
			return hisDy.getLong("bo");
		}).collect(Collectors.toList());
		// 3.获取旧的数据版本
		QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
		QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
		oldHisDyFilter.and(dataStatusFilter);
		DynamicObject[] oldHisDyArr = this.hisServiceHelper
				.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
		// A lazy stream of the event ids, consumed only to build an error log message.
		Stream<Long> hisDyCe = hisDyCol.stream().map(hisDy -> {
			return hisDy.getLong("ce");
		});
		if (oldHisDyArr == null || oldHisDyArr.length == 0) {
			logger.error(
					this.hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
			String boIdStr = StringUtils.join(boList.toArray(), ",");
			String ceStr = StringUtils.join(hisDyCe.toArray(), ",");
			logger.error("eventId in:" + ceStr + ",bo in:" + boIdStr);
			throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！",
					"AbstractNonTimeSeqAttachService_16", "hr-hers-business", new Object[0]));
		} else {
			// 3(0).校验每个bo都存在旧数据版本
			List<Long> oldHisDyBoList = Arrays.stream(oldHisDyArr).map(oldHisDy -> oldHisDy.getLong("bo"))
					.collect(Collectors.toList());
			// Every bo needs an effective version. Example: bos [10, 11] where only 10 has one
			// give diffBo [11], and the batch fails before any write.
			List<Long> diffBo = boList.stream().filter(newHisBo -> !oldHisDyBoList.contains(newHisBo))
					.collect(Collectors.toList());
			if (diffBo != null && diffBo.size() > 0) {
				logger.error(this.hisServiceHelper.getEntityName()
						+ " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
				String boIdStr = StringUtils.join(diffBo.toArray(), ",");
				logger.error("bo is:" + boIdStr);
				throw new KDBizException(ResManager.loadKDString("该bo失效的数据版本不存在，请检查数据！",
						"AbstractNonTimeSeqAttachService_17", "hr-hers-business", new Object[0]));
			}
			// 4.旧版本失效
			Map<Long, Long> hisDyBoCeMap = hisDyCol.stream()
					.collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), hisDy -> hisDy.getLong("ce")));
			Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
				long boId = oldHisDy.getLong("bo");
				oldHisDy.set("lde", hisDyBoCeMap.get(boId));
				oldHisDy.set("datastatus", "-2");
			});
			this.hisServiceHelper.update(oldHisDyArr);
			// 5.历史表默认值处理(新版本)
			hisDyCol.forEach(hisDy -> {
				this.setHisField(hisDy);
				this.setSysField(hisDy);
				hisDy.set("isnewbo", "0");
				hisDy.set("ee", hisDy.get("ce"));
				hisDy.set("eedt", new Date());
				hisDy.set("bred", new Date());
				hisDy.set("bredt", System.currentTimeMillis());
				hisDy.set("datastatus", "1");
				setActualField(hisDy);
			});
			// 6.数据更新
			this.hisServiceHelper.update((DynamicObject[]) hisDyCol.toArray(new DynamicObject[0]));
			// 7.开放接口保存实体数据
			QFilter idFilter = new QFilter("id", "in", boList);
			DynamicObject[] currentDyArr = this.serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter });
			if (currentDyArr == null || currentDyArr.length == 0) {
				logger.error(this.hisServiceHelper.getEntityName()
						+ " batchSaveAndEffectDataHis currentDyArr ERROR!");
				String ceStr = StringUtils.join(hisDyCe.toArray(), ",");
				String boIdStr = StringUtils.join(boList.toArray(), ",");
				logger.error("eventId in:" + ceStr + ",bo in:" + boIdStr);
				throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
						"AbstractNonTimeSeqAttachService_15", "hr-hers-business", new Object[0]));
			}
			// 7(0).校验每个bo都存在当前表数据
			List<Long> currentIdList = Arrays.stream(currentDyArr)
					.map(currentDy -> currentDy.getLong("id")).collect(Collectors.toList());
			// Every bo also needs a current row; the ids missing from the loaded rows are logged
			// and the call fails.
			List<Long> diffIdAndBo = boList.stream().filter(bo -> !currentIdList.contains(bo)).collect(Collectors.toList());
			if (diffIdAndBo != null && diffIdAndBo.size() > 0) {
				logger.error(this.hisServiceHelper.getEntityName()
						+ " batchSaveAndEffectDataHis currentDyArr ERROR!");
				String boIdStr = StringUtils.join(diffIdAndBo.toArray(), ",");
				logger.error("bo in:" + boIdStr);
				throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
						"AbstractNonTimeSeqAttachService_15", "hr-hers-business", new Object[0]));
			}
			// Maps bo to its new version so each current row copies the fields of its own version;
			// the id is restored after the copy.
			Map<Long, DynamicObject> hisDyBoMap = hisDyCol.stream()
					.collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), hisDy -> hisDy));
			Arrays.stream(currentDyArr).forEach(currentDy -> {
				long currentId = currentDy.getLong("id");
				DynamicObject newDy = HRHistoryHelper
						.genCurrentDynamicObject(hisDyBoMap.get(Long.valueOf(currentId)));
				HRDynamicObjectUtils.copy(newDy, currentDy);
				currentDy.set("id", currentId);
			});
			this.serviceHelper.update(currentDyArr);
		}
	}
	
	protected void beforeSaveAndEffectDataHis(DynamicObject hisDy) {
		
	}
	
	/**
	 * 判断是否存在待生效的数据版本
	 */
	public boolean isSEDataHisExists(DynamicObject hisDy) {
		// Any version of this bo with datastatus "0" counts, whatever event created it.
		long bo = hisDy.getLong("bo");
		QFilter scheduleEffectFilter = new QFilter("datastatus", "=", "0");
		QFilter oldHisDyFilter = new QFilter("bo", "=", bo);
		return this.hisServiceHelper.isExists(new QFilter[] { oldHisDyFilter, scheduleEffectFilter });
	}
	
	/**
	 * 校验是否存在待生效的数据版本，返回存在待生效版本的bo，不存在时返回null
	 */
	public List<Long> checkSEDataHisExists(DynamicObjectCollection hisDyCol) {
		// Looks up pending versions for all bos in one query and reads only the bo column.
		List<Long> boList = hisDyCol.stream().map(hisDy -> {
			return hisDy.getLong("bo");
		}).collect(Collectors.toList());
		QFilter scheduleEffectFilter = new QFilter("datastatus", "=", "0");
		QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
		DynamicObjectCollection scheDyColl = this.hisServiceHelper.queryOriginalCollection("bo",
				new QFilter[] { scheduleEffectFilter, oldHisDyFilter });
		// Returns null, not an empty list, when none exist; otherwise a bo appears once per
		// pending version it has.
		if (scheDyColl == null || scheDyColl.size() == 0) {
			return null;
		} else {
			return scheDyColl.stream().map(hisDy -> {
				return hisDy.getLong("bo");
			}).collect(Collectors.toList());
		}
	}
}
