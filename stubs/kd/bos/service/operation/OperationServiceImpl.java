// Stand-in for the host platform: runs a form operation on bills; it records the call and answers for the bills found.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Each call is kept as a bos_operationlog row: operation, entity, pkids (the ids joined by ","). */
public class OperationServiceImpl {
    /** The result as JSON: success, and successPkIds / errorPkIds by whether the bill is in the store. */
    public String invokeOperation(String operationKey, String entityName, Object[] pkIds, OperateOption option) {
        List<Object> done = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object id : pkIds) {
            (ORM.Store.load(entityName, DynamicObject.toLong(id)) != null ? done : missing).add(id);
        }
        DynamicObject log = new HRBaseServiceHelper("bos_operationlog").generateEmptyDynamicObject();
        log.set("operation", operationKey);
        log.set("entity", entityName);
        log.set("pkids", String.join(",", Arrays.stream(pkIds).map(String::valueOf).toList()));
        ORM.Store.save("bos_operationlog", log);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", missing.isEmpty());
        result.put("successPkIds", done);
        result.put("errorPkIds", missing);
        return JSON.toJSONString(result);
    }
}
