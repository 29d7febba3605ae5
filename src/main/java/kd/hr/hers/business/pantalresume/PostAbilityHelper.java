/*
 * Loads a person's post and competency model rows for the resume page. getInitEmpPost builds the
 * post drop-down, whose item values are position ids. getPostAbilityDate takes such an id with the
 * person id and groups that post's rows by competency name, then by rating level name, with the
 * score as text.
 */
package kd.hr.hers.business.pantalresume;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PostAbilityHelper {
    /** 获取到人员的现任岗位与胜任力信息*/
    public static Map<String, Map<String, String>> getPostAbilityDate(String personId, String positionId) {
        HRBaseServiceHelper postQualityBaseServiceHelper = new HRBaseServiceHelper("hers_potabilimodel_data");
        QFilter postAbilityModelData = new QFilter("personid", "=", personId);
        // Both person and position must match, so rows from the person's other posts are left out.
        postAbilityModelData.and(new QFilter("depempid.position.id", "=", positionId));
        // rtgitemid.id 胜任力ID; rtgitemid.name 胜任力; roleid.name 考核等级; roleid.id 考核等级ID
        // rtg 考核分值
        // 分别获取 rtgitemid.name, roleid.name, rtg 三个字段的值
        DynamicObject[] postQualityObjs = postQualityBaseServiceHelper.query("rtgitemid.id, rtgitemid.name, roleid.id, roleid.name, rtg",
                new QFilter[]{postAbilityModelData});
        // get value
        Map<String, Map<String, String>> postAbilityDataMap = new HashMap<>();
        for (DynamicObject dynamicObj :postQualityObjs) {
            // Competency Name, rtgitemid.name 胜任力Name
            String rtgItemName = dynamicObj.getString("rtgitemid.name");
            // 考核等级 name
            String roleIdName = dynamicObj.getString("roleid.name");
            // 考核等级 Value
            String rtg = dynamicObj.getString("rtg");
            // A new inner map is made the first time a competency name appears; a repeated level
            // name under the same competency keeps the last row read.
            if (null != postAbilityDataMap.get(rtgItemName)) {
                postAbilityDataMap.get(rtgItemName).put(roleIdName, rtg);
            } else {
                postAbilityDataMap.put(rtgItemName, new HashMap<>());
                postAbilityDataMap.get(rtgItemName).put(roleIdName, rtg);
            }
        }
        return postAbilityDataMap;
    }
    /** 打开人事简历页面时，初始化胜任力-岗位模块的岗位下拉框字段，将数据转换为list<ComboItem>形式 */
    public static List<ComboItem> getInitEmpPost(String personId) {
        // 获取岗位与胜任力 HRBaseServiceHelper
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_potabilimodel_data");
        QFilter postQualityModelDataId = new QFilter("personid", "=", personId);
        // 分别获取 id, depempid.position.id, depempid.position.name 三个字段的值
        DynamicObject[] dynamicObjs = hrBaseServiceHelper.query("id, depempid.position.id, depempid.position.name",
                new QFilter[]{postQualityModelDataId});
        // Remove duplicate elements
        Map<String, String> postMap = new HashMap<>();
        // Positions are keyed by id, so a post held in several rows becomes one item, and the
        // first name read is kept.
        for (DynamicObject obj : dynamicObjs) {
            if (!postMap.containsKey(obj.getString("depempid.position.id"))) {
                postMap.put(obj.getString("depempid.position.id"), obj.getString("depempid.position.name"));
            }
        }
        // Convert map to list type <ComboItem>
        List<ComboItem> comboItemList = new ArrayList<>();
        if (null != postMap) {
            // The list follows HashMap iteration order, not query order.
            for (Map.Entry<String, String> entry : postMap.entrySet()) {
                // make ComboItem
                ComboItem comboItem = new ComboItem(new LocaleString(entry.getValue()), entry.getKey());
                comboItemList.add(comboItem);
            }
        }
        // An empty list is returned when the person has no rows.
        return comboItemList;
    }
}
