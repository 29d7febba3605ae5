package kd.hr.hers.business.file.validate;

import java.util.Map;

/**
 * 校验工具
 *
 */
public interface IHERSValidator {

    /**
     * 校验方法
     * @param context 校验参数
     *
     * @return
     * -status  检测结果
     * -msg     检测失败原因
     */
    Map<String, Object> validate(Map<String,Object> context);
}
