/*
 * Reads rows of hers_encouragetitle through one static HRBaseServiceHelper, always selecting the
 * five columns in SELECTPROP. One query has no conditions, and the other matches a property named
 * by the caller against a set of values, so callers such as EncourageTitleUtils choose which
 * column to filter on.
 */
package kd.hr.hers.business.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * hers_encouragetitle 赞美语表 数据接口实现
 */
public class EncourageTitleDataImpl implements IEncourageTitleData {

    // service call helper
    private static HRBaseServiceHelper BASESERVICEHELPER = new HRBaseServiceHelper("hers_encouragetitle");

    // select columns
    private static final String SELECTPROP = "id,number,belongpage,title,description";

    /**
     * 查询赞美语表全部列表数据
     *
     * @return
     */
    @Override
    public DynamicObject[] queryEncourageTitleAll() {
        // An empty filter array puts no condition on the query, so every row comes back.
        DynamicObject[] objs = BASESERVICEHELPER.query(SELECTPROP, new QFilter[]{});
        return objs;
    }

    /**
     * 根据参数查询赞美语表列表数据
     *
     * @param property
     * @param paramValue
     * @return
     */
    @Override
    public DynamicObject[] queryEncourageTitleByParams(String property, String[] paramValue) {
        QFilter qFilter = new QFilter(property, "in", paramValue);
        DynamicObject[] objs = BASESERVICEHELPER.query(SELECTPROP, new QFilter[]{qFilter});
        return objs;
    }
}
