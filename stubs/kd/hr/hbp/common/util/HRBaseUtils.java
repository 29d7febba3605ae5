// Stand-in for the host platform: system fields and the open end date of versions.
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class HRBaseUtils {
    private static final long MAX_END_DATE = new GregorianCalendar(2999, 11, 31).getTimeInMillis();

    /** 2999-12-31, the same instant on every call. */
    public static Date getMaxEndDate() {
        return new Date(MAX_END_DATE);
    }

    public static void setSysField(DynamicObject dy) {
        Date now = new Date();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        dy.set("creator", userId);
        dy.set("createtime", now);
        dy.set("modifier", userId);
        dy.set("modifytime", now);
    }

    public static void setModifyField(DynamicObject dy) {
        dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        dy.set("modifytime", new Date());
    }
}
