/*
 * Gives callers of the common service contract an implementation that writes nothing; a null
 * validate result reports no problem rows, and a null effect result reports no person.
 */
package kd.hr.hers.business.file.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Every operation here is a no-op. validate and effect return null; delete comes unchanged from
 * the base class.
 */
public class ERFileValidateService extends AbstractERFileService {

  private static Log logger = LogFactory.getLog(ERFileValidateService.class);

  @Override
  public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
    return null;
  }

  @Override
  public void save(String entityName, DynamicObject[] dys) {
  }

  @Override
  public void addNew(String entityName, DynamicObject[] dys) {
  }

  @Override
  public void update(String entityName, DynamicObject[] dys) {
  }

  @Override
  public void effect(DynamicObject[] dys) {

  }

  @Override
  public Long effect(String entityName, long eventId, Date bred, long bredt) {
    return null;
  }


  @Override
  public void discard(String entityName, long eventId) {
  }

  @Override
  public void unAudit(String entityName, long eventId) {

  }

  /**
   * The event overload ignores eventId as well as the rows.
   */
  @Override
  public void update(String entityName, DynamicObject[] dys, long eventId) {
  }
}
