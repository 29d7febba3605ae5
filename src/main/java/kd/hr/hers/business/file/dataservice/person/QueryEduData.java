/*
 * Reads and maintains a person's education records in hers_educationexp_update. Two methods each
 * read one record: either the one whose ishighestdegree is "1", or any one, without a field list.
 * updateIsHighdegree resets the flag on one other flagged record, so calling it before marking a
 * record leaves that record as the flagged one.
 */
package kd.hr.hers.business.file.dataservice.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 查询教育信息
 */
public class QueryEduData {
    /**
     * 查询最高学历教育信息
     * @param personId
     * @return
     */
    public static   DynamicObject queryPersonHighestEduInfo(Long personId){

        String fields = "admissiondate,gradutiondate,graduateschool,major,education,degree," +
                "edunature,ishighestdegree,schoolsystem,schooltype,diplomanumber," +
                "isautheneducation,diplomanapprove,degreenumber,isauthendegree,degreeapprove," +
                "authedegree,description";
        HRBaseServiceHelper eduInfoHelper = new HRBaseServiceHelper("hers_educationexp_update");
        QFilter eduInfoIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter isHighestDegreeFilter = new QFilter("ishighestdegree",QCP.equals,"1");
        eduInfoIdFilter.and(isHighestDegreeFilter);
        QFilter[] eduInfoFilters = {eduInfoIdFilter};
        // queryOne returns a single object; if several records carry the flag, which one comes
        // back is not fixed by any order here.
        DynamicObject eduInfo = eduInfoHelper.queryOne(fields, eduInfoFilters);
        if (eduInfo != null) {
            return eduInfo;
        } else {
            return null;
        }
    }

    /**
     * 查询一条教育信息
     * @param personId
     * @return
     */
    public static   DynamicObject queryPersonEduInfo(Long personId){

        HRBaseServiceHelper eduInfoHelper = new HRBaseServiceHelper("hers_educationexp_update");
        QFilter eduInfoIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter[] eduInfoFilters = {eduInfoIdFilter};
        // No field list and no order are given, so this yields one of the person's records with no
        // stated preference.
        DynamicObject eduInfo = eduInfoHelper.queryOne( eduInfoFilters);
        if (eduInfo != null) {
            return eduInfo;
        } else {
            return null;
        }
    }
    /**
     * 更新最高学历字段
     * @param personId
     * @param pkId
     */
    public static void updateIsHighdegree(Long personId,Long pkId){
        String fields = "admissiondate,gradutiondate,graduateschool,major,education,degree," +
                "edunature,ishighestdegree,schoolsystem,schooltype,diplomanumber," +
                "isautheneducation,diplomanapprove,degreenumber,isauthendegree,degreeapprove," +
                "authedegree,description";

        HRBaseServiceHelper dyHelper = new HRBaseServiceHelper("hers_educationexp_update");
        QFilter dyIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter isHighestDegreeFilter = new QFilter("ishighestdegree",QCP.equals,"1");
        dyIdFilter.and(isHighestDegreeFilter);
        // pkId excludes the record being saved so its own flag is kept. For example, with record 5
        // flagged and pkId 7, record 5 is set to "0" and record 7 is left alone. With a null pkId,
        // any flagged record may be reset.
        if(pkId!=null){
            QFilter dyFilters = new QFilter("id", "!=",pkId);
            dyIdFilter.and(dyFilters);
        }
        QFilter[] dyFilters = {dyIdFilter};
        DynamicObject highEduInfo = dyHelper.queryOne(fields,dyFilters);
        // Only one record is reset per call because queryOne fetches a single row; nothing is
        // written when no other record is flagged.
        if(highEduInfo!=null){
            highEduInfo.set("ishighestdegree","0");
            dyHelper.updateOne(highEduInfo);
        }
    }
}
