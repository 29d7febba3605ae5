/*
 * Loads completeness plan configurations and caches them in the hers application cache under
 * hers_completeplan, as one map from plan id string to a list of per-entity config maps.
 * getIntegrityCnf serves from that map and, on a miss, loads the plan through getCnfFromDB and
 * writes the whole map back; updateIntegrityCache removes one plan's entry so the next
 * getIntegrityCnf call reloads it. Each entity map carries the entity and field distribution modes
 * and percentages, plus field weights grouped by table name for single-row entities.
 */
package kd.hr.hers.business.file.service.person;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * @Description 档案完整度
 */
public class ERFileIntegrityService {

    /**
     * The miss test is repeated inside the synchronized block after re-reading the cache, so a
     * caller that waited on the lock and finds the plan already loaded skips the database. A plan
     * with no rows is cached as an empty list, which is non-null, so it is not reloaded on later
     * calls.
     */
    public List<Map<String, Object>> getIntegrityCnf(long comId) {
        Map<String, List<Map<String, Object>>> dataMap = HRAppCache.get("hers").get("hers_completeplan", Map.class);
        List<Map<String, Object>> cnfList = null;
        if(dataMap==null) {
            dataMap=new HashMap<>(16);
        }
        if(dataMap.get(String.valueOf(comId))==null){
            synchronized (this){
                dataMap = HRAppCache.get("hers").get("hers_completeplan", Map.class);
                if(dataMap==null) {
                    dataMap=new HashMap<>(16);
                }
                if(dataMap.get(String.valueOf(comId))==null){
                    cnfList=getCnfFromDB(comId);
                    dataMap.put(String.valueOf(comId),cnfList);
                }
            }
            // The map is written back even when another caller loaded the entry, since this write
            // sits outside the inner check.
            HRAppCache.get("hers").put("hers_completeplan",dataMap);
            return dataMap.get(String.valueOf(comId));
        }
        return dataMap.get(String.valueOf(comId));
    }

    public void updateIntegrityCache(long comId) {
        Map<String, List<Map<String, Object>>> dataMap = HRAppCache.get("hers").get("hers_completeplan", Map.class);
        if(dataMap==null) {
            dataMap=new HashMap<>(16);
        }
        // The map is written back only when the entry existed; an id that was never cached leaves
        // the cache untouched.
        if(dataMap.get(String.valueOf(comId))!=null){
            dataMap.remove(String.valueOf(comId));
            HRAppCache.get("hers").put("hers_completeplan",dataMap);
        }
    }

    private List<Map<String,Object>> getCnfFromDB(long comId) {
        HRBaseServiceHelper planHelper=new HRBaseServiceHelper("hers_completeplan");
        HRBaseServiceHelper fieldHelper=new HRBaseServiceHelper("hers_completefield");
        // Only the first loaded plan is used; if no plan matches, an empty list is returned.
        DynamicObject[] planDy=planHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id","=", comId)});
        List<Map<String,Object>> resultList=new ArrayList<>();
        if(planDy.length!=0){
            // 获取子实体配置
            DynamicObjectCollection entityItemCollection=planDy[0].getDynamicObjectCollection("entryentity");
            // The entity distribution mode is read once from the plan header and copied into every
            // entity map.
            String entityDistribution=planDy[0].getString("radiogroupstatus");
            for(DynamicObject entityItem:entityItemCollection){
                Map<String,Object> entityMap=new HashMap<>();
                DynamicObject itemDy=entityItem.getDynamicObject("completeitem");
                // Entry rows without a completeness item are skipped and produce no entity map.
                if(itemDy==null){
                    continue;
                }
                String entityIdentity=itemDy.getString("entityidentity");
                String entityDisplayName = itemDy.getString("name");
                boolean isSingleEntity = itemDy.getBoolean("singlerow");
                long itemId=entityItem.getLong("id");
                BigDecimal avgPercent = entityItem.getBigDecimal("avgpercent");
                BigDecimal customPercent = entityItem.getBigDecimal("custompercent");
                String fieldDistribution=entityItem.getString("radiogroupstatusfiled");
                entityMap.put("entitydistribution", entityDistribution);
                entityMap.put("fielddistribution", fieldDistribution);
                entityMap.put("entityidentity", entityIdentity);
                entityMap.put("entityid", itemId);
                entityMap.put("entityname", entityDisplayName);
                entityMap.put("avgpercent",avgPercent);
                entityMap.put("custompercent",customPercent);
                //是否为单行
                entityMap.put("singlerow", isSingleEntity);

                // 单行实体-处理权重
                if(isSingleEntity){
                    // 同一表格中配置了相同key的字段时，后读取的权重会覆盖先前的
                    Map<String, Map<String, BigDecimal>> fieldMap =new HashMap<>(16);
                    // Field weights are loaded per entry row, matched on the row id stored in
                    // plandetail.
                    DynamicObject[] fieldDyArr=fieldHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("plandetail", "=", itemId)});
                    for(DynamicObject fieldDy:fieldDyArr){
                        BigDecimal fieldPercent=fieldDy.getBigDecimal("percent");         // 字段配置的百分比
                        String fieldKey=fieldDy.getString("completeitemkey");             // 字段的原标识
                        String trueEntityKey=fieldDy.getString("tablename");              // 真实属性

                        Map<String,BigDecimal> fieldPercentMap;
                        // Weights are grouped by table name, then keyed by field key; for example
                        // rows (A, x, 30), (A, y, 20) and (B, z, 50) produce {A: {x: 30, y: 20},
                        // B: {z: 50}}.
                        if (fieldMap.get(trueEntityKey) == null){
                            fieldPercentMap =new HashMap<>();
                        }else {
                            fieldPercentMap = fieldMap.get(trueEntityKey);
                        }

                        fieldPercentMap.put(fieldKey,fieldPercent);
                        fieldMap.put(trueEntityKey,fieldPercentMap);
                    }
                    // Multi-row entities get no fieldinfo key at all.
                    entityMap.put("fieldinfo",fieldMap);
                 }
                resultList.add(entityMap);
            }
        }
        return resultList;
    }
}
