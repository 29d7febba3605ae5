/*
 * Caches mobile file configurations in the hers application cache under hers_erfilemobcnf, as one
 * map from configuration id string to a list of entity config maps. getFileMobCnf serves from the
 * cache and on a miss builds the list through getFileMobCnfFromDB, which reads the configuration's
 * entry rows and calls getFieldConfig for each one to attach its field settings. updateFileMobCnf
 * drops one id so the next read rebuilds it. Each entity map holds its identity, order, edit and
 * check flags plus a fieldinfo list of field maps.
 */
package kd.hr.hers.business.file.service.person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * @Description 档案 移动端 档案配置 缓存服务
 */
public class ERFileMobCnfService {
    private static Log logger = LogFactory.getLog(ERFileMobCnfService.class);
    /**
     * Columns read from hers_filemobfieldbase in getFieldConfig; fieldorder is fetched for every
     * entity but copied into the field maps only for hers_baseinfo.
     */
    private static final String JSON_FIELD="fieldkey,fieldname,isfieldedit,isfieldshow,isfieldinput,isfieldcheck,fieldorder";

    /**
     * 更新缓存
     * @param erfileCnfId 档案配置id
     */
    public void updateFileMobCnf(long erfileCnfId) {
        Map<String, List<Map<String, Object>>> mainPageCnfMap = HRAppCache.get("hers").get("hers_erfilemobcnf", Map.class);
        if(mainPageCnfMap==null) {
            mainPageCnfMap=new HashMap<>(16);
        }
        // Write-back happens only when the id was cached; otherwise the cache is left as it was.
        if(mainPageCnfMap.get(String.valueOf(erfileCnfId))!=null){
            mainPageCnfMap.remove(String.valueOf(erfileCnfId));
            HRAppCache.get("hers").put("hers_erfilemobcnf",mainPageCnfMap);
        }
    }

    /**
     * 获取缓存信息
     * @return 移动端 档案配置 list
     */
    public List<Map<String, Object>> getFileMobCnf(long erfileCnfId){
        Map<String, List<Map<String, Object>>> mainPageCnfMap = HRAppCache.get("hers").get("hers_erfilemobcnf", Map.class);
        List<Map<String, Object>> mainPageCnfList = null;
        if(mainPageCnfMap==null) {
            mainPageCnfMap=new HashMap<>(16);
        }
        if(mainPageCnfMap.get(String.valueOf(erfileCnfId))==null){
            // Lock on this instance, then re-read the cache and test again so a caller that waited
            // does not load the same configuration twice. A configuration that is not found is
            // cached as an empty list, not null, and is therefore not reloaded.
            synchronized (this){
                mainPageCnfMap = HRAppCache.get("hers").get("hers_erfilemobcnf", Map.class);
                if(mainPageCnfMap==null) {
                    mainPageCnfMap=new HashMap<>(16);
                }
                if(mainPageCnfMap.get(String.valueOf(erfileCnfId))==null){
                    mainPageCnfList=getFileMobCnfFromDB(erfileCnfId);
                    mainPageCnfMap.put(String.valueOf(erfileCnfId),mainPageCnfList);
                }
            }
            // The whole map is written back outside the lock, putting this caller's copy under the
            // cache key.
            HRAppCache.get("hers").put("hers_erfilemobcnf",mainPageCnfMap);
            return mainPageCnfMap.get(String.valueOf(erfileCnfId));
        }
        return mainPageCnfMap.get(String.valueOf(erfileCnfId));
    }

