package kd.hr.hers.business.file.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hers.business.common.HisValidateUtil;
import kd.hr.hers.testutil.Rows;

/** C3: which pages of a person's file have changes waiting for review. */
class EmPFileChangedServiceHelperTest {
    private long person;
    private long other;

    @BeforeEach
    void setUp() {
        Rows.reset();
        person = Rows.put("hers_person", "name", "张三");
        other = Rows.put("hers_person", "name", "李四");
        long pending = Rows.put("hers_filechgred", "person", person, "datastatus", "0", "modifytime", java.sql.Timestamp.valueOf("2023-11-14 12:00:00"));
        Rows.put("hers_filechgredpage", "filechgred", pending, "value", "[\"hers_percrehis\"]");
        long passed = Rows.put("hers_filechgred", "person", person, "datastatus", "1", "modifytime", new Date());
        Rows.put("hers_filechgredpage", "filechgred", passed, "value", "[\"hers_perbankcardhis\"]");
    }

    @Test
    void pendingRecordsBlockTheirPagesOnly() {
        assertEquals("2023/11/14", EmPFileChangedServiceHelper.recentModified(String.valueOf(person)));
        assertNull(EmPFileChangedServiceHelper.recentModified(String.valueOf(other)));
        assertFalse(EmPFileChangedServiceHelper.canEditSpecialPage(person, "hers_percrehis"));
        assertTrue(EmPFileChangedServiceHelper.canEditSpecialPage(person, "hers_perbankcardhis"));
        assertFalse(EmPFileChangedServiceHelper.canEditSpecialPage(person, new String[] {"hers_perbankcardhis", "hers_percrehis"}));
        assertTrue(EmPFileChangedServiceHelper.canEditSpecialPage(person, new String[] {"hers_perbankcardhis"}));
        assertTrue(EmPFileChangedServiceHelper.canEditSpecialPage(other, new String[] {"hers_percrehis"}));

        Rows.put("hers_pernontsprophis", "person", person, "datastatus", "0");
        assertFalse(EmPFileChangedServiceHelper.canEditPersonInfo(person));
        assertTrue(EmPFileChangedServiceHelper.canEditPersonInfo(other));
    }

    @Test
    void listOperationStopsOnLinkedPageWithPendingChange() {
        long page = Rows.put("bos_formmeta", "number", "hers_percrehis");
        Rows.put("hbss_relatepanelset", "entitytype", 1080L, "pageinfo", page);
        DynamicObject link = new HRBaseServiceHelper("hers_pageentitylink").generateEmptyDynamicObject();
        link.getDynamicObjectCollection("entryentity").addNew().set("page", "hers_percrehis");
        ORM.Store.save("hers_pageentitylink", link);

        IFormView view = new IFormView(new FormShowParameter());
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(null);
        HisValidateUtil.stopWhenUnchecked(String.valueOf(person), "hers_percre", view, args);
        assertTrue(args.isCancel());
        assertEquals(1, view.getNotifications().size());
        assertFalse(HisValidateUtil.hasListUncheckedValue(person, "hers_perbankcard", null));
        BeforeDoOperationEventArgs otherArgs = new BeforeDoOperationEventArgs(null);
        HisValidateUtil.stopWhenUnchecked(String.valueOf(other), "hers_percre", view, otherArgs);
        assertFalse(otherArgs.isCancel());
        assertEquals(List.of("hers_percrehis"), List.copyOf(EmPFileChangedServiceHelper.getChangeAttachItemIconMap(1080L, person).keySet()));
    }

    @Test
    void cardVersionsWaitingForReview() {
        long vid = Rows.put("hers_percrehis", "person", person);
        DBRoute route = new DBRoute("hers");
        HRDBUtil.execute(route, "insert into t_hers_percrehis (fvid, fpersonid) values (?, ?)", new Object[] {vid, person});
        HRDBUtil.execute(route, "insert into t_hers_percrehis_h (fvid, fdatastatus) values (?, ?)", new Object[] {vid, "0"});
        HRDBUtil.execute(route, "insert into t_hers_percre (fvid) values (?)", new Object[] {vid});
        try {
            assertEquals(List.of(vid), EmPFileChangedServiceHelper.cardHisOp(String.valueOf(person), "t_hers_percre", "t_hers_percrehis"));
            assertEquals(List.of(), EmPFileChangedServiceHelper.cardHisOp(String.valueOf(other), "t_hers_percre", "t_hers_percrehis"));
        } finally {
            for (String table : new String[] {"t_hers_percrehis", "t_hers_percrehis_h", "t_hers_percre"}) {
                HRDBUtil.execute(route, "delete from " + table + " where fvid = ?", new Object[] {vid});
            }
        }
    }
}
