package kd.hr.hers.business.common;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询 hers_encouragetitle
 * 提供无条件全部查询和基于属性名的条件查询
 */
public interface IEncourageTitleData {

    /**
     * 查询赞美语表全部列表数据
     * @return
     */
    DynamicObject[] queryEncourageTitleAll();

    /**
     * 根据参数查询赞美语表列表数据
     *
     * @param property
     * @param paramValue
     * @return
     */
    DynamicObject[] queryEncourageTitleByParams(String property, String[] paramValue);
}
