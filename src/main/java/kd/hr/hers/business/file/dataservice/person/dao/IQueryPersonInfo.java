/*
 * Declares a single query that takes a parameter map and returns its results as one map.
 */
package kd.hr.hers.business.file.dataservice.person.dao;

import java.util.Map;

public interface IQueryPersonInfo {

    Map<String,Object> queryPersonInfo(Map<String, Object> paramsMap);
}