    /**
     * 从数据库获取 移动端 配置列表
     * @param erfileCnfId 档案配置id
     * @return 配置map list
     */
    private List<Map<String, Object>> getFileMobCnfFromDB(long erfileCnfId) {
        HRBaseServiceHelper entityHelper=new HRBaseServiceHelper("hers_erfilemobcnf");
        // Only entry columns are selected; each entry row's id is later used to find its fields
        // through entitycnfid.
        DynamicObject entryEntity=entityHelper.queryOne("entryentity.entitykey,entryentity.entityorder,entryentity.isentityedit,entryentity.isentitycheck",
                new QFilter[]{new QFilter("id", "=", erfileCnfId)});
        List<Map<String,Object>> entityList=new ArrayList<>();
        // No configuration with this id gives an empty list.
        if(entryEntity==null){
            return entityList;
        }
        DynamicObjectCollection entryEntityData=entryEntity.getDynamicObjectCollection("entryentity");
        if(entryEntityData.size()!=0){
            for(DynamicObject dy:entryEntityData){
                Map<String,Object> entityMap=new HashMap<>();
                long entityId=dy.getLong("id");
                // The entity identity comes from the referenced entitykey object and decides in
                // getFieldConfig whether field order is included.
                String entityIdentity=dy.getDynamicObject("entitykey")
                        .getString("entityidentity");
                int entityOrder=dy.getInt("entityorder");
                boolean isEntityEdit=dy.getBoolean("isentityedit");
                boolean isEntityCheck=dy.getBoolean("isentitycheck");
                entityMap.put("entityidentity",entityIdentity);
                entityMap.put("isentityedit",isEntityEdit);
                entityMap.put("isentitycheck",isEntityCheck);
                entityMap.put("entityorder",entityOrder);
                // One field query per entry row, so a configuration with n entities issues n field
                // queries.
                List<Map<String,Object>> fieldList=getFieldConfig(entityId,entityIdentity);
                entityMap.put("fieldinfo",fieldList);
                entityList.add(entityMap);
            }
        }
        return entityList;
    }

    private List<Map<String,Object>> getFieldConfig(long entityId,String entityIdentity){
        HRBaseServiceHelper fieldHelper=new HRBaseServiceHelper("hers_filemobfieldbase");
        DynamicObject[] fieldArray=fieldHelper.query(JSON_FIELD,
                new QFilter[]{new QFilter("entitycnfid","=",entityId)});
        List<Map<String,Object>> fieldList=new ArrayList<>();
        if(fieldArray.length!=0){
            // hers_baseinfo fields also carry fieldorder; for every other entity the map holds
            // only the key and the four flags.
            if("hers_baseinfo".equals(entityIdentity)){
                //基本信息额外带出字段顺序
                for(DynamicObject dy:fieldArray){
                    Map<String,Object> fieldMap=new HashMap<>();
                    String absoluteFieldKey = dy.getString("fieldkey");
                    int fieldOrder = dy.getInt("fieldorder");
                    boolean isFieldEdit = dy.getBoolean("isfieldedit");
                    boolean isFieldShow = dy.getBoolean("isfieldshow");
                    boolean isFieldInput = dy.getBoolean("isfieldinput");
                    boolean isFieldCheck = dy.getBoolean("isfieldcheck");
                    fieldMap.put("fieldkey", absoluteFieldKey);
                    fieldMap.put("isfieldedit",isFieldEdit);
                    fieldMap.put("isfieldshow",isFieldShow);
                    fieldMap.put("isfieldinput",isFieldInput);
                    fieldMap.put("isfieldcheck",isFieldCheck);
                    fieldMap.put("fieldorder", fieldOrder);
                    fieldList.add(fieldMap);
                }
            }else {
                for(DynamicObject dy:fieldArray){
                    Map<String,Object> fieldMap=new HashMap<>();
                    String fieldKey=dy.getString("fieldkey");
                    boolean isFieldEdit = dy.getBoolean("isfieldedit");
                    boolean isFieldShow = dy.getBoolean("isfieldshow");
                    boolean isFieldInput = dy.getBoolean("isfieldinput");
                    boolean isFieldCheck = dy.getBoolean("isfieldcheck");
                    fieldMap.put("fieldkey", fieldKey);
                    fieldMap.put("isfieldedit",isFieldEdit);
                    fieldMap.put("isfieldshow",isFieldShow);
                    fieldMap.put("isfieldinput",isFieldInput);
                    fieldMap.put("isfieldcheck",isFieldCheck);
                    fieldList.add(fieldMap);
                }
            }
        }
        // Empty when the entity has no field rows.
        return fieldList;
    }

}
