/*
 * Returns a person's bank cards as arrays, with current cards from hers_perbankcard and history
 * cards from hers_perbankcardhis. Both methods filter on person.id and select the same nine
 * fields, and the null check in each returns the query result unchanged either way.
 */
package kd.hr.hers.business.file.dataservice.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryPerBankCardData {
    /**
     * 查询银行卡信息
     * @param personId
     * @return
     */
    public static   DynamicObject[] queryBankCard(Long personId){

        String fileds = "person,bankdeposit,bankcardnum,accounttype,openaddress,openbranch,enddate,cardpurpose,username";
        HRBaseServiceHelper bankInfoHelper = new HRBaseServiceHelper("hers_perbankcard");
        // Every card row of the person is returned, in no order fixed here, so callers pick a card
        // by its own fields such as cardpurpose.
        QFilter bankInfoIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter[] bankInfoFilters = {bankInfoIdFilter};
        DynamicObject[] bankInfo = bankInfoHelper.query(fileds, bankInfoFilters);
        if (bankInfo != null) {
            return bankInfo;
        } else {
            return null;
        }
    }

    /**
     * 查询银行卡信息历史
     * @param personId
     * @return
     */
    public static   DynamicObject[] queryHisBankCard(Long personId){

        String fileds = "person,bankdeposit,bankcardnum,accounttype,openaddress,openbranch,enddate,cardpurpose,username";
        HRBaseServiceHelper bankInfoHelper = new HRBaseServiceHelper("hers_perbankcardhis");
        QFilter bankInfoIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter[] bankInfoFilters = {bankInfoIdFilter};
        DynamicObject[] bankInfo = bankInfoHelper.query(fileds, bankInfoFilters);
        if (bankInfo != null) {
            return bankInfo;
        } else {
            return null;
        }
    }
    }
