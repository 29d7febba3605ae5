// Stand-in for the host platform: system users, kept as bos_user rows of the in-memory store.
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A bos_user row holds the data map of its UserParam (name, number, username, phone, email, idcard,
 * gender, birthday, picturefield, source, ...), customuserid, enable ("1"/"0") and the entry
 * "entryentity" (ispartjob, position, dpt = the department's id or number). Its id is the param's
 * id, else its custom user id (the HR person id), else a new one.
 */
public class UserServiceHelper {
    private static final String USER = "bos_user";

    public static void add(List<UserParam> users) {
        for (UserParam user : users) {
            DynamicObject row = ORM.Store.load(USER, userId(user));
            if (row == null) {
                row = new HRBaseServiceHelper(USER).generateEmptyDynamicObject();
                row.set("id", userId(user));
                row.set("enable", "1");
            }
            write(user, row);
        }
    }

    public static void update(List<UserParam> users) {
        for (UserParam user : users) {
            DynamicObject row = ORM.Store.load(USER, userId(user));
            if (row == null) {
                fail(user, "no user " + userId(user));
            } else {
                write(user, row);
            }
        }
    }

    public static void delete(List<UserParam> users) {
        for (UserParam user : users) {
            done(user, ORM.Store.delete(USER, userId(user)));
        }
    }

    public static void enable(List<UserParam> users) {
        setEnable(users, "1");
    }

    public static void disable(List<UserParam> users) {
        setEnable(users, "0");
    }

    /** The user's values by field name, or null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(Long userId) {
        DynamicObject row = userId == null ? null : ORM.Store.load(USER, userId);
        return row == null ? null : new LinkedHashMap<>(row.getValues());
    }

    private static long userId(UserParam user) {
        long id = DynamicObject.toLong(user.getId());
        long custom = DynamicObject.toLong(user.getCustomUserId());
        if (id == 0L && custom == 0L) {
            user.setId(ORM.Store.nextId());
            return user.getId();
        }
        return id != 0L ? id : custom;
    }

    private static void setEnable(List<UserParam> users, String enable) {
        for (UserParam user : users) {
            DynamicObject row = ORM.Store.load(USER, userId(user));
            if (row != null) {
                row.set("enable", enable);
                ORM.Store.save(USER, row);
            }
            done(user, row != null);
        }
    }

    private static void write(UserParam user, DynamicObject row) {
        Object number = user.getDataMap().get("number");
        if (number != null && ORM.Store.query(USER, new QFilter[] {new QFilter("number", "=", number),
                new QFilter("id", "!=", row.getPkValue())}, null, 1).size() > 0) {
            fail(user, "number " + number + " is used by another user");
            return;
        }
        for (Map.Entry<String, Object> value : user.getDataMap().entrySet()) {
            if (value.getValue() instanceof List) {
                DynamicObjectCollection entries = row.getDynamicObjectCollection(value.getKey());
                entries.clear();
                for (Object item : (List<?>) value.getValue()) {
                    DynamicObject entry = entries.addNew();
                    ((Map<?, ?>) item).forEach((k, v) -> entry.set(String.valueOf(k), plain(v)));
                }
            } else {
                row.set(value.getKey(), value.getValue());
            }
        }
        row.set("customuserid", user.getCustomUserId());
        ORM.Store.save(USER, row);
        done(user, true);
    }

    /** A nested map (the department) is kept as its id, or else its number. */
    private static Object plain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        return map.containsKey("id") ? map.get("id") : map.get("number");
    }

    private static void done(UserParam user, boolean success) {
        if (success) {
            user.setSuccess(true);
            user.setMsg("");
        } else {
            fail(user, "no user " + userId(user));
        }
    }

    private static void fail(UserParam user, String msg) {
        user.setSuccess(false);
        user.setMsg(msg);
    }
}
