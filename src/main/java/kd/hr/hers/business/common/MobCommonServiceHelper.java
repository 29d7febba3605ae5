/*
 * Finds the current user's hers_ermanfile record that has status 1 and a primary file type. It
 * first matches the file's person to the logged-in user id. If that finds nothing, it reads the
 * user's phone from bos_user, looks for a hers_percontact row whose workphone equals it, and tries
 * again with that contact's person. The result is null when neither path finds a file.
 */
package kd.hr.hers.business.common;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 手机端工具类
 *
 */
public class MobCommonServiceHelper {

    private static final String PAGE_HERS_ERMANFILE = "hers_ermanfile";
    private static final String PAGE_BOS_USER = "bos_user";

    public static DynamicObject getERManFileObject() {

        HRBaseServiceHelper erManFileHelper = new HRBaseServiceHelper(PAGE_HERS_ERMANFILE);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        QFilter personFilter = new QFilter("person", "=",userId);
        // Both lookups share this filter, so the fallback applies the same status and primary file
        // type conditions.
        QFilter commonFilter = new QFilter("status", "=", "1")
                .and("filetype.isprimary", "=", true);
        DynamicObject result = erManFileHelper.loadDynamicObject(new QFilter[]{personFilter, commonFilter});
        if (result == null){
            HRBaseServiceHelper bosUserHelper = new HRBaseServiceHelper(PAGE_BOS_USER);
            QFilter userFilter = new QFilter("id", "=",userId);
            DynamicObject user= bosUserHelper.queryOriginalOne("id,phone", new QFilter[]{userFilter});

            HRBaseServiceHelper contactHelper = new HRBaseServiceHelper("hers_percontact");
            QFilter contactFilter = new QFilter("workphone", "=",user.getString("phone"));
            DynamicObject contactObj= contactHelper.queryOriginalOne("id,person,workphone", new QFilter[]{contactFilter});
            // When no contact matches, the result stays null.
            if (contactObj != null){
                Long personId = contactObj.getLong("person");
                personFilter = new QFilter("person", "=",personId);
                result = erManFileHelper.loadDynamicObject(new QFilter[]{personFilter, commonFilter});
            }
        }


        return result;
    }
}
