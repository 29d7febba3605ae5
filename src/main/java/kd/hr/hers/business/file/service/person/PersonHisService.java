/*
 * Persists person history records through HRBaseServiceHelper, keyed by the entity name passed in,
 * and turns a history record into a current person record when it takes effect. The four-argument
 * effect reads the history row and builds the current row from it. It adds that row under the
 * current entity name, then stamps the effect fields on the history row, updates it and returns
 * the linked person id. save and addNew both end in a helper save, while both update overloads end
 * in a helper update.
 */
package kd.hr.hers.business.file.service.person;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hers.business.file.service.AbstractERFileService;

/**
 * 人员历史记录相关服务
 */
public class PersonHisService extends AbstractERFileService {

    @Override
    public Map<String, Object> validate(String aerBusinessName, DynamicObject[] dys) {
        return null;
    }

    @Override
    public void save(String aerBusinessName, DynamicObject[] dys) {
        // A null or empty array is skipped, so no helper is built when there is nothing to
        // persist.
        if (null != dys && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(aerBusinessName);
            serviceHelper.save(dys);
        }
    }

    @Override
    public void addNew(String aerBusinessName, DynamicObject[] dys) {
        if (null != dys && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(aerBusinessName);
            serviceHelper.save(dys);
        }
    }

    @Override
    public void update(String aerBusinessName, DynamicObject[] dys) {
        if (null != dys && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(aerBusinessName);
            serviceHelper.update(dys);
        }
    }

    @Override
    public void effect(DynamicObject[] dys) {
        // Only the first element is used; an empty array throws ArrayIndexOutOfBoundsException.
        DynamicObject personHisDy = dys[0];
        // 人员历史记录实体
        String personHisEntity = personHisDy.getDataEntityType().getAlias();

        // 人员实体 = 历史记录实体名去掉末尾3个字符
        StringBuffer stringBuffer = new StringBuffer(personHisEntity);
        // The alias needs at least 3 characters, or delete gets a negative start and throws; for
        // example, a 10-character alias keeps its first 7.
        stringBuffer = stringBuffer.delete(personHisEntity.length()-3, personHisEntity.length());
        String personEntityName =  stringBuffer.toString();

        HRBaseServiceHelper personServiceHelper = new HRBaseServiceHelper(personEntityName);
        // 生成人员空壳dy
        DynamicObject personEntity = personServiceHelper.generateEmptyDynamicObject();

        // 复制 personHisDy 的字段值到 personEntity
        HRDynamicObjectUtils.copy(personHisDy, personEntity);
    }

    @Override
    public Long effect(String aerBusinessName, long fileId, Date efftDate, long distributeFileId) {
        // 1、读取历史记录
        DynamicObject personHisDy = HRHistoryHelper.getHistoryDynamicObject(aerBusinessName, fileId);
        // 2、产生人员数据
        DynamicObject personDy = HRHistoryHelper.genCurrentDynamicObject(personHisDy);
        // The history entity name is converted to the current entity name, so the new row is
        // stored under the current entity and not the history one.
        addNew(HRHistoryHelper.convertHisEntityToCurrent(aerBusinessName), new DynamicObject[]{personDy});

        // 3、更新生效相关字段
        HRHistoryHelper.setEffectHisField(personHisDy, fileId, efftDate, distributeFileId);
        update(aerBusinessName, new DynamicObject[]{personHisDy});

        Long personId = null;
        // The person field may hold a loaded DynamicObject or a raw Long id; any other value,
        // including null, leaves the result null.
        Object obj = personHisDy.get("person");
        if (obj instanceof DynamicObject) {
            personId = ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof Long) {
            personId = personHisDy.getLong("person");
        }

        return personId;
    }

    @Override
    public void discard(String aerBusinessName, long fileId) {


    }

    @Override
    public void unAudit(String aerBusinessName, long fileId) {

    }

    @Override
    public void update(String aerBusinessName, DynamicObject[] dys, long fileId) {
        // fileId is not used; this delegates to the two-argument update.
        update(aerBusinessName, dys);
    }
}
