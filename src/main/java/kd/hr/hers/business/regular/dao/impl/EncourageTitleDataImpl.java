/*
 * Reads encouraged-title records from the hers_encouragetitle entity through one shared
 * HRBaseServiceHelper, always selecting the same five fields. One method loads every record with
 * an empty filter array; the other limits a field chosen by the caller to a set of values.
 */
package kd.hr.hers.business.regular.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.regular.dao.IEncourageTitleData;

/**
 * 鼓励职称实现类
 */
public class EncourageTitleDataImpl implements IEncourageTitleData {
    private static HRBaseServiceHelper BASESERVICEHELPER=new HRBaseServiceHelper("hers_encouragetitle");
    private static final String SELECTPROP="id,number,belongpage,title,description";
    /**
     * 所有鼓励职称信息
     */
    @Override
    public DynamicObject[] queryEncourageTitleAll() {
        return BASESERVICEHELPER.query(SELECTPROP,new QFilter[]{});
    }
    /**
     * 通过子集名称查询鼓励的职称
     * @param property 过滤字段
     * @param belongPage 子集名称
     */
    @Override
    public DynamicObject[] queryEncourageTitleByParams(String property,String[] belongPage){
        // The caller supplies the field name, so it must be a field of hers_encouragetitle; a
        // record matches if that field equals any value in belongPage.
        QFilter qFilter=new QFilter(property,QCP.in,belongPage);
        return BASESERVICEHELPER.query(SELECTPROP,new QFilter[]{qFilter});
    }
}
