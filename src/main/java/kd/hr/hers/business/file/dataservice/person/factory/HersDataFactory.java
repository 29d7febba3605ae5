/*
 * Static factory that returns a new QueryPersonalFileDataImpl behind the IQueryPersonalFileData
 * interface, or a new ERFileEntityFieldHelper; every call builds a fresh object, so callers never
 * share an instance.
 */
package kd.hr.hers.business.file.dataservice.person.factory;

import kd.hr.hers.business.file.dataservice.person.dao.IQueryPersonalFileData;
import kd.hr.hers.business.file.dataservice.person.dao.impl.QueryPersonalFileDataImpl;
import kd.hr.hers.business.file.servicehelper.ERFileEntityFieldHelper;

/**
 * 专属人事数据工厂函数
 */
public class HersDataFactory {

    /**
     * 查询档案所有信息的操作类
     * @return
     */
    public static IQueryPersonalFileData getPersonDataInstance(){
        return new QueryPersonalFileDataImpl();
    }

    /**
     * 档案实体字段配置帮助类
     * @return
     */
    public static ERFileEntityFieldHelper getERFileCnfHelper(){
        return new ERFileEntityFieldHelper();
    }

}
