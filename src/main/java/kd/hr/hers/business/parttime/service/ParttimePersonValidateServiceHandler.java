/*
 * Sorts a batch of selected person records into three groups in two passes. The strong pass marks
 * failing rows as not fit and records them by array index so the simple pass skips them. The
 * simple pass puts each remaining row under fit or wait-confirm. Counts, id lists and reason texts
 * build up in instance fields, so the strong pass must run before the simple pass, and each pass
 * should run once per instance.
 */
package kd.hr.hers.business.parttime.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.parttime.enums.ValidateResultEnums;
import kd.hr.hers.business.parttime.validator.ParttimePersonValidateHelper;

/**
 * 已选人员部分校验
 */
public class ParttimePersonValidateServiceHandler {

    /**
     * Keys of the counter map; only ALL_PERSON_COUNT is set up front, and each other key appears
     * only after its first increment.
     */
    private static final String ALL_PERSON_COUNT = "allPersonCount";

    private static final String FIT_PERSON_COUNT = "fitPersonCount";

    private static final String UN_FIT_PERSON_COUNT = "unFitPersonCount";

    private static final String WAIT_CONFIRM_PERSON_COUNT = "waitConfirmPersonCount";


    /**
     * Ids grouped by outcome; the getters return these live lists, not copies.
     */
    private final List<Long> fitPersonPkIdList = new ArrayList<>();
    private final List<Long> unfitPersonPkIdList = new ArrayList<>();
    private final List<Long> waitConfirmPersonPkIdList = new ArrayList<>();

    private final Map<String, Integer> counter = new HashMap<>();

    /**
     * Reason text per record id; if two rows share an id, the later row's text replaces the
     * earlier one.
     */
    private final Map<Long, String> validateResultDesc = new HashMap<>();

    /**
     * Holds array positions in data, not record ids, of rows that failed the strong check.
     */
    private final HashSet<Integer> jumpElementIndex = new HashSet<>();

    private DynamicObject[] data;

    /**
     * A null array throws NullPointerException here, because data.length is read at once to set
     * the total count.
     */
    public ParttimePersonValidateServiceHandler(DynamicObject[] data) {
        this.data = data;
        counter.put(ALL_PERSON_COUNT, data.length);
    }


    /**
     * 强校验列表数据，未通过的数据在后续校验中跳过
     */
    public ParttimePersonValidateServiceHandler doStrongBatchValidateOnList() {
        for (int i = 0; i < data.length; i++) {

            DynamicObject dynamicObject = data[i];

            ValidateResultEnums result = ParttimePersonValidateHelper.batchStrongValidate(dynamicObject);

            long id = dynamicObject.getLong("id");
            if (result != ValidateResultEnums.PASS) {

                // Recording the index here is what lets doSimpleBatchValidateOnList skip this row;
                // calling the simple pass first would validate every row.
                jumpElementIndex.add(i);

                incrCounter(ValidateResultEnums.NO_PASS, id);

                // 提示兼职人员姓名
                if (ValidateResultEnums.QUIT == result) {
                    // Only a QUIT result has the person's name placed into its reason; every other
                    // failure uses the reason with no arguments.
                    validateResultDesc.put(id, result.getReason(dynamicObject.getString("person.name")));
                } else {
                    validateResultDesc.put(id, result.getReason());
                }
            }
        }
        return this;
    }


    /**
     * 对未被强校验拦截的数据进行简单校验
     */
    public ParttimePersonValidateServiceHandler doSimpleBatchValidateOnList() {

        for (int i = 0; i < data.length; i++) {

            // Rows stopped by the strong check are counted only as not fit, so each row lands in
            // exactly one bucket.
            if (!jumpElementIndex.isEmpty() && jumpElementIndex.contains(i)) continue;


            DynamicObject dynamicObject = data[i];

            long id = dynamicObject.getLong("id");

            ValidateResultEnums result = ParttimePersonValidateHelper.batchSimpleValidate(dynamicObject);

            if (result != ValidateResultEnums.PASS) {
                // Any non-PASS simple result counts as wait-confirm, not as a failure. For
                // example, with 5 rows where 1 fails strong and 2 fail simple, the counts are all
                // 5, not fit 1, wait-confirm 2 and fit 2.
                incrCounter(ValidateResultEnums.WAIT_CONFIRM, id);
            } else {
                incrCounter(ValidateResultEnums.PASS, id);
            }
            // The reason is stored for passing rows too, so every row checked in this pass gets an
            // entry.
            validateResultDesc.put(id, result.getReason());

        }

        return this;
    }


    public Map<String, Integer> getValidateResult() {
        return counter;
    }


    /**
     * Adds one to the matching count and appends the id to its list; the map's merge starts a
     * missing count at 1.
     */
    private void incrCounter(ValidateResultEnums enums, Long id) {
        switch (enums) {
            case PASS:
                counter.merge(FIT_PERSON_COUNT, 1, Integer::sum);
                fitPersonPkIdList.add(id);
                break;
            case NO_PASS:
                counter.merge(UN_FIT_PERSON_COUNT, 1, Integer::sum);
                unfitPersonPkIdList.add(id);
                break;
            case WAIT_CONFIRM:
                counter.merge(WAIT_CONFIRM_PERSON_COUNT, 1, Integer::sum);
                waitConfirmPersonPkIdList.add(id);
                break;
            // The passes only send PASS, NO_PASS or WAIT_CONFIRM here; any other enum value throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("no such case in switch");
        }
    }


    public List<Long> getFitPersonPkIdList() {
        return fitPersonPkIdList;
    }


    public List<Long> getUnfitPersonPkIdList() {
        return unfitPersonPkIdList;
    }


    public List<Long> getWaitConfirmPersonPkIdList() {
        return waitConfirmPersonPkIdList;
    }


    public Map<Long, String> getValidateResultDesc() {
        return validateResultDesc;
    }
}
