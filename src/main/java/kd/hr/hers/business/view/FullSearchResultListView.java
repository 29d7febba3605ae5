/*
 * Builds the layout metadata for one search-result card per person. A full-text search on
 * t_hr_allinfo by person id returns rows whose delimited text fields feed two parts: a head with
 * photo, name and job details, and a body with personal details plus education and work history.
 * buildCard is the entry point: it runs showResult, then passes the rows to the head and body
 * builders. setInfoToPanel divides education and work groups between a default area and a
 * collapsible extended area that has see-more and pack-up labels. Every control key ends with the
 * card key, so cards built with different keys stay distinct.
 */
package kd.hr.hers.business.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRImageAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>
 * 全局检索-卡片面板结构绘制工具类
 * </p>
 * 
 */
public class FullSearchResultListView {

    /** 教育经历再布局使用字段集合*/
    private static final String[] DEGREES = new String[] {"graduateschool", "major", "degree", "education", "admissiondate", "gradutiondate", "ishighestdegree", "edunature",
            "schoolsystem", "schooltype", "authedegree", "diplomanumber", "degreenumber", "diplomanapprove", "degreeapprove"};
    /** 教育经历再布局使用字段中文键值*/
    private static final String[] LG_DEGREES = new String[] {ResManager.loadKDString("入学日期", "FullSearchResultListView_31", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("毕业日期", "FullSearchResultListView_32", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("毕业学校", "FullSearchResultListView_33", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("专业", "FullSearchResultListView_34", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学历", "FullSearchResultListView_35", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学位", "FullSearchResultListView_36", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("最高学历", "FullSearchResultListView_37", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学历性质", "FullSearchResultListView_38", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学制", "FullSearchResultListView_39", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学校类别", "FullSearchResultListView_40", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学位授予国家(地区)", "FullSearchResultListView_41", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("毕业证编号", "FullSearchResultListView_42", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学位证编号", "FullSearchResultListView_43", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("毕业证认证号", "FullSearchResultListView_44", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学位证认证号", "FullSearchResultListView_45", "hr-hers-business", new Object[0])};
    /** 教育经历extfield再布局使用字段集合*/
    private static final String[] ADEGREES = new String[] {"admissiondate", "gradutiondate", "graduateschool", "major", "education", "degree", "ishighestdegree", "edunature",
            "schoolsystem", "schooltype", "authedegree", "diplomanumber", "degreenumber", "diplomanapprove", "degreeapprove"};
    /** 教育经历extfield再布局使用字段中文键值*/
    private static final String[] ALG_DEGREES = new String[] {ResManager.loadKDString("入学日期", "FullSearchResultListView_31", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("毕业日期", "FullSearchResultListView_32", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("毕业学校", "FullSearchResultListView_33", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("专业", "FullSearchResultListView_34", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学历", "FullSearchResultListView_35", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学位", "FullSearchResultListView_36", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("最高学历", "FullSearchResultListView_37", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学历性质", "FullSearchResultListView_38", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学制", "FullSearchResultListView_39", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学校类别", "FullSearchResultListView_40", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学位授予国家(地区)", "FullSearchResultListView_41", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("毕业证编号", "FullSearchResultListView_42", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学位证编号", "FullSearchResultListView_43", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("毕业证认证号", "FullSearchResultListView_44", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("学位证认证号", "FullSearchResultListView_45", "hr-hers-business", new Object[0])};
    /** 工作经历再布局使用字段集合*/
    private static final String[] POSORGREL_INFOS = new String[] {"startdate", "endDate", "unitname", "position", "trade", "businesstypeid", "countryid", "positiontype",
                "department", "duty", "reportposition"};
    /** 工作经历再布局使用字段中文键值*/
    private static final String[] LG_POSORGREL_INFOS = new String[] {ResManager.loadKDString("开始日期", "FullSearchResultListView_48", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("结束日期", "FullSearchResultListView_49", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("单位名称", "FullSearchResultListView_50", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("任职职位", "FullSearchResultListView_51", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("所属行业", "FullSearchResultListView_52", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("企业性质", "FullSearchResultListView_53", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("国家地区", "FullSearchResultListView_54", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("职位类别", "FullSearchResultListView_55", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("任职部门", "FullSearchResultListView_56", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("担任职务", "FullSearchResultListView_57", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("汇报职位", "FullSearchResultListView_58", "hr-hers-business", new Object[0])};
    /** 工作经历extfield再布局使用字段集合*/
    private static final String[] APOSORGREL_INFOS = new String[] {"startdate", "endDate", "unitname", "position", "trade", "businesstypeid", "countryid", "positiontype",
            "department", "duty", "reportposition"};
    /** 工作经历extfield再布局使用字段中文键值*/
    private static final String[] ALG_POSORGREL_INFOS = new String[] {ResManager.loadKDString("开始日期", "FullSearchResultListView_48", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("结束日期", "FullSearchResultListView_49", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("单位名称", "FullSearchResultListView_50", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("任职职位", "FullSearchResultListView_51", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("所属行业", "FullSearchResultListView_52", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("企业性质", "FullSearchResultListView_53", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("国家地区", "FullSearchResultListView_54", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("职位类别", "FullSearchResultListView_55", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("任职部门", "FullSearchResultListView_56", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("担任职务", "FullSearchResultListView_57", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("汇报职位", "FullSearchResultListView_58", "hr-hers-business", new Object[0])};
    /** 个人信息再布局使用字段集合*/
    private static final String[] PERSON_KEY = new String[] {"nativeplace", "birthplace", "regresidence", "regresidencenature", "politicalstatus", "party", "religion",
                "height", "bloodtype", "birthday", "gender", "beginservicedate", "constellation", "symbolicanimals", "lunarcalendarbirthday", "age", "entservicelen", "servicelen",
                "nameen", "formername", "nativename", "title", "enname", "folk", "julianbirthday", "nationality"};
    /** 个人信息再布局使用字段中文键值*/
    private static final String[] PERSON_LG_VALUE = new String[] {ResManager.loadKDString("籍贯", "FullSearchResultListView_4", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("出生地", "FullSearchResultListView_5", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("户口所在地", "FullSearchResultListView_6", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("户口性质", "FullSearchResultListView_7", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("政治面貌", "FullSearchResultListView_8", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("党派", "FullSearchResultListView_9", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("宗教", "FullSearchResultListView_10", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("身高", "FullSearchResultListView_11", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("血型", "FullSearchResultListView_12", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("出生日期", "FullSearchResultListView_13", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("性别", "FullSearchResultListView_14", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("参加工作日期", "FullSearchResultListView_15", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("星座", "FullSearchResultListView_16", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("生肖", "FullSearchResultListView_17", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("农历生日", "FullSearchResultListView_18", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("年龄", "FullSearchResultListView_19", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("司龄", "FullSearchResultListView_20", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("社会工龄", "FullSearchResultListView_21", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("姓名英文拼写", "FullSearchResultListView_22", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("曾用名", "FullSearchResultListView_23", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("本地名", "FullSearchResultListView_24", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("头衔", "FullSearchResultListView_25", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("英文名", "FullSearchResultListView_26", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("民族", "FullSearchResultListView_27", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("公历生日", "FullSearchResultListView_28", "hr-hers-business", new Object[0]),
            ResManager.loadKDString("国籍", "FullSearchResultListView_29", "hr-hers-business", new Object[0])};
    /* * 全局检索接口 */
    private FullTextQuery fq = FullTextFactory.getFullTextQuery("hr");
    
    /**
     * 用flex布局构造结果面板
     * @return
     */
    public FlexPanelAp cardsPanel() {
        // Returns a column container that neither grows nor shrinks, so its size comes from its
        // content. Its key is the fixed text panelleft and carries no card key.
        FlexPanelAp leftPanel =
                new HRFlexPanelAp.Builder("panelleft").setGrow(0).setShrink(0).setDirection("column").setWrap(false).build();
        return leftPanel;
    }
    
    /**
     * flex面板创建
     * @return
     */
    public FlexPanelAp buildCard(String key) {
        // 1.card面板绘制
        FlexPanelAp cardPanel = new HRFlexPanelAp.Builder("cardpanel" + key)
                .setAlignItems("stretch")
                .setJustifyContent("flex-start")
                .setBackColor("#ffffff")
                .setDirection("column")
                .setGrow(0)
                .setPaddingLeft("20px")
                .setPaddingTop("20px")
                .setPaddingRight("20px")
                .setPaddingBottom("10px")
                .setMarginBottom("10px")
                .setWrap(false)
                .build();
        // 2.card面板head绘制
        cardPanel.getItems().add(createHeadPanel(key,showResult(key)));
        // 3.card面板body绘制
        cardPanel.getItems().add(createBodyPanel(key,showResult(key)));
        // The card holds exactly two items, head first and body second. showResult runs once for
        // each part, so a card issues two identical full-text searches and each builder reads the
        // first row of its own result list.
        return cardPanel;
    }
    
    /**
     * 根据选定的人员id，进一步获取结果集合
     * @param result-人员id
     * @return List<FTRowData>
     */
    private List<FTRowData> showResult(String result) {
        // The card key doubles as the person id: it is passed as a LONG-typed full-text value, and
        // the same text is appended to every control key built for this card.
        FTValue desValue = FTValue.normal(FTDataType.LONG, result);
        // Keeps only rows whose personid matches that value under FTCompare.MATCH.
        FTFilter desFilter = new FTFilter("personid", FTCompare.MATCH, desValue);
        // personallinfo feeds the head and the later personal fields. perregionlinfo feeds the
        // first seven personal fields. degreeallinfo and posorgrelallinfo hold the education and
        // work histories that setInfoToPanel splits.
        String selectFields = "personid,personallinfo,perregionlinfo,degreeallinfo,posorgrelallinfo";
        // Every builder reads only the first row, so an empty list fails at get(0).
        List<FTRowData> rowList = fq.search("t_hr_allinfo", selectFields, desFilter, 1, 100);
        return rowList;
    }
    
    /***************** ------------------------------------------------------ head -------------- start -------------------------------------- *******************************  */
    /**
     * 获取card面板-head面板
     * @param key
     * @return FlexPanelAp
     */
    private FlexPanelAp createHeadPanel(String key, List<FTRowData> result) {
        // The head stacks the top row above the person row in a column. The 1px #E5E5E5 bottom
        // border marks where the body starts.
        FlexPanelAp headPanel =
                new HRFlexPanelAp.Builder("headpanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("column")
                .setBorderBottom("1px_solid_#E5E5E5").setGrow(0).setWrap(false).build();
        // 获取上方面板
        headPanel.getItems().add(createTopPanel(key, result));
        // 获取人员信息展示面板
        headPanel.getItems().add(createPersonPanel(key, result));
        return headPanel;
    }
    
    /**
     * 获取card面板-head面板-上方面板
     * @param key
     * @return FlexPanelAp
     */
    private FlexPanelAp createTopPanel(String key, List<FTRowData> result) {
        // The top row is a horizontal flex with hidden overflow. Its left part holds the update
        // caption and time. Its right part aligns to flex-end and is given no items here.
        FlexPanelAp topPanel =
                new HRFlexPanelAp.Builder("toppanel" + key).setGrow(1).setJustifyContent("flex-start").setAlignItems("stretch").setOverflow("hidden").setDirection("row").build();
        FlexPanelAp leftTopPanel =
                new HRFlexPanelAp.Builder("lefttoppanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("center").setDirection("row").build();
        LabelAp toptimelbl = new HRLabelAp.Builder("toplabeltimelbl" + key).setFontSize(12).setForeColor("#666666")
                .setName(ResManager.loadKDString("档案最后更新于：", "FullSearchResultListView_0", "hr-hers-business", new Object[0])).build();
        // The time label is built with an empty name, so as built the row shows only the caption
        // text.
        LabelAp toptime =
                new HRLabelAp.Builder("toplabeltime" + key).setFontSize(12).setForeColor("#666666").setName("").build();
        FlexPanelAp rightTopPanel =
                new HRFlexPanelAp.Builder("righttoppanel" + key).setGrow(0).setJustifyContent("flex-end").setAlignItems("center").setDirection("row").build();
        // The caption is added before the time value and the left part before the right part,
        // which fixes their order in the row.
        leftTopPanel.getItems().add(toptimelbl);
        leftTopPanel.getItems().add(toptime);
        topPanel.getItems().add(leftTopPanel);
        topPanel.getItems().add(rightTopPanel);
        return topPanel;
    }
    
    /**
     * 获取card面板-head面板-head其他面板，用于存放span
     * @param key
     * @return FlexPanelAp
     */
    private FlexPanelAp createPersonPanel(String key, List<FTRowData> result) {
        // Every head part starts as an empty string. A part that personallinfo does not supply is
        // then either left out (number, work place, company, department, position, job) or shown
        // empty (name and photo).
        String name = "";
        String image = "";
        String number = "";
        String job = "";
        String workPlace = "";
        String company = "";
        String department = "";
        String postion = "";
        // @1.创建面板
        FlexPanelAp personPanel =new HRFlexPanelAp.Builder("personpanel" + key).setGrow(1).setHeight("60px").setJustifyContent("flex-start").setAlignItems("center").setDirection("row").setOverflow("hidden").setWrap(false).build();
        // @2.按";"拆分人员信息：姓名、工号、岗位、工作地点、公司、部门、职位、个人照片
        Object personInfo = result.get(0).get("personallinfo");
        // When personallinfo is empty, nothing is filled, yet the panel still receives the photo
        // control and an empty name label. Otherwise only the text before the first comma is used.
        // Parts 0 to 3 are read without a length check, so that record needs at least four
        // ';'-separated parts. Limit -1 keeps empty trailing parts in the count.
        if (!ObjectUtils.isEmpty(personInfo)) {
            // 只取第一条人员信息
            personInfo = personInfo.toString().split(",")[0];
            // 姓名
            name = personInfo.toString().split(";",-1)[0];
            // A leading '[' is stripped from the name only; for example, [Ann becomes Ann. This
            // check reads the first character, so the name part has to be non-empty.
            if (name.charAt(0)=='['){
            	name=name.substring(1,name.length());
            }
            // 工号
            number = personInfo.toString().split(";",-1)[1];
            // 岗位
            job = personInfo.toString().split(";",-1)[2];
            // 工作地点 
            workPlace = personInfo.toString().split(";",-1)[3];
            // 公司
            company = personInfo.toString().split(";",-1).length >= 5  ? personInfo.toString().split(";", -1)[4] : "";
            // 部门
            department = personInfo.toString().split(";",-1).length >= 6  ? personInfo.toString().split(";", -1)[5] : "";
            // 职位
            postion = personInfo.toString().split(";",-1).length >= 7  ? personInfo.toString().split(";", -1)[6] : "";
            // 个人照片
            if (personInfo.toString().split(";",-1).length >= 8){
                // The photo is read only when there are at least 8 parts. Example: "A;B;C;D"
                // shows name A, number B, job C and work place D, with no company, department,
                // position or photo. "A;B;C;D;E;F;G;P;X" uses P as the photo.
                image = personInfo.toString().split(";", -1)[7];
            }
        }
        // @3.构造照片部分
        ImageAp photo = new HRImageAp.Builder("photoimage" + key).setWidth("36px").setHeight("36px").setRadius("60px")
                .setImageKey(HRImageUrlUtil.getImageFullUrl(image)).setMarginRight("20px").build();
        // @4.构造姓名部分
        LabelAp nameLabel = this.createCustomLbl(name, 18, "#333333", "namelabel" + key);
        // Photo and name are always added first. Each later part is added only when non-empty,
        // each with a thin separator bar from createLineLabel in front of it, so bars appear only
        // between shown items.
        personPanel.getItems().add(photo);
        personPanel.getItems().add(nameLabel);
        // 以下部分需要先判断是否有相应的值
        // @4.构造工号部分
        if (!StringUtils.isEmpty(number)) {
            LabelAp numberlineLabel = createLineLabel("numberlinelabel" + key);
            LabelAp numberLabel = this.createCustomLbl(number, 14, "#333333", "numberlabel" + key);
            personPanel.getItems().add(numberlineLabel);
            personPanel.getItems().add(numberLabel);
        }
        // @5.构造工作地点部分
        if (!StringUtils.isEmpty(workPlace)&&!HRStringUtils.equals("null", workPlace)) {
            // Work place is also skipped when it equals the literal text null, a check the other
            // parts do not get.
            LabelAp workPlacelineLabel = createLineLabel("workplacelinelabel" + key);
            LabelAp workPlaceLabel = this.createCustomLbl(workPlace, 14, "#333333", "workplacelabel" + key);
            personPanel.getItems().add(workPlacelineLabel);
            personPanel.getItems().add(workPlaceLabel);
        }
        // @6.构造公司部分
        if (!StringUtils.isEmpty(company)) {
            LabelAp companylineLabel = createLineLabel("companylinelabel" + key);
            LabelAp companyLabel = this.createCustomLbl(company, 14, "#333333", "companylabel" + key);
            personPanel.getItems().add(companylineLabel);
            personPanel.getItems().add(companyLabel);
        }
        // @7.构造部门部分
        if (!StringUtils.isEmpty(department)) {
            LabelAp departmentlineLabel = createLineLabel("departmentlinelabel" + key);
            LabelAp departmentLabel = this.createCustomLbl(department, 14, "#333333", "departmentlabel" + key);
            personPanel.getItems().add(departmentlineLabel);
            personPanel.getItems().add(departmentLabel);
        }
        // @8.构造职位部分
        if (!StringUtils.isEmpty(postion)) {
            LabelAp postionlineLabel = createLineLabel("postionlinelabel" + key);
            LabelAp postionLabel = this.createCustomLbl(postion, 14, "#333333", "postionlabel" + key);
            personPanel.getItems().add(postionlineLabel);
            personPanel.getItems().add(postionLabel);
        }
        // @9.构造岗位部分
        if (!StringUtils.isEmpty(job)) {
            // Job is read from part 2 but added last. The shown order is therefore number, work
            // place, company, department, position, job, which differs from the part order.
            LabelAp joblineLabel = createLineLabel("joblinelabel" + key);
            LabelAp jobLabel = this.createCustomLbl(job, 14, "#333333", "joblabel" + key);
            personPanel.getItems().add(joblineLabel);
            personPanel.getItems().add(jobLabel);
        }
        return personPanel;
    }

    
    /***************** ------------------------------------------------------ body -------------- start -------------------------------------- *******************************  */
    
    /**
     * 获取card面板-body面板
     * @param key
     * @return FlexPanelAp
     */
    private FlexPanelAp createBodyPanel(String key,List<FTRowData> result) {
        // personMsgEmpty records that no personal-info section was added, and otherMsgEmpty
        // records that neither education nor work history exists. Together they choose the height
        // of the filler panel added at the end.
        boolean personMsgEmpty = false;
        boolean otherMsgEmpty = false;
        // @1.创建面板
        FlexPanelAp bodyPanel =
                new HRFlexPanelAp.Builder("bodypanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("column").setPaddingBottom("5px")
                        .setWrap(false).build();
        // @2.个人信息：固定字段
        Object personInfoResult = result.get(0).get("personallinfo");
        Object perregionlInfoResult = result.get(0).get("perregionlinfo");
        // Personal info is shown when perregionlinfo is non-empty, or when the first
        // ';,'-separated record of personallinfo has at least 9 parts, meaning at least one part
        // beyond the eight head parts. Example: 8 parts with an empty perregionlinfo sets
        // personMsgEmpty. The record separator here is ';,', while the head splits on ','.
        if ((!ObjectUtils.isEmpty(personInfoResult) && (personInfoResult.toString().split(";,")[0].split(";",-1).length>=9)) || !ObjectUtils.isEmpty(perregionlInfoResult)) {
            // createPersonInfoPanel receives the whole row list and reads the first row itself.
            bodyPanel.getItems().add(createPersonInfoPanel(key,result));
        } else {
            personMsgEmpty=true;
        }
        // 将结果集重新构造，使其适应缺省面板的展示
        List<Map<String, String>> resultList = setInfoToPanel(result);
        // setInfoToPanel returns the default map at index 0 and the extended map at index 1. Both
        // always carry the degreeallinfo and posorgrelallinfo keys, so the get calls below never
        // return null.
        Map<String, String> panelMap = resultList.get(0);
        Map<String, String> extPanelMap = resultList.get(1);
        // @3.根据教育经历、工作经历的拆分结果分别生成缺省面板与扩展面板
        if (StringUtils.isEmpty(panelMap.get("degreeallinfo"))) {//教育经历为空
            if (!StringUtils.isEmpty(panelMap.get("posorgrelallinfo"))) {//工作经历不为空
                // The default area shows work history only.
                bodyPanel.getItems().add(createDefaultPanel(key,panelMap,false,true));
                if (!StringUtils.isEmpty(extPanelMap.get("posorgrelallinfo"))) {
                    // Leftover work groups go to the extended area without the work-history title,
                    // since the default area above already shows that title.
                    bodyPanel.getItems().add(createExtPanel(key,extPanelMap, false, true, false));//放置扩展的工作经历面板，不带标签
                } else {
                    // With no leftover work groups, a 60px filler keyed msgdegreeemptypanel takes
                    // the extended area's place.
                    FlexPanelAp msgEmptyPanel = createMsgDefaultPanel(key, "msgdegreeemptypanel","60px");
                    bodyPanel.getItems().add(msgEmptyPanel);//放置空的教育经历面板
                }
            } else {
            	//教育经历与工作经历均为空
            	otherMsgEmpty=true;
            }
        }else { 
            // Education is in the default area. An empty default work string means no work row
            // fits there; this happens when education has four or more parts, or when work history
            // is empty.
            if (StringUtils.isEmpty(panelMap.get("posorgrelallinfo"))) {//工作经历未放入缺省面板
                bodyPanel.getItems().add(createDefaultPanel(key,panelMap, true, false));//放置教育经历面板
                if (StringUtils.isEmpty(extPanelMap.get("degreeallinfo"))) {//没有扩展的教育经历
                    // Only work groups are left over, and the default area showed none, so the
                    // extended area carries them with the work-history title.
                    if (!StringUtils.isEmpty(extPanelMap.get("posorgrelallinfo"))) {//扩展区放置工作经历，带工作经历标签
                        bodyPanel.getItems().add(createExtPanel(key,extPanelMap, false, true, true));
                    } else {
                        // Nothing is left over, so an 80px filler keyed posmsgemptypanel is added
                        // instead of an extended area.
                        FlexPanelAp msgEmptyPanel = createMsgDefaultPanel(key, "posmsgemptypanel","80px");
                        bodyPanel.getItems().add(msgEmptyPanel);//放置空的工作经历面板
                    }
                } else {//有扩展的教育经历
                    // Leftover education exists only when education has more than four parts. The
                    // extended area then shows those groups, followed by all work groups with
                    // their title when any exist.
                    if (StringUtils.isEmpty(extPanelMap.get("posorgrelallinfo"))) {//工作经历为空，扩展区只放置教育经历
                        bodyPanel.getItems().add(createExtPanel(key,extPanelMap,true, false, false));
                    } else {//扩展区放置教育经历与工作经历
                        bodyPanel.getItems().add(createExtPanel(key,extPanelMap,true,true, true));
                    }
                }
            } else {//缺省面板放置教育经历与工作经历
                // Both histories fit the default area, and any leftover work groups go to the
                // extended area without a title. No filler is added in this branch when nothing is
                // left over.
                bodyPanel.getItems().add(createDefaultPanel(key,panelMap, true, true));
                if (!StringUtils.isEmpty(extPanelMap.get("posorgrelallinfo"))) {//扩展区放置剩余的工作经历
                    bodyPanel.getItems().add(createExtPanel(key,extPanelMap,false,true,false));//不带工作经历标签
                }
            }   
        }
        //工作与教育经历为空时，根据是否有个人信息放置空面板，都为空时附加提示信息
        if(personMsgEmpty&&otherMsgEmpty){
        	// With neither personal info nor any history, a 200px filler shows the hint text
        	// asking the user to add data in the employee file.
        	FlexPanelAp msgEmptyPanel = createMsgDefaultPanel(key, "msgemptypanel","200px");
        	LabelAp msgEmptyLabel = createCustomLbl(ResManager.loadKDString("暂无其他信息，请在员工档案中添加", "FullSearchResultListView_1", "hr-hers-business", new Object[0]), 12, "#666666",
                    "msgempty" + key);
			msgEmptyPanel.getItems().add(msgEmptyLabel);
			bodyPanel.getItems().add(msgEmptyPanel);//放置空的面板
        }else if(otherMsgEmpty){
        	// Only the histories are missing, so a 120px filler without text is added.
        	FlexPanelAp msgEmptyPanel = createMsgDefaultPanel(key, "msgemptypanel","120px");
			bodyPanel.getItems().add(msgEmptyPanel);//放置空的面板
        }else if(personMsgEmpty) {
        	// Only personal info is missing, so a 60px filler is added. All three end fillers
        	// share the prefix msgemptypanel, and at most one of them is added per card.
        	FlexPanelAp msgEmptyPanel = createMsgDefaultPanel(key, "msgemptypanel","60px");
            bodyPanel.getItems().add(msgEmptyPanel);//放置空的面板
        }
        return bodyPanel;
    }
    
    /**
     * 创建缺省的提示面板
     * @param key
     * @param name 面板标识前缀
     * @param height 面板高度
     * @return
     */
    private FlexPanelAp createMsgDefaultPanel(String key, String name,String height) {
        // Filler panels are plain rows of fixed height with hidden overflow and 10px top padding.
        // Their key is the given prefix plus the card key, and the callers use the prefixes
        // msgdegreeemptypanel, posmsgemptypanel and msgemptypanel.
        FlexPanelAp msgEmptyPanel = new HRFlexPanelAp.Builder(name + key).setGrow(0).setHeight(height).setJustifyContent("flex-start").setAlignItems("stretch").setOverflow("hidden")
                .setPaddingTop("10px").setDirection("row").build();
        return msgEmptyPanel;
    }
    
    /**
     * 创建缺省描述信息的面板
     * @param key
     * @param panelMap 教育经历与工作经历内容
     * @param isDegreePanel 是否放置教育经历
     * @param isPosorgrelPanel 是否放置工作经历
     * @return
     */
    private FlexPanelAp createDefaultPanel(String key,Map<String, String> panelMap, boolean isDegreePanel,boolean isPosorgrelPanel) {
        // When both histories are shown, education rows come before work rows. With isDegreePanel
        // false, isPosorgrelPanel is not consulted and work rows are always added.
        FlexPanelAp defaultPanel = new HRFlexPanelAp.Builder("defaultbodypanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setWrap(false)
                .setDirection("column").build();
        //1.教育经历 ；2.工作经历 ；3.教育经历 + 工作经历
        if(isDegreePanel){//1.教育经历 ；3.教育经历 + 工作经历
        	defaultPanel.getItems().add(createDegreeInfoPanel(key,panelMap.get("degreeallinfo")));
            if(isPosorgrelPanel){//3.教育经历 + 工作经历
            	defaultPanel.getItems().add(createPosorgrelInfoPanel(key,panelMap.get("posorgrelallinfo")));
            }
        }else{//2.工作经历
        	defaultPanel.getItems().add(createPosorgrelInfoPanel(key,panelMap.get("posorgrelallinfo")));
        }
        return defaultPanel;
    }
    
    /**
     * 创建扩展的缺省列，含“查看更多”与“收起”
     * @param key
     * @param isExtPosorgrelLabel 扩展工作经历是否带标签
     * @return
     */
    private FlexPanelAp createExtPanel(String key,Map<String, String> extPanelMap, boolean isExtDegreePanel,boolean isExtPosorgrelPanel, boolean isExtPosorgrelLabel) {
        // The extended area is a column of three parts: a right-aligned clickable see-more label,
        // then a 280px-high panel holding the rows, with a right-aligned clickable pack-up label
        // at its bottom.
        FlexPanelAp extPanel = new HRFlexPanelAp.Builder("extbodypanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setWrap(false)
        .setDirection("column").build();
        //更多那一行
        FlexPanelAp seeMorePanel = new HRFlexPanelAp.Builder("extmorepanel" + key).setGrow(0).setHeight("20px")
                .setJustifyContent("flex-end").setAlignItems("center").setPaddingRight("10px").setDirection("row").build();
        // The two clickable labels are keyed seemorebotton and pickuplabelbotton plus the card
        // key.
        LabelAp topbotton = new HRLabelAp.Builder("seemorebotton" + key).setFontSize(12).setForeColor("#7A9AFD")
                .setName(ResManager.loadKDString("查看更多∨", "FullSearchResultListView_2", "hr-hers-business",new Object[0])).setClickable(true).setClickable(true)
                .build();
        seeMorePanel.getItems().add(topbotton);
        extPanel.getItems().add(seeMorePanel);
        //具体的展示信息
        FlexPanelAp extMsgPanel = new HRFlexPanelAp.Builder("extmsgbodypanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("column")
                .setHeight("280px").setWrap(false).build();
        //为了实现滚动条
        FlexPanelAp extResultMsgPanel = new HRFlexPanelAp.Builder("extresultmsgpanel" + key).setGrow(1).setShrink(1).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("column")
                .setWrap(false).build();
        //根据isExtDegreePanel，isExtPosorgrelPanel，isExtPosorgrelLabel来判断是否创造、如何创造面板
        //1.教育经历；
        //2.工作经历；
        //3.教育经历 + 工作经历
        if(isExtDegreePanel){
        	// The ordering rule matches createDefaultPanel: education rows before work rows. With
        	// isExtDegreePanel false only work rows appear, and isExtPosorgrelLabel decides
        	// whether their title is shown.
        	extResultMsgPanel.getItems().add(createExtDegreeInfoPanel(key,extPanelMap.get("degreeallinfo")));
            if(isExtPosorgrelPanel){//3.教育经历 + 工作经历
            	extResultMsgPanel.getItems().add(createExtPosorgrelInfoPanel(key,extPanelMap.get("posorgrelallinfo"),isExtPosorgrelLabel));
            }
        }else{
        	extResultMsgPanel.getItems().add(createExtPosorgrelInfoPanel(key,extPanelMap.get("posorgrelallinfo"),isExtPosorgrelLabel));
        }
        // The rows sit in a grow-and-shrink inner panel inside the panel whose height is fixed at
        // 280px, so that height bounds the shown content.
        extMsgPanel.getItems().add(extResultMsgPanel);
        //收起来那一行
        FlexPanelAp packUpPanel = new HRFlexPanelAp.Builder("extpickuppanel" + key).setGrow(0).setHeight("20px")
                .setJustifyContent("flex-end").setAlignItems("center").setPaddingRight("10px").setDirection("row").build();
        LabelAp packUpBotton = new HRLabelAp.Builder("pickuplabelbotton" + key).setFontSize(12).setForeColor("#7A9AFD")
                .setName(ResManager.loadKDString("收起∧", "FullSearchResultListView_3", "hr-hers-business", new Object[0])).setClickable(true).setClickable(true)
                .build();
        packUpPanel.getItems().add(packUpBotton);
        extMsgPanel.getItems().add(packUpPanel);
        // The pack-up row is added after the rows, so it sits at the bottom of the 280px panel,
        // while the see-more row stays above and outside that panel.
        extPanel.getItems().add(extMsgPanel);
        return extPanel;
    }
    
    
    
    /**
     * 将结果list根据教育、工作经验分别重新构造，使其适应再绘制的机制
     * @param result
     * @return
     */
    private List<Map<String, String>> setInfoToPanel(List<FTRowData> result) {
        // Splits the education and work strings into default and extended parts, so the default
        // area holds at most four groups in total, education first. Groups are counted by
        // splitting on '}', which drops trailing empty strings: "{a}{b}" counts 2, while "{a}{b}]"
        // counts 3 because the text after the last brace forms a part.
        List<Map<String, String>> resultSplitList = new ArrayList<>();
        Map<String, String> panelMap = new HashMap<>();
        Map<String, String> extPanelMap = new HashMap<>();
        // 教育经历整体信息
        String eduAllInfo = result.get(0).get("degreeallinfo").toString().split(",")[0];
        // 工作经历整体信息
        String workExpInfo = result.get(0).get("posorgrelallinfo").toString().split(",")[0];
        // Only the text before the first comma of degreeallinfo and posorgrelallinfo is used
        // above. Both values must be non-null because toString is called on them. The four buffers
        // are filled only in the branches that cut a string into two parts.
        StringBuffer degreeForPanel = null;
        StringBuffer posorgrelForPanel = null;
        StringBuffer degreeForExtPanel = null;
        StringBuffer posorgrelForExtPanel = null;
        // For education with more than four parts, parts 0-3 go to the default area and the rest
        // to the extended area. Each part is re-terminated with '}' so later splits see the same
        // groups, and all work history goes to the extended area. Example: six parts give 4
        // default and 2 extended groups.
        if (eduAllInfo.split("}").length > 4) {
            //取前四组教育经历放置，其余放到extPanel
            degreeForPanel = new StringBuffer();
            for (int i = 0; i < 4; i++) {
                degreeForPanel.append(eduAllInfo.split("}")[i]).append("}");
            }
            degreeForExtPanel = new StringBuffer();
            for (int i = 4; i < eduAllInfo.split("}").length; i++) {
                degreeForExtPanel.append(eduAllInfo.split("}")[i]).append("}");
            }
            //工作经历全部放到extPanel
            panelMap.put("degreeallinfo", new String(degreeForPanel));
            extPanelMap.put("degreeallinfo", new String(degreeForExtPanel));
            panelMap.put("posorgrelallinfo", "");
            extPanelMap.put("posorgrelallinfo", workExpInfo);
        }else if(eduAllInfo.split("}").length == 4) {
        	// Exactly four education parts fill the default area, so every work group goes to the
        	// extended area.
        	panelMap.put("degreeallinfo", eduAllInfo);
            extPanelMap.put("degreeallinfo", "");
            //工作经历全部放到extPanel
            panelMap.put("posorgrelallinfo", "");
            extPanelMap.put("posorgrelallinfo", workExpInfo);
        } else if (eduAllInfo.split("}").length == 3) {
            // Three education parts leave room for one work group. With more than one work part,
            // part 0 stays in the default area and parts 1 onward go to the extended area.
            // Example: 3 work parts give 1 default and 2 extended groups.
            if (workExpInfo.split("}").length > 1) {
                //若工作经历组别大于1，取前一组放置，其他放置到extPanel
                posorgrelForPanel = new StringBuffer();
                posorgrelForPanel.append(workExpInfo.split("}")[0]);
                posorgrelForExtPanel = new StringBuffer();
                for (int i = 1; i < workExpInfo.split("}").length; i++) {
                    posorgrelForExtPanel.append(workExpInfo.split("}")[i]).append("}");
                }
                panelMap.put("posorgrelallinfo", new String(posorgrelForPanel));
                extPanelMap.put("posorgrelallinfo", new String(posorgrelForExtPanel));
            } else {
                panelMap.put("posorgrelallinfo", workExpInfo);
                extPanelMap.put("posorgrelallinfo", "");
            }
            panelMap.put("degreeallinfo", eduAllInfo);
            extPanelMap.put("degreeallinfo", "");
        } else if (eduAllInfo.split("}").length == 2) {
            //教育经历两组
            if (workExpInfo.split("}").length > 2) {
                //若工作经历有超过两组，取前两组放置，其他放置到extPanel
                posorgrelForPanel = new StringBuffer();
                // Two education parts leave room for two work groups. Example: five work parts
                // give 2 default and 3 extended groups.
                for (int i = 0; i < 2; i++) {
                    posorgrelForPanel.append(workExpInfo.split("}")[i]).append("}");
                }
                posorgrelForExtPanel = new StringBuffer();
                for (int i = 2; i < workExpInfo.split("}").length; i++) {
                    posorgrelForExtPanel.append(workExpInfo.split("}")[i]).append("}");
                }
                panelMap.put("posorgrelallinfo", new String(posorgrelForPanel));
                extPanelMap.put("posorgrelallinfo", new String(posorgrelForExtPanel));
            } else {
                panelMap.put("posorgrelallinfo", workExpInfo);
                extPanelMap.put("posorgrelallinfo", "");
            }
            panelMap.put("degreeallinfo", eduAllInfo);
            extPanelMap.put("degreeallinfo", "");
        }else if (eduAllInfo.split("}").length == 1) {
            // One education part leaves room for three work groups; this includes an empty
            // education string, since splitting "" yields one part. Example: empty education and
            // five work parts give 3 default and 2 extended work groups, so createBodyPanel shows
            // work history only.
            if (workExpInfo.split("}").length > 3) {
                //工作经历超过三组，取前三组放置，其他放置到extPanel
                posorgrelForPanel = new StringBuffer();
                for (int i = 0; i < 3; i++) {
                    posorgrelForPanel.append(workExpInfo.split("}")[i]).append("}");
                }
                posorgrelForExtPanel = new StringBuffer();
                for (int i = 3; i < workExpInfo.split("}").length; i++) {
                    posorgrelForExtPanel.append(workExpInfo.split("}")[i]).append("}");
                }
                panelMap.put("posorgrelallinfo", new String(posorgrelForPanel));
                extPanelMap.put("posorgrelallinfo", new String(posorgrelForExtPanel));
            } else {
                //工作经历不超过三组，全部放置
                panelMap.put("posorgrelallinfo", workExpInfo);
                extPanelMap.put("posorgrelallinfo", "");
            }
            panelMap.put("degreeallinfo", eduAllInfo);
            extPanelMap.put("degreeallinfo", "");
        }else{
        	//工作经历超过四组，取前四组放置，其他放置到extPanel
            if (workExpInfo.split("}").length > 4) {
                // This branch is reached only when the education split yields no parts, as with a
                // string made only of '}' characters. Four work groups then fit the default area.
                posorgrelForPanel = new StringBuffer();
                for (int i = 0; i < 4; i++) {
                    posorgrelForPanel.append(workExpInfo.split("}")[i]).append("}");
                }
                posorgrelForExtPanel = new StringBuffer();
                for (int i = 4; i < workExpInfo.split("}").length; i++) {
                    posorgrelForExtPanel.append(workExpInfo.split("}")[i]).append("}");
                }
                panelMap.put("posorgrelallinfo", new String(posorgrelForPanel));
                extPanelMap.put("posorgrelallinfo", new String(posorgrelForExtPanel));
            } else {
                panelMap.put("posorgrelallinfo", workExpInfo);
                extPanelMap.put("posorgrelallinfo", "");
            }
            panelMap.put("degreeallinfo", eduAllInfo);
            extPanelMap.put("degreeallinfo", "");
         }
        // Index 0 is the default map and index 1 the extended map, the order in which
        // createBodyPanel reads them. Every branch puts both keys into both maps, using empty
        // strings where nothing goes.
        resultSplitList.add(panelMap);
        resultSplitList.add(extPanelMap);
        return resultSplitList;
   }
    
    
    /** 
     * 由labels和values标签构造主面板
     * @param cloumnResult
     * @param key
     * @param value
     * @param lgValue
     * @param margin
     * @param panel
     */
    private void showPanelValue(String cloumnResult,String key,String value,String lgValue,Margin margin,FlexPanelAp panel) {
    	// Adds a caption label (lgValue plus a full-width colon, keyed value+lbl+key), then the
    	// value label keyed value+key. Only the value label gets the margin, which spaces each
    	// caption-value pair from the next. Example: value major0 with card key 77 gives keys
    	// major0lbl77 and major077.
    	LabelAp nativeplaceLblLabel = this.createCustomLbl(lgValue + "：", 12, "#666666", value + "lbl" + key);
        LabelAp nativeplaceLabel = this.createCustomLbl(cloumnResult, 12, "#666666", value + key);
        reinforceLbl(nativeplaceLabel, margin);
        panel.getItems().add(nativeplaceLblLabel);
        panel.getItems().add(nativeplaceLabel);
    }
    
    /***************** ------------------------------------------------------ body -------------- start -------------------------------------- *******************************  */
    /** 
     * 获取card面板-body面板-个人信息面板
     * @param key
     * @return FlexPanelAp
     */
    private FlexPanelAp createPersonInfoPanel(String key,List<FTRowData> result) {
        // 外方法创建面板
        FlexPanelAp personInfoPanel =new HRFlexPanelAp.Builder("personinfopanel" + key).setGrow(1).setJustifyContent("flex-start").setAlignItems("stretch").setOverflow("hidden").setDirection("row").setWrap(false).setMarginBottom("10px").build();
        // The title column is fixed at 100px with shrink 0, as in the education and work sections,
        // so message columns start at the same offset in every section.
        FlexPanelAp personInfoLabelPanel = new HRFlexPanelAp.Builder("personinfolabelpanel" + key).setGrow(0).setShrink(0).setJustifyContent("center").setAlignItems("center").setDirection("row").setWidth("100px").setMarginRight("10px").setPaddingTop("10px").build();
        personInfoLabelPanel.getItems().add(this.createTotileLabel("personallinfolbl" + key, ResManager.loadKDString("个人信息", "FullSearchResultListView_30", "hr-hers-business", new Object[0])));
        personInfoPanel.getItems().add(personInfoLabelPanel);
        // Wrap is on, so personal fields flow onto further lines when the row is full.
        FlexPanelAp personInfoMsgPanel = new HRFlexPanelAp.Builder("personinfomsgpanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("center").setDirection("row").setPaddingLeft("10px").setPaddingTop("10px").setPaddingRight("15px").setWrap(true).build();
        // valueMap maps PERSON_KEY names to values. A name never put here is skipped by the
        // display loop below.
        Map<String, String> valueMap = new HashMap<>();
        //perregionlinfo：PERSON_KEY前七个字段
        Object perregionlInfo = result.get(0).get("perregionlinfo");
        if(!ObjectUtils.isEmpty(perregionlInfo)) {
            // perregionlinfo fills PERSON_KEY 0-6 (native place through religion) from its first
            // seven ';' parts. The whole string is split with no record split first, so it needs
            // at least seven parts.
            for (int i = 0; i < 7; i++) {
            	//提取的字符串按照";"进行分割
            	valueMap.put(PERSON_KEY[i], perregionlInfo.toString().split(";", -1)[i]);
            }
        }
        
        
        //personallinfo：PERSON_KEY其余字段
        Object personInfo = result.get(0).get("personallinfo");
        // Parts 0 to 7 of personallinfo are the head fields and the photo, so PERSON_KEY[i] for i
        // >= 7 comes from part i+1. Example: height (index 7) reads part 8 and nationality (index
        // 25) reads part 26. Parts are read from the first ";,"-separated record only, and fields
        // beyond its last part are left out.
        if (!ObjectUtils.isEmpty(personInfo)&&(personInfo.toString().split(";,")[0].split(";",-1).length > 8)) {
        	String[] personParts = personInfo.toString().split(";,")[0].split(";",-1);
        	for (int i = 7; i < PERSON_KEY.length && i + 1 < personParts.length; i++) {
        		//提取的字符串按照";"进行分割
                valueMap.put(PERSON_KEY[i], personParts[i+1]);
            }
        }
        // One Margin object with a 30px right margin is passed for every value label in this
        // panel.
        Margin margin = new Margin();
        margin.setRight("30px");
        // Display follows PERSON_KEY order, with captions from PERSON_LG_VALUE at the same index,
        // and skips absent or empty values. The seven perregionlinfo fields therefore always come
        // before the personallinfo fields.
        for (int i = 0; i < PERSON_KEY.length; i++) {
            if (valueMap.containsKey(PERSON_KEY[i]) && !StringUtils.isEmpty(valueMap.get(PERSON_KEY[i]))) {
            	showPanelValue(valueMap.get(PERSON_KEY[i]),key,PERSON_KEY[i], PERSON_LG_VALUE[i],margin,personInfoMsgPanel);
            }
        }
        personInfoPanel.getItems().add(personInfoMsgPanel);
        return personInfoPanel;
    }
    
    /** 
     * 获取card面板-body面板-教育经历面板
     * @param key
     * @return FlexPanelAp
     */
    private FlexPanelAp createDegreeInfoPanel(String key,String result) {

        // Builds the titled education section from one string of '}'-separated groups, one row per
        // group. An empty string still yields one split part, so the loop runs once and adds one
        // empty row.
        FlexPanelAp degreeInfoPanel =new HRFlexPanelAp.Builder("degreeinfopanel" + key).setGrow(1).setHeight("").setJustifyContent("flex-start").setAlignItems("stretch").setOverflow("hidden").setDirection("row").setWrap(false).setMarginBottom("10px").build();
        FlexPanelAp degreeInfoLabelPanel = new HRFlexPanelAp.Builder("degreeinfolabelpanel" + key).setGrow(0).setShrink(0).setJustifyContent("center").setAlignItems("center").setDirection("row").setWidth("100px").setMarginRight("10px").setPaddingTop("10px").build();
        degreeInfoLabelPanel.getItems().add(this.createTotileLabel("degreelinfolbl" + key, ResManager.loadKDString("教育信息", "FullSearchResultListView_46", "hr-hers-business", new Object[0])));
        FlexPanelAp degreeInfoMsgPanels = new HRFlexPanelAp.Builder("degreeinfomsgpanels" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("flex-start").setDirection("column").setPaddingLeft("10px").setPaddingTop("10px").setPaddingRight("15px").build();
        Margin margin = new Margin();
        margin.setRight("30px");
        //获取分组数，每次循环都将该组值逐个作为封装key values的对象
        for (int i = 0; i < result.split("}").length; i++) {
            // A fresh map is made for each group, and it stays empty when result is empty.
            Map<String, String> valueMap = new HashMap<>();
            if (!StringUtils.isEmpty(result)) {
            	//切分出每组内容：List<{xxxx-xxxx-xxxx}> 按组来，切除字符串前[与后]
                String degreeInfo = result.split("}")[i].replace("[", "").replace("]", "");
                // Each group has every '[' and ']' removed, is split on ';' with limit -1 so empty
                // fields keep their positions, and loses '{' from each field. A group needs at
                // least 15 fields, one for each DEGREES entry. Example: {x;y;... gives x for
                // graduateschool and y for major.
                for (int j = 0; j < DEGREES.length; j++) {
                    valueMap.put(DEGREES[j], degreeInfo.split(";",-1)[j].replace("{", ""));
                }
            }
            // Row keys carry the group index; for example, the third group's row is
            // degreeinfomsgpanel2 plus the card key.
            FlexPanelAp degreeInfoMsgPanel = new HRFlexPanelAp.Builder("degreeinfomsgpanel" + i + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("row").setPaddingTop("5px").build();
            // The loop bound is the map size: 15 when the map is filled and 0 when it is empty.
            // DEGREES[k] is shown with LG_DEGREES[k] as its caption, and empty fields are skipped.
            // Appending the group index to the field name keeps control keys distinct across rows.
            for (int k = 0; k < valueMap.size(); k++) {
                if (valueMap.containsKey(DEGREES[k]) && !StringUtils.isEmpty(valueMap.get(DEGREES[k]))) {
                    showPanelValue(valueMap.get(DEGREES[k]),key,DEGREES[k] + i, LG_DEGREES[k],margin,degreeInfoMsgPanel);
                }
            }
            degreeInfoMsgPanels.getItems().add(degreeInfoMsgPanel);
        }
        degreeInfoPanel.getItems().add(degreeInfoLabelPanel);
        degreeInfoPanel.getItems().add(degreeInfoMsgPanels);
        return degreeInfoPanel;
    }
    //degreeextinfopanel+key
    private FlexPanelAp createExtDegreeInfoPanel(String key,String result) {
        // Parses the same way as createDegreeInfoPanel, but with ADEGREES and ALG_DEGREES and with
        // keys marked ext. Extended group 0 therefore gives majorext0, where the default area
        // gives major0.
        FlexPanelAp degreeInfoPanel =new HRFlexPanelAp.Builder("degreeextinfopanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setOverflow("hidden").setDirection("row").setWrap(false).setMarginBottom("10px").build();
        // The title column stays 100px wide but receives no title label, which keeps the extended
        // rows aligned under the default education rows.
        FlexPanelAp degreeInfoLabelPanel = new HRFlexPanelAp.Builder("degreeextinfolabelpanel" + key).setGrow(0).setShrink(0).setJustifyContent("center").setAlignItems("flex-start").setDirection("row").setWidth("100px").setMarginRight("10px").setPaddingTop("10px").build();
        FlexPanelAp degreeInfoMsgPanels = new HRFlexPanelAp.Builder("degreeinfoextmsgpanels" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("flex-start").setPaddingLeft("10px").setPaddingTop("10px").setPaddingRight("15px").setDirection("column").build();
        Margin margin = new Margin();
        margin.setRight("30px");
        for (int i = 0; i < result.split("}").length; i++) {
            Map<String, String> valueMap = new HashMap<>();
            if (!StringUtils.isEmpty(result)) {
                String degreeInfo = result.split("}")[i].replace("[", "").replace("]", "");
                for (int j = 0; j < ADEGREES.length; j++) {
                    // Each extended group also needs at least 15 ';'-separated fields.
                    valueMap.put(ADEGREES[j], degreeInfo.split(";",-1)[j].replace("{", ""));
                }
            }
            //判断是否有值
            FlexPanelAp degreeInfoMsgPanel = new HRFlexPanelAp.Builder("degreeinfoextmsgpanel" + i + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("row").setPaddingTop("5px").build();
            for (int k = 0; k < valueMap.size(); k++) {
                if (valueMap.containsKey(ADEGREES[k]) && !StringUtils.isEmpty(valueMap.get(ADEGREES[k]))) {
                    showPanelValue(valueMap.get(ADEGREES[k]),key,ADEGREES[k] + "ext" + i,ALG_DEGREES[k],margin,degreeInfoMsgPanel);
                }
            }
            degreeInfoMsgPanels.getItems().add(degreeInfoMsgPanel);
        }
        degreeInfoPanel.getItems().add(degreeInfoLabelPanel);
        degreeInfoPanel.getItems().add(degreeInfoMsgPanels);
        return degreeInfoPanel;
    }
    
    /**
     * 获取card面板-body面板-个人标签面板
     * @param key
     * @return FlexPanelAp
     */
    private FlexPanelAp createPersonalLabelInfoPanel(String key,List<FTRowData> result) {
        // Builds a titled row whose message panel receives no items in this method. The title uses
        // the same createTotileLabel chip as the other sections.
        FlexPanelAp personLabelPanel = new HRFlexPanelAp.Builder("personlabelpanel" + key).setGrow(0).setHeight("").setJustifyContent("flex-start").setAlignItems("stretch").setDirection("row").build();
        FlexPanelAp personLabelLblPanel = new HRFlexPanelAp.Builder("personlabellblpanel" + key).setGrow(0).setJustifyContent("center").setAlignItems("flex-start").setDirection("row").setPaddingTop("10px").build();
        personLabelLblPanel.getItems().add(this.createTotileLabel("personallinfolbl" + key, ResManager.loadKDString("标签", "FullSearchResultListView_47", "hr-hers-business", new Object[0])));
        FlexPanelAp personLabelMsgPanel = new HRFlexPanelAp.Builder("personlabelmsgpanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("row")
        		.setAlignContent("default").build();
        personLabelPanel.getItems().add(personLabelLblPanel);
        personLabelPanel.getItems().add(personLabelMsgPanel);
        return personLabelPanel;
    }
    
    /** 
     * 获取card面板-body面板-历史岗位面板
     * @param key
     * @return FlexPanelAp
     */
    private FlexPanelAp createPosorgrelInfoPanel(String key,String result) {
        // Work rows are parsed like education rows: strip '[' and ']', split on ';' keeping
        // empties, strip '{', then show non-empty fields in POSORGREL_INFOS order with captions
        // from LG_POSORGREL_INFOS. Each group needs at least 11 fields.
        FlexPanelAp posorgrelInfoPanel =new HRFlexPanelAp.Builder("posorgrelinfopanel" + key).setGrow(1).setHeight("").setJustifyContent("flex-start").setAlignItems("stretch").setOverflow("hidden").setDirection("row").setWrap(false).setMarginBottom("10px").build();
        FlexPanelAp posorgrelInfoLabelPanel = new HRFlexPanelAp.Builder("posorgrelinfolabelpanel" + key).setGrow(0).setShrink(0).setJustifyContent("center").setAlignItems("center").setDirection("row").setWidth("100px").setMarginRight("10px").setPaddingTop("10px").build();
        posorgrelInfoLabelPanel.getItems().add(this.createTotileLabel("posorgrelinfolbl" + key, ResManager.loadKDString("工作经历", "FullSearchResultListView_59", "hr-hers-business", new Object[0])));
        FlexPanelAp posorgrelInfoMsgPanels = new HRFlexPanelAp.Builder("posorgrelinfomsgpanels" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("flex-start").setDirection("column").setPaddingLeft("10px").setPaddingTop("10px").setPaddingRight("15px").build();
        Margin margin = new Margin();
        margin.setRight("30px");
        // Adds one row per '}' part, so an empty string still gives one empty row.
        for (int i = 0; i < result.split("}").length; i++) {
            Map<String, String> valueMap = new HashMap<>();
            if (!StringUtils.isEmpty(result)) {
                String degreeInfo = result.split("}")[i].replace("[", "").replace("]", "");
                for (int j = 0; j < POSORGREL_INFOS.length; j++) {
                    valueMap.put(POSORGREL_INFOS[j], degreeInfo.split(";",-1)[j].replace("{", ""));
                }
            }
            //判断是否有值
            FlexPanelAp posorgrelInfoMsgPanel = new HRFlexPanelAp.Builder("posorgrelinfomsgpanel" + i + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("row").setPaddingTop("5px").build();
            for (int k = 0; k < valueMap.size(); k++) {
                if (valueMap.containsKey(POSORGREL_INFOS[k]) && !StringUtils.isEmpty(valueMap.get(POSORGREL_INFOS[k]))) {
                    // Keys append the group index to the field name; for example, the second
                    // group's caption is unitname1lbl plus the card key.
                    showPanelValue(valueMap.get(POSORGREL_INFOS[k]),key,POSORGREL_INFOS[k] + i, LG_POSORGREL_INFOS[k],margin,posorgrelInfoMsgPanel);
                }
            }
            posorgrelInfoMsgPanels.getItems().add(posorgrelInfoMsgPanel);
        }
        posorgrelInfoPanel.getItems().add(posorgrelInfoLabelPanel);
        posorgrelInfoPanel.getItems().add(posorgrelInfoMsgPanels);
        return posorgrelInfoPanel;
    }
    
    /**
     * 扩展区域的工作经历面板
     * @param key
     * @return
     */
    private FlexPanelAp createExtPosorgrelInfoPanel(String key,String result,boolean isPosorgrelLabel) {
        // Extended work rows use APOSORGREL_INFOS and ALG_POSORGREL_INFOS and mark their keys with
        // ext, so they never collide with default-area work rows of the same index.
        FlexPanelAp posorgrelInfoPanel =new HRFlexPanelAp.Builder("posorgrelinfoextpanel" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setOverflow("hidden").setDirection("row").setWrap(false).setMarginBottom("10px").build();
        FlexPanelAp posorgrelInfoLabelPanel = new HRFlexPanelAp.Builder("posorgrelinfoextlabelpanel" + key).setGrow(0).setShrink(0).setJustifyContent("center").setAlignItems("center").setDirection("row").setWidth("100px").setMarginRight("10px").setPaddingTop("10px").build();
        // The title is added only when the default area showed no work rows. Otherwise the 100px
        // column stays empty so the rows line up under the titled ones.
        if(isPosorgrelLabel){
        	posorgrelInfoLabelPanel.getItems().add(this.createTotileLabel("posorgrellextinfolbl" + key, ResManager.loadKDString("工作经历", "FullSearchResultListView_59", "hr-hers-business", new Object[0])));
        }
        FlexPanelAp posorgrelInfoMsgPanels = new HRFlexPanelAp.Builder("posorgrelextmsgpanels" + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("flex-start").setDirection("column").setPaddingLeft("10px").setPaddingTop("10px").setPaddingRight("15px").build();
        Margin margin = new Margin();
        margin.setRight("30px");
        for (int i = 0; i < result.split("}").length; i++) {
            Map<String, String> valueMap = new HashMap<>();
            if (!StringUtils.isEmpty(result)) {
                String degreeInfo = result.split("}")[i].replace("[", "").replace("]", "");
                for (int j = 0; j < APOSORGREL_INFOS.length; j++) {
                    valueMap.put(APOSORGREL_INFOS[j], degreeInfo.split(";",-1)[j].replace("{", ""));
                }
            }
            FlexPanelAp posorgrelInfoMsgPanel = new HRFlexPanelAp.Builder("posorgrelinfoextmsgpanel" + i + key).setGrow(0).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("row").setPaddingTop("5px").build();
            for (int k = 0; k < valueMap.size(); k++) {
                if (valueMap.containsKey(APOSORGREL_INFOS[k]) && !StringUtils.isEmpty(valueMap.get(APOSORGREL_INFOS[k]))) {
                	// Example: extended group 0 gives positionext0, where the default area gives
                	// position0.
                	showPanelValue(valueMap.get(APOSORGREL_INFOS[k]),key,APOSORGREL_INFOS[k] + "ext" + i, ALG_POSORGREL_INFOS[k],margin,posorgrelInfoMsgPanel);
                }
            }
            posorgrelInfoMsgPanels.getItems().add(posorgrelInfoMsgPanel);
        }
        posorgrelInfoPanel.getItems().add(posorgrelInfoLabelPanel);
        posorgrelInfoPanel.getItems().add(posorgrelInfoMsgPanels);
        return posorgrelInfoPanel;
    }
    
    /**
     * 创建分类标题label
     * @param labelName
     * @param name
     * @return
     */
    private LabelAp createTotileLabel(String labelName,String name) {
        // Section titles are 70x25 chips with a #F3F3F5 background, centered 12px text and 5px/8px
        // padding. labelName becomes the control key and name the shown text.
        LabelAp topbotton = new HRLabelAp.Builder(labelName).setFontSize(12)
                .setName(name)
                .setHeight(new LocaleString("25px")).setWidth(new LocaleString("70px"))
                .setBackColor("#F3F3F5").setForeColor("#666666")
                .setTextAlign("center").setPaddingTop("5px").setPaddingLeft("8px").setPaddingRight("8px").setPaddingBottom("5px")
                .build();
        return topbotton;
    }
    
    private LabelAp createLineLabel(String labelName) {
        // A 1px-wide, 18px-high grey bar with 15px margins on each side. The head uses it as a
        // separator in front of each optional part.
        LabelAp topbotton = new HRLabelAp.Builder(labelName).setFontSize(12).setName("").setHeight(new LocaleString("18px")).setWidth(new LocaleString("1px"))
                .setBackColor("#b2b2b2").setMarginLeft("15px").setMarginRight("15px").build();
        return topbotton;
    }
    
    /**
     * 通用方法：创建标签
     * @param content
     * @param fontSize
     * @param fontColor
     * @param key
     * @return
     */
    public LabelAp createCustomLbl(String content, int fontSize, String fontColor, String key) {
        // Grow and shrink 0 keep each label at its content size inside flex rows. key becomes the
        // control key and content the shown text.
        LabelAp label = new HRLabelAp.Builder(key).setFontSize(fontSize).setForeColor(fontColor).setName(content)
                .setGrow(0).setShrink(0).build();
        return label;
    }
    
    /**
     * 强化标签样式
     * @param labelAp
     * @param margin
     */
    public void reinforceLbl(LabelAp labelAp, Margin margin) {
        // 设置label的边距
        Style style = new Style();
        // A new Style holding only the given margin is set on the label. The person and history
        // sections pass one Margin object for all their value labels.
        style.setMargin(margin);
        labelAp.setStyle(style);
    }
}
