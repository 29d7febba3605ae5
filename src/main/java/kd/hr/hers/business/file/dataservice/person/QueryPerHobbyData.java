/*
 * Reads interest and hobby data in four ways: a person's current rows from hers_perhobby, their
 * history rows from hers_perhobbyhis, the full hbss_hobby base data with its hobby type, and the
 * comma-separated hobbyname value of one person's row split into a list.
 */
package kd.hr.hers.business.file.dataservice.person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class QueryPerHobbyData {
    /**
     * 查询兴趣爱好信息
     * @param personId
     * @return
     */
    public static   DynamicObject[] queryPerHobbyInfo(Long personId){

        String fields = "id,person,interest,hobby,letter,description";
        HRBaseServiceHelper perhobbyInfoHelper = new HRBaseServiceHelper("hers_perhobby");
        QFilter perhobbyInfoIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter[] perhobbyInfoFilters = {perhobbyInfoIdFilter};
        DynamicObject[] perhobbyInfo = perhobbyInfoHelper.query(fields, perhobbyInfoFilters);
        if (perhobbyInfo != null) {
            return perhobbyInfo;
        } else {
            return null;
        }
    }
    /**
     * 查询兴趣爱好信息历史
     * @param personId
     * @return
     */
    public static   DynamicObject[] queryPerHobbyHisInfo(Long personId){

        String fields = "id,person,interest,hobby,letter,description";
        HRBaseServiceHelper perhobbyInfoHelper = new HRBaseServiceHelper("hers_perhobbyhis");
        QFilter perhobbyInfoIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter[] perhobbyInfoFilters = {perhobbyInfoIdFilter};
        DynamicObject[] perhobbyInfo = perhobbyInfoHelper.query(fields, perhobbyInfoFilters);
        if (perhobbyInfo != null) {
            return perhobbyInfo;
        } else {
            return null;
        }
    }
    /**
     * 查询基础数据兴趣爱好
     * @return
     */
    public static DynamicObject[] queryBaseHobbyInfo() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_hobby");
        String select = "id,name,hobbytype.name,hobbytype.id";
        // A null filter array sets no condition, so every base hobby row is loaded with its type's
        // name and id.
        DynamicObject[] hobbyObjs = serviceHelper.query(select, null);
        return hobbyObjs;
    }
    /**
     * 查询人员的兴趣爱好名称列表
     * @param personId
     * @return
     */
    public static List<String> getPerHobbyIds(Long personId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_perhobby");
        String select = "id,hobbyname";
        // This filter compares the person field directly rather than person.id, and queryOne reads
        // only one of the person's rows.
        QFilter personIdFilter = new QFilter("person", QCP.equals,personId);
        DynamicObject hobbyObj = serviceHelper.queryOne(select,new QFilter[] {personIdFilter});
        // There are three outcomes: null when the person has no row, an empty list when hobbyname
        // is blank, and otherwise the split values.
        if(null!=hobbyObj){
            String hobby = hobbyObj.getString("hobbyname");
            if(HRStringUtils.isEmpty(hobby)){
                return new ArrayList<>();
            }
            // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries;
            // String.split keeps inner empty parts and drops trailing ones, so "12,,34," gives
            // "12", "" and "34".
            List<String> hobbies = Arrays.asList(hobby.split(","));
            return hobbies;
        }
        return null;
    }

}
