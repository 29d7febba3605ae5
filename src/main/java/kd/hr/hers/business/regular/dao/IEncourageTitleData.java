/*
 * Declares queries returning encourage-title DynamicObject arrays: all records, or selected by
 * property and values.
 */
package kd.hr.hers.business.regular.dao;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEncourageTitleData {
    DynamicObject[] queryEncourageTitleAll();
    DynamicObject[] queryEncourageTitleByParams(String selectProperty, String[] propertyValue);
}
