// Stand-in for the host platform: one user to add or change, and the outcome of doing it.
package kd.bos.permission.model;

import java.util.HashMap;
import java.util.Map;

public class UserParam {
    private Long id = 0L;
    private Long customUserId = 0L;
    private Map<String, Object> dataMap = new HashMap<>();
    private boolean success;
    private String msg = "";

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCustomUserId() {
        return customUserId;
    }

    public void setCustomUserId(Long customUserId) {
        this.customUserId = customUserId;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
