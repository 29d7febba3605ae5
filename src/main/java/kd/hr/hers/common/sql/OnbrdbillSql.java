package kd.hr.hers.common.sql;

/**
 * 待入职档案（入职单）使用的SQL，路由 "heo"
 */
public class OnbrdbillSql {

    private OnbrdbillSql() {
    }

    /**
     * 同证件类型、同证件号码且未终止、未完成入职的待入职档案及其姓名。Placeholders in order: locale,
     * credential type id, credential number. It ends inside the WHERE clause, so a caller may
     * append further conditions on alias files (e.g. " and files.fid!=?").
     */
    public static String getPreIDCardDupSql() {
        return "select files.fid id, files_l.fname name"
                + " from t_heo_onbrdbill files"
                + " left join t_heo_onbrdbill_l files_l on files_l.fid = files.fid and files_l.flocaleid = ?"
                + " where files.fcertificatetypeid = ?"
                + " and files.fcertificatenumber = ?"
                + " and files.fenrollstatus not in ('-1', '2')";
    }
}
