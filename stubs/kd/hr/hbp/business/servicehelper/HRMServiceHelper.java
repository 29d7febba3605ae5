// Stand-in for the host platform: calls to the other HR micro-services, answered over the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * One dispatcher for the (app, service, method) calls the module makes. What it reads and writes:
 * <ul>
 * <li>hbss_personrolerel: role, person, employee, cmpemp, depemp, source, startdate, enddate,
 * enable ("1" in force, "0" ended) - a person's work roles.</li>
 * <li>hbss_permfile: user, adminorg - the admin orgs a user may see; a user with no row sees every
 * haos_adminorg.</li>
 * <li>haos_adminorg: parentorg (id of the parent org), iscompany ("1" for a company).</li>
 * <li>haos_adminorgleader: adminorg, person (hers_person id) - the leaders of an org, in id order.</li>
 * <li>hers_empposorgrel: adminorg - the position whose superiors are asked for.</li>
 * <li>haos_managerelstrategy: businessfield, adminorg (asked for only when the caller gives one),
 * hrbu (bos_org id).</li>
 * </ul>
 */
public class HRMServiceHelper {
    private static final String ROLE_REL = "hbss_personrolerel";
    private static final String ADMIN_ORG = "haos_adminorg";

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invokeBizService("hrmp", app, service, method, args);
    }

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        switch (app + "/" + service + "/" + method) {
            case "hbss/IHBSSService/addNewPersonRoleRelations": // roleId, person model map, start date
                addRoles(Collections.singletonList(args[0]), (Map<String, ?>) args[1], (Date) args[2]);
                return null;
            case "hbss/IHBSSService/addNewPersonRolesRelations": // roleIds, person model map, start date
                addRoles((Collection<?>) args[0], (Map<String, ?>) args[1], (Date) args[2]);
                return null;
            case "hbss/IHBSSService/deletePersonRoleRelations": // roleId, id, model field of the id, end date
                endRoles(Collections.singletonList(args[0]), args[1], (String) args[2], (Date) args[3]);
                return null;
            case "hbss/IHBSSService/deletePersonRolesRelations": // roleIds, id, model field of the id, end date
                endRoles((Collection<?>) args[0], args[1], (String) args[2], (Date) args[3]);
                return null;
            case "hbss/IHBSSService/getOrgListFromPermFiles": // userId -> List<Long> admin org ids
                return permittedAdminOrgs(args[0]);
            case "hbss/IHBSSService/getSuperiorByAdministrativeReport": // personId, -, empposId
                return superiors(DynamicObject.toLong(args[0]), args[2]);
            case "haos/IHAOSService/getCompanyByAdminOrgId": // orgId, true: topmost company (group)
                return company(DynamicObject.toLong(args[0]), Boolean.TRUE.equals(args[1]));
            case "haos/IHAOSService/getAdminOrgLeaderInfo": // orgId as text -> leader person id or null
                List<Long> leaders = leaders(DynamicObject.toLong(args[0]));
                return leaders.isEmpty() ? null : leaders.get(0);
            case "haos/IHAOSService/getHRBUFromManageRelStratgy": // org, adminOrgId, businessFieldId
                return hrbu(DynamicObject.toLong(args[1]), DynamicObject.toLong(args[2]));
            default:
                throw new KDException("unknown service call " + cloud + "/" + app + "/" + service + "." + method);
        }
    }

    private static void addRoles(Collection<?> roleIds, Map<String, ?> model, Date date) {
        long personId = DynamicObject.toLong(model.get("person"));
        if (personId == 0L) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ROLE_REL);
        for (Object role : roleIds) {
            long roleId = DynamicObject.toLong(role);
            if (roleId == 0L || helper.isExists(new QFilter[] {new QFilter("role", "=", roleId),
                    new QFilter("person", "=", personId), new QFilter("enable", "=", "1")})) {
                continue;
            }
            DynamicObject rel = helper.generateEmptyDynamicObject();
            rel.set("role", roleId);
            model.forEach(rel::set);
            rel.set("startdate", date);
            rel.set("enable", "1");
            helper.saveOne(rel);
        }
    }

    private static void endRoles(Collection<?> roleIds, Object id, String model, Date date) {
        String field = model == null || model.isEmpty() ? "person" : model;
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ROLE_REL);
        // A null role id (quit, retirement) ends every role of that id.
        QFilter roles = roleIds.contains(null) ? null : new QFilter("role", "in", new ArrayList<>(roleIds));
        DynamicObject[] rels = helper.query(new QFilter[] {roles, new QFilter(field, "=", id), new QFilter("enable", "=", "1")});
        for (DynamicObject rel : rels) {
            rel.set("enable", "0");
            rel.set("enddate", date);
        }
        helper.save(rels);
    }

    private static List<Long> permittedAdminOrgs(Object userId) {
        List<Long> ids = ids("hbss_permfile", "adminorg", new QFilter("user", "=", userId));
        return ids.isEmpty() ? ids(ADMIN_ORG, "id", null) : ids;
    }

    private static Map<Long, List<Long>> superiors(long personId, Object empposId) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        DynamicObject rel = empposId == null ? null
                : new HRBaseServiceHelper("hers_empposorgrel").queryOriginalOne("adminorg", empposId);
        long orgId = rel == null ? 0L : rel.getLong("adminorg");
        List<Long> found = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        // The leaders of the position's org; when there are none but the person, those of the parent org.
        while (orgId != 0L && found.isEmpty() && seen.add(orgId)) {
            for (Long leader : leaders(orgId)) {
                if (leader != personId) {
                    found.add(leader);
                }
            }
            orgId = parent(orgId);
        }
        if (!found.isEmpty()) {
            result.put(empposId == null ? personId : DynamicObject.toLong(empposId), found);
        }
        return result;
    }

    private static DynamicObject company(long orgId, boolean topmost) {
        DynamicObject found = null;
        Set<Long> seen = new HashSet<>();
        for (long id = orgId; id != 0L && seen.add(id); id = parent(id)) {
            DynamicObject org = ORM.Store.load(ADMIN_ORG, id);
            if (org != null && org.getBoolean("iscompany")) {
                found = org;
                if (!topmost) {
                    break;
                }
            }
        }
        return found;
    }

    private static Map<String, Object> hrbu(long adminOrgId, long businessFieldId) {
        Map<String, Object> result = new LinkedHashMap<>();
        QFilter filter = new QFilter("businessfield", "=", businessFieldId);
        if (adminOrgId != 0L) {
            filter.and(new QFilter("adminorg", "=", adminOrgId));
        }
        List<Long> hrbus = ids("haos_managerelstrategy", "hrbu", filter);
        long hrbuId = hrbus.isEmpty() ? 0L : hrbus.get(0);
        if (hrbuId != 0L) {
            DynamicObject hrbu = ORM.Store.load("bos_org", hrbuId);
            if (hrbu == null) {
                hrbu = new HRBaseServiceHelper("bos_org").generateEmptyDynamicObject();
                hrbu.set("id", hrbuId);
            }
            result.put("hrbu", hrbu);
        }
        return result;
    }

    private static List<Long> leaders(long orgId) {
        return ids("haos_adminorgleader", "person", new QFilter("adminorg", "=", orgId));
    }

    private static long parent(long orgId) {
        DynamicObject org = ORM.Store.load(ADMIN_ORG, orgId);
        return org == null ? 0L : org.getLong("parentorg");
    }

    private static List<Long> ids(String entity, String field, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(entity).queryOriginalCollection(field, new QFilter[] {filter}, "id")) {
            if (row.getLong(field) != 0L) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }
}
