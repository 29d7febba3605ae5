/*
 * Wraps the platform message center. sendMessage builds a message with a single recipient, sent by
 * the current user, and returns the id the center assigns; retractMessage and deleteMessage take
 * that id to withdraw or remove the message.
 */
package kd.hr.hers.business.reg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class RegMessageServiceHelper {

    public static long sendMessage(String title, String content, String contentUrl, Long userId, String tag) {
        String client = UrlService.getDomainContextUrl();
        StringBuilder mobUrl = new StringBuilder(client);
        // A slash is added only when the domain URL lacks one, so the mobile link is the domain,
        // one slash, then ?mb_formId=hr_appdisable.
        if (!client.trim().endsWith("/")) {
            mobUrl.append("/");
        }
        mobUrl.append("?mb_formId=").append("hr_appdisable");
        // The PC link comes from the caller, while the mobile link always opens the same fixed
        // form.
        MessageInfo messageInfo = new MessageInfo();
        //消息类型
        messageInfo.setType("message");
        //主题
        messageInfo.setTitle(title);
        //内容
        messageInfo.setContent(content);
        //PC端url
        messageInfo.setContentUrl(contentUrl);
        // 手机端URL
        messageInfo.setMobContentUrl(mobUrl.toString());
        //设置接收人id
        List<Long> userIds = new ArrayList();
        userIds.add(userId);
        messageInfo.setUserIds(userIds);
        //发送人id，当前用户
        messageInfo.setSenderId(Long.valueOf(RequestContext.get().getUserId()));
        //发送时间，当前时间
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        //消息应用标识
        messageInfo.setPubaccNumber("flowassist");
        //消息中心UI操作界面显示‘编辑’
        messageInfo.setOperation("edit");
        //消息标签
        messageInfo.setTag(tag);
        // The returned id is what RegExamServiceHelper stores as a detail's message.
        return MessageCenterServiceHelper.sendMessage(messageInfo);

    }

    /**
     * 撤回消息
     *
     * @param messageId
     */
    public static void retractMessage(Long messageId) {
        MessageCenterServiceHelper.retractMessage(messageId);
    }

    /**
     * 消息中心删除消息
     */
    public static void deleteMessage(Long messageId) {
        // The message center's delete takes a list, so the single id is wrapped in one.
        List<Object> msgIds = new ArrayList<>();
        msgIds.add(messageId);
        MessageCenterServiceHelper.deleteMessage(msgIds);
    }
}
