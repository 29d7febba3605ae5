/*
 * Resolves a hers_person id for the logged-in user by trying four steps in turn. First it looks
 * for a person whose id equals the user id. Next it takes the person of a hers_percontact row
 * whose workphone matches the user's bos_user phone. Then it tries a person whose description is
 * 1010. Last it takes the first person from an unfiltered query. It returns 0 when that final
 * query also finds no rows.
 */
package kd.hr.hers.business.common;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PersonInitHelper {
    public static Long initPersonId() {
        //判断当前用户是否在员工信息中
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hers_person");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        QFilter f = new QFilter("id", "=", userId);
        DynamicObject person = personHelper.queryOriginalOne("id",new QFilter[]{f});


        // The user id itself is returned here, because it is already the id of an existing person.
        if (person != null){
            return userId ;
        }

        //查询当前登录的user的id 和name,phone
        HRBaseServiceHelper bosHelper = new HRBaseServiceHelper("bos_user");
        QFilter f1 = new QFilter("id", "=", userId);
        QFilter[] filters = {f1};

        DynamicObject user = bosHelper.queryOriginalOne("id,name,phone",filters);
        String phone = (String) user.get("phone");

        //拿phone进员工联系人中匹配
        HRBaseServiceHelper hrHelper = new HRBaseServiceHelper("hers_percontact");
        QFilter f2 = new QFilter("workphone", "=", phone);
        QFilter[] filters2 = {f2};

        DynamicObject contactObj = hrHelper.queryOriginalOne("id,person,workphone",filters2);
        long personId;
        //有则返回对应的person id
        if (contactObj != null){
            personId = contactObj.getLong("person");
        }else {
        //没有，特殊处理下，拿description为1010的人员去匹配
            f2 = new QFilter("description", "=", "1010");
            DynamicObject personObj = personHelper.queryOriginalOne("id,description",new QFilter[]{f2});
            if (personObj != null){
                personId = personObj.getLong("id");
            }else {
                // A null filter array puts no condition on the query, and no order is given, so
                // this code does not fix which person comes first.
                DynamicObject[] persons = personHelper.query("id",null);
                if (persons == null || persons.length == 0){
                personId = 0L;
                }else {
                    personId = persons[0].getLong("id");
                }
            }
        }

        return  personId;
    }
}
