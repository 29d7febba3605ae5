package kd.hr.hers.business.file.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each method acts on a whole batch of rows of one entity, or on all rows of one change event.
 */
public interface IERFileService {
  /**
   * 批量校验页面输入数据
   *
   * @param entityName
   * @param dys model对象
   * @return 有问题的数据返回
   */
  Map<String, Object> validate(String entityName, DynamicObject[] dys);

  /**
   * 批量保存到数据库
   *
   * @param entityName
   * @param dys
   */
  void save(String entityName, DynamicObject[] dys);

  /**
   * 批量插入数据库
   *
   * @param entityName
   * @param dys
   */
  void addNew(String entityName, DynamicObject[] dys);

  /**
   * 批量更新数据库
   *
   * @param entityName
   * @param dys
   */
  void update(String entityName, DynamicObject[] dys);

  /**
   * Update tied to a change event. eventId lets an implementation link or trace that event's
   * history rows, for example when dys is empty.
   */
  void update(String entityName, DynamicObject[] dys, long eventId);
  /**
   * 批量生效
   *
   * @param dys
   */
  void effect(DynamicObject[] dys);
  /**
   * 按事件生效
   *
   * @param entityName
   * @param eventId
   * @param bred 生效日期
   * @param bredt 失效日期
   * @return 员工personId
   */
  Long effect(String entityName, long eventId, Date bred, long bredt);

  /**
   * 制单活动废弃
   *
   * @param entityNames
   * @param eventId
   */
  void discard(String entityNames, long eventId);

  /**
   * 制单活动删除
   *
   * @param entityName
   * @param eventId
   */
  void delete(String entityName, long eventId);
  
  /**
   * 反审核
   *
   * @param entityName
   * @param eventId
   */
  void unAudit(String entityName, long eventId);
}
