/*
 * Keeps history entities and their current entities in step. addNew points each history row's bo
 * at the current record of the same person, either found by query or freshly generated. update
 * writes the loaded rows back and falls back to addNew when none load. effect, in one required
 * transaction, takes an event's rows still at datastatus 0, sets their end value, rewrites earlier
 * datastatus 1 versions of the same bo and saves current rows built from them.
 */
package kd.hr.hers.business.file.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.cache.factory.HERSCacheFactory;
import kd.hr.hers.business.file.helper.ERFileHelper;

public class DefaultERFileService extends AbstractERFileService {
  private static final Log logger = LogFactory.getLog(DefaultERFileService.class);
  // excluded: 特殊处理的实体
  private static final Set<String> excludeEntity =
    new HashSet<String>(
      Arrays.asList("hers_personhis", "hers_employeehis", "hers_cmpemphis", "hers_depemphis"));

  @Override
  public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
    // A null result reports no problem rows for any batch.
    return null;
  }

  @Override
  public void save(String entityName, DynamicObject[] dys) {
    // Null or empty batches are skipped; otherwise rows are saved as given, with no bo or
    // person_id handling.
    if (dys != null && dys.length > 0) {
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
      serviceHelper.save(dys);
    }
  }

  @Override
  public void addNew(String entityName, DynamicObject[] dys) {
    if (dys != null && dys.length > 0) {
      // 单据上没有person属性时改用bo
      String fieldKey = "person";
      String queryKey = "person";
      // Only the first row is checked, so a batch must share one entity type; without person, the
      // current record is matched on its id against the row's bo.
      if (!ERFileHelper.existProperty(dys[0], "person")) {
        fieldKey = "bo";
        queryKey = "id";
      }
      doTraceData(dys, null, "addnew");

      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
      for (DynamicObject dy : dys) {
        // Holds the person value or, for entities without person, the row's bo; genCurrentId
        // returns 0 when this is null or 0.
        Long personId = dy.getLong(fieldKey);
        // The id of the person's current record, or a new one when there is none yet. Effect later
        // saves the current record under this bo.
        long currentId = genCurrentId(entityName, queryKey, personId);
        boolean existPersonPro = dy.getDataEntityType().getProperties().containsKey("person_id");
        if (existPersonPro) {
          dy.set("person_id", personId);
        }
        // Rows of the four excluded history entities keep the bo they came with; the others point
        // at the current record, so versions of one person share a bo.
        if (ERFileHelper.existProperty(dy, "bo") && !excludeEntity.contains(entityName)) {
          dy.set("bo", currentId);
        }
      }
      serviceHelper.save(dys);
    }
  }

  @Override
  public void update(String entityName, DynamicObject[] dys) {
    if (dys != null && dys.length > 0) {
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

      DynamicObject[] dysNew = ERFileHelper.loadObjectToUpdate(entityName, dys);

      // Only the first loaded element is checked, so a null there sends the whole batch to addNew.
      if (dysNew == null || dysNew.length < 1 || dysNew[0] == null) {
        // 当前表没有数据则走新增
        addNew(entityName, dys);
      } else {
        serviceHelper.update(dysNew);
      }
    }
  }

  @Override
  public void effect(DynamicObject[] dys) {
  }

  @Override
  public Long effect(String entityName, long eventId, Date bred, long bredt) {
    Long personId = null;
    // Any failure in effectByDetail marks the transaction for rollback and is rethrown, so trace,
    // invalidation and current-row writes are not committed in part.
    try (TXHandle txHandle = TX.required()) {
      try {
        personId = effectByDetail(entityName, eventId, bred, bredt);
      } catch (Exception e) {
        txHandle.markRollback();
        throw e;
      }
    }
    return personId;
  }

  @Override
  public void unAudit(String entityName, long eventId) {
    super.unAudit(entityName, eventId);
  }

  @Override
  public void discard(String entityName, long eventId) {
    super.discard(entityName, eventId);
  }

  /**
   * Returns 0 without a query for a blank name, a name under three characters, or a null or 0
   * person. Otherwise the name loses its last three characters (hers_cmpemphis becomes
   * hers_cmpemp). The id of the first row whose key equals personId is used. If no row is found or
   * its id is 0, a new id is drawn from that entity's sequence.
   */
  private long genCurrentId(String entityName, String key, Long personId) {
    long currentId = 0;
    if (HRStringUtils.isEmpty(entityName)
        || entityName.length() < 3
        || personId == null
        || personId == 0) {
      return currentId;
    }

    StringBuffer sb = new StringBuffer(entityName);
    sb = sb.delete(sb.length() - 3, sb.length());
    entityName = sb.toString();
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
    QFilter filter = new QFilter(key, "=", personId);
    QFilter[] filters = {filter};

    DynamicObject currentObj = hrBaseServiceHelper.queryOne("id", filters);
    if (currentObj != null) {
      currentId = currentObj.getLong("id");
    }

    if (currentId == 0) {
      // 没取到再重新生成id
      currentId = ORM.create().genLongId(entityName);
    }
    return currentId;
  }

  /**
   * Trims the name the same way, but always draws a fresh id with no lookup; returns 0 for a blank
   * or too-short name.
   */
  private long genCurrentId(String entityName) {
    long currentId = 0;
    if (HRStringUtils.isEmpty(entityName) || entityName.length() < 3) {
      return currentId;
    }

    StringBuffer sb = new StringBuffer(entityName);
    sb = sb.delete(sb.length() - 3, sb.length());
    entityName = sb.toString();
    currentId = ORM.create().genLongId(entityName);
    return currentId;
  }

  /**
   * Only the event's rows still at datastatus 0 are taken; with none, null is returned and effect
   * reports no person.
   */
  private Long effectByDetail(String entityName, long eventId, Date bred, long bredt) {
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
    QFilter filter = new QFilter("ce", "=", eventId);
    QFilter statusFilter = new QFilter("datastatus", "=", "0");
    QFilter[] filters = {filter, statusFilter};
    DynamicObject[] hisDys = hrBaseServiceHelper.loadDynamicObjectArray(entityName, filters);
    if (hisDys == null || hisDys.length < 1 || hisDys[0] == null) {
      return null;
    }

    // 单据上没有person属性时改用bo
    String key = "person";
    if (!ERFileHelper.existProperty(hisDys[0], "person")) {
      key = "bo";
    }
    // The person or bo value may hold a referenced object or a raw Long; any other type leaves
    // personId null, which later sends control to the generic current-row branch.
    Object obj = hisDys[0].get(key);
    Long personId = null;
    if (obj instanceof DynamicObject) {
      personId = ((DynamicObject) obj).getLong("id");
    } else if (obj instanceof Long) {
      personId = hisDys[0].getLong(key);
    }

    for (DynamicObject dyHis : hisDys) {
      dyHis.set("bredt", bredt);
      // 将同一bo的旧有效版本置为无效
      if (ERFileHelper.existProperty(dyHis, "bo")) {
        // The earlier versions are read with only the queryFieldByInvalid fields and traced
        // against this event before they are updated.
        DynamicObject[] previousObjHis = hrBaseServiceHelper.query(ERFileHelper.queryFieldByInvalid(),
            new QFilter[] {new QFilter("bo", "=", dyHis.getLong("bo")), new QFilter("datastatus", "=", "1")});
        super.doTraceData(previousObjHis, eventId, "invalid");
        hrBaseServiceHelper.update(previousObjHis);
      }
    }

    // 记录单据历史数据
    DynamicObject[] dys = hisDys;
    super.doTraceData(dys, null, "effect");
    hrBaseServiceHelper.update(dys);

    // For the person history entity only name, number and headsculpture reach hers_person; every
    // other case gets a full current copy of each row.
    if ("hers_personhis".equals(entityName) && personId != null && personId != 0L) {
      effectPersonCurrent(dys, personId);
    } else {

      DynamicObject[] currentDys = new DynamicObject[dys.length];
      int i = 0;
      String currentEntityName = null;
      for (DynamicObject objHis : dys) {
        DynamicObject currentObj = HRHistoryHelper.genCurrentDynamicObject(objHis);
        if (currentEntityName == null) {
          // The current entity name comes from the first generated row, so all rows are saved
          // under that one type.
          currentEntityName = currentObj.getDataEntityType().getName();
        }
        // Using bo as the id maps every version of one bo onto the same current record; rows
        // without bo reuse their history id.
        if (ERFileHelper.existProperty(objHis, "bo")) {
          currentObj.set("id", objHis.get("bo"));
        } else if (ERFileHelper.existProperty(objHis, "id")) {
          currentObj.set("id", objHis.get("id"));
        }
        currentDys[i] = currentObj;
        i++;
      }
      hrBaseServiceHelper = new HRBaseServiceHelper(currentEntityName);

      hrBaseServiceHelper.save(currentDys);
    }
    return personId;
  }

  /**
   * Reads only the first history row. If hers_person has the person, only the fields present on it
   * are updated; otherwise a full current row is saved with the history bo as its id.
   */
  private void effectPersonCurrent(DynamicObject[] dys, Long personId) {
    if (dys == null || dys.length < 1 || dys[0] == null) {
      return;
    }

    DynamicObject perHis = dys[0];

    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_person");
    DynamicObject[] pers = hrBaseServiceHelper.loadDynamicObjectArray(new Object[] {personId});
    if (pers != null && pers.length >= 1) {
      /*
       * 更新历史表上的： name/number/照片（headsculpture）
       * 到当前主数据的： name/number/照片（headsculpture）
       */
      if (ERFileHelper.existProperty(pers[0], "name")) {
        pers[0].set("name", perHis.get("name"));
      }
      if (ERFileHelper.existProperty(pers[0], "number")) {
        pers[0].set("number", perHis.get("number"));
      }
      if (ERFileHelper.existProperty(pers[0], "headsculpture")) {
        pers[0].set("headsculpture", perHis.get("headsculpture"));
      }
      hrBaseServiceHelper.update(pers);
    } else {
      DynamicObject currentObj = HRHistoryHelper.genCurrentDynamicObject(perHis);
      currentObj.set("id", perHis.get("bo"));
      hrBaseServiceHelper.save(new DynamicObject[] {currentObj});
    }
  }

  @Override
  public void update(String entityName, DynamicObject[] dys, long eventId) {
    if (dys != null && dys.length > 0) {
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

      DynamicObject[] dysNew = ERFileHelper.loadObjectToUpdate(entityName, dys);
      if (dysNew == null || dysNew.length < 1 || dysNew[0] == null) {
        super.setSysField(dys);
        setPersonModelId(entityName, dys, eventId);
        // 当前表没有数据则走新增
        addNew(entityName, dys);
      } else {
        serviceHelper.update(dysNew);
      }
    } else {
      if (!excludeEntity.contains(entityName)) {
        updateByDetail(entityName, eventId);
      }
    }
  }

  private void setPersonModelId(String entityName, DynamicObject[] dys, long eventId) {
    // The attached class configured for the entity decides how many ids are filled: depempattached
    // fills all three, and any unknown value fills none.
    String attachedCls =
        HERSCacheFactory.getInstance("hers_erfileathclscnf").getValue(entityName);
    switch (attachedCls) {
      case "empattached":
        super.setEmployeeId(dys, getPersonModelId("hers_employeehis", eventId));
        break;
      case "cmpempattached":
        super.setEmployeeId(dys, getPersonModelId("hers_employeehis", eventId));
        super.setCmpEmpId(dys, getPersonModelId("hers_cmpemphis", eventId));
        break;
      case "depempattached":
        super.setEmployeeId(dys, getPersonModelId("hers_employeehis", eventId));
        super.setCmpEmpId(dys, getPersonModelId("hers_cmpemphis", eventId));
        super.setDepEmpId(dys, getPersonModelId("hers_depemphis", eventId));
        break;
      default:
        break;
    }
  }

  private long getPersonModelId(String entityName, long eventId) {
    // 按事件查询历史表，返回其bo
    long resulte = 0;

    QFilter fiter = new QFilter("ce", "=", eventId);

    HRBaseServiceHelper employeeHisHelper = new HRBaseServiceHelper(entityName);
    // Yields 0 when the event has no row in that entity, and the setters then receive that 0.
    DynamicObject employeeObject = employeeHisHelper.queryOne("bo", fiter);
    if (employeeObject != null) {
      resulte = employeeObject.getLong("bo");
    }

    return resulte;
  }

  private void updateByDetail(String entityName, long eventId) {
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
    QFilter filter = new QFilter("ce", "=", eventId);
    QFilter[] filters = {filter};
    // Unlike effect, rows are loaded whatever their datastatus, and only their trace data changes.
    DynamicObject[] hisDys = hrBaseServiceHelper.loadDynamicObjectArray(entityName, filters);
    if (hisDys == null || hisDys.length < 1 || hisDys[0] == null) {
      return;
    }
    // 记录单据历史数据
    DynamicObject[] dys = hisDys;
    super.doTraceData(dys, null, "delete");
    hrBaseServiceHelper.update(dys);
  }
}
