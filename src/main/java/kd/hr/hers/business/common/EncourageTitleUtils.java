/*
 * Picks one description at random from the encouragement rows whose belongpage is any of the given
 * page codes, and returns an empty string when the query yields no rows.
 */
package kd.hr.hers.business.common;

import java.security.SecureRandom;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 赞美语方法类
 */
public class EncourageTitleUtils {

    /**
     * 获取对应页面赞美语
     * @Param pageId 页面编码数组
     */
    public static String getEncourageTitle(String[] pageId){

        String description = "";

        EncourageTitleDataImpl encourageTitleData = new EncourageTitleDataImpl();
        DynamicObject[] encourageTitleObjs = encourageTitleData.queryEncourageTitleByParams("belongpage",pageId);

        if (null != encourageTitleObjs && encourageTitleObjs.length > 0){
            int max = encourageTitleObjs.length;
            SecureRandom secureRandom = new SecureRandom();
            // nextInt(max) gives an index from 0 to max-1, so with three matching rows it picks 0,
            // 1 or 2, and the index always stays inside the array.
            int rand = secureRandom.nextInt(max);
            description = encourageTitleObjs[rand].getString("description");
        }

        return description;
    }
}
