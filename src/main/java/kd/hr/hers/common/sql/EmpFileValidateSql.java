package kd.hr.hers.common.sql;

/**
 * 员工档案校验使用的SQL
 */
public class EmpFileValidateSql {

    private EmpFileValidateSql() {
    }

    /**
     * 人员劳动合同的期限（年、月）与试用期（月）。One ? for the person id; rows come oldest
     * contract first, so a caller that keeps the last row keeps the latest contract.
     */
    public static String getEmpConstractSql() {
        // year and month are keywords (e.g. H2 reads "fyear year" as an interval cast), so their
        // aliases are quoted.
        return "select contract.fyear as \"year\", contract.fmonth as \"month\", contract.fprobationlength probation"
                + " from t_hers_empcontract contract"
                + " where contract.fpersonid = ?"
                + " order by contract.fstartdate asc";
    }
}
