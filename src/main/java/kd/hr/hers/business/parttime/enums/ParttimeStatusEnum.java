/*
 * Maps each part-time bill status code to how the form header shows it. Every constant's handle
 * passes an icon font class, a colour and a localized status name to setPartStatusLblImg, which
 * rebuilds the status icon control and recolours and renames the status label. Only the saved
 * status A also calls setPartStatusLblImgTips, which attaches an effective-date tip to that icon.
 * Both helpers use the control key "vectorap", so the icon is rebuilt before the tip step looks it
 * up and adds to it.
 */
package kd.hr.hers.business.parttime.enums;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Vector;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.hr.hbp.common.control.HRVectorAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hers.business.parttime.service.IParttimeStatusService;

/**
 * 兼职状态枚举
 */
public enum ParttimeStatusEnum implements IParttimeStatusService {

    /**
     * 业务状态：A暂存
     */
    A {
        @Override
        public void handle(IFormView view, IDataModel model, LabelAp statusLabel) {

            // The icon and label are refreshed first and the tip is added second, so the tip step
            // finds the control that was just rebuilt under the shared key.
            setPartStatusLblImg(view, statusLabel, "kdfont kdfont-daitijiao", "#333333", ResManager.loadKDString("暂存", "ParttimeStatusEnum_0", "hr-hers-business", new Object[0]));
            setPartStatusLblImgTips(view, model);
        }
    },

    /**
     * 业务状态：B已提交
     */
    B {
        @Override
        public void handle(IFormView view, IDataModel model, LabelAp statusLabel) {
            setPartStatusLblImg(view, statusLabel, "kdfont kdfont-yitijiao2", "#55A0F5",ResManager.loadKDString("已提交", "ParttimeStatusEnum_1", "hr-hers-business", new Object[0]));
        }
    },

    /**
     * 业务状态：G-待重新提交
     */
    G {
        @Override
        public void handle(IFormView view, IDataModel model, LabelAp statusLabel) {
            setPartStatusLblImg(view,statusLabel, "kdfont kdfont-daishengxiao", "#333333", ResManager.loadKDString("待重新提交", "ParttimeStatusEnum_2", "hr-hers-business", new Object[0]));
        }
    },

    /**
     * 审批状态：D-审批中
     */
    D {
        @Override
        public void handle(IFormView view, IDataModel model, LabelAp statusLabel) {
            setPartStatusLblImg(view, statusLabel, "kdfont kdfont-liuchengzhong", "#55A0F5", ResManager.loadKDString("审批中", "ParttimeStatusEnum_3", "hr-hers-business", new Object[0]));
        }
    },

    /**
     * 审批状态：C-审批通过
     */
    C {
        @Override
        public void handle(IFormView view, IDataModel model, LabelAp statusLabel) {
            setPartStatusLblImg(view, statusLabel, "kdfont kdfont-shenpiwancheng", "#26B175", ResManager.loadKDString("审批通过", "ParttimeStatusEnum_4", "hr-hers-business", new Object[0]));
        }
    },

    /**
     * 审批状态：E-审批不通过
     */
    E {
        @Override
        public void handle(IFormView view, IDataModel model, LabelAp statusLabel) {
            setPartStatusLblImg(view, statusLabel, "kdfont kdfont-shenpizhongzhi", "#FF736C",ResManager.loadKDString("审批不通过", "ParttimeStatusEnum_5", "hr-hers-business", new Object[0]));
        }
    },

    /**
     * 兼职状态：F-已废弃
     */
    F {
        @Override
        public void handle(IFormView view, IDataModel model, LabelAp statusLabel) {
            setPartStatusLblImg(view, statusLabel, "kdfont kdfont-yifeiqi", "#CCCCCC",ResManager.loadKDString("已废弃", "ParttimeStatusEnum_6", "hr-hers-business", new Object[0]));
        }
    };

	/**
	 * Builds a new vector control under the key "vectorap" from the given icon font class and
	 * colour. It is set to size 24, centred and not clickable. The same colour and the status name
	 * are applied to the label metadata, and the new control metadata is then pushed to the view
	 * so the header icon changes.
	 */
	private static void setPartStatusLblImg(IFormView view, LabelAp statusLabel, String iconUrl, String color, String statusName) {
		VectorAp vector = new HRVectorAp.Builder("vectorap")
    				.setfontClass(iconUrl)
    				.setFontSize(24)
    				.setForeColor(color)
    				.setAlignSelf("center")
    				.setTextAlign("center")
    				.setClickable(false)
    				.setNeedHoverClass(false)
    				.build();
        //设置字体颜色
        statusLabel.setForeColor(color);
		// The caller has already localized the status name, so it is wrapped as one LocaleString
		// value.
		statusLabel.setName(new LocaleString(statusName));
        view.updateControlMetadata(vector.getKey(), vector.createControl());
    }

   /**
    * Adds a tip to the status icon saying when the saved bill will take effect, using the
    * effectdate field of the model's main entity. When that date is empty the method returns early
    * and no tip is added.
    */
   private static void setPartStatusLblImgTips(IFormView view, IDataModel model) {
        // 获取状态控件
        Vector vectorap = view.getControl("vectorap");

    	// 业务状态暂存单据生效日期有效设置提示
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setShowIcon(false);
        ctlTips.setTriggerType("click");
        ctlTips.setPlace("bottom");
        ctlTips.setTriggerType("hover");
        DynamicObject dy = model.getDataEntity();
        Date effectdate = dy.getDate("effectdate");
        if (effectdate == null) {
            return;
        }
        // The date comes out as year-month-day with dashes. The first replaceFirst swaps the dash
        // after the year for the localized year character, and the second swaps the next dash for
        // the month character, so the two calls must stay in this order.
        String effectdateStr = HRDateTimeUtils.format(effectdate, "yyyy-MM-dd");
		effectdateStr = effectdateStr.replaceFirst("-", ResManager.loadKDString("年", "ParttimeStatusEnum_7", "hr-hers-business", new Object[0]));
		effectdateStr = effectdateStr.replaceFirst("-", ResManager.loadKDString("月", "ParttimeStatusEnum_8", "hr-hers-business", new Object[0]));
        // The tip text is the localized "will on" prefix, then the converted date, then the
        // localized "day, takes effect automatically" suffix that closes the date with its day
        // character.
        StringBuilder tipsContent = new StringBuilder(ResManager.loadKDString("将在", "ParttimeStatusEnum_9", "hr-hers-business", new Object[0]));
        tipsContent.append(effectdateStr);
		tipsContent.append(ResManager.loadKDString("日自动生效", "ParttimeStatusEnum_10", "hr-hers-business", new Object[0]));
        ctlTips.setContent(new LocaleString(tipsContent.toString()));
        // The tip is attached to the icon control, not to the status label.
        vectorap.addTips(ctlTips);
    }

}
