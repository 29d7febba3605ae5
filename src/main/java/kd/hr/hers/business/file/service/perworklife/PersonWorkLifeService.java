/*
 * Builds a person's work-life rows and service-length records from position-history rows
 * (EMPPOSORGREL_PAGE) that are found by change event id ("ce"). For onboarding and transfer, each
 * event yields three work-life rows: one for the department, one for the company and one for the
 * group. setCommonField fills in the fields they share, and the three are saved together. A
 * transfer first closes the person's matching effective rows, and terminalPerWorkLife closes all
 * of a person's effective rows with a computed service length. addPerWorkAge and
 * batchAddPerWorkAge build history rows for the service-length entity and hand them to
 * NonTimeSeqAttachService, which saves them and makes them effective. The class has no mutable
 * fields, so one shared instance serves every caller.
 */
package kd.hr.hers.business.file.service.perworklife;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMathUtils;
import kd.hr.hers.business.personnelchange.service.attach.core.NonTimeSeqAttachService;

/**
 * @Description : 人员工作履历服务类
 */
public class PersonWorkLifeService {

	private final static Log logger = LogFactory.getLog(PersonWorkLifeService.class);

	/**
	 * Shared instance returned by getInstance; the class keeps no per-call state in fields.
	 */
	private final static PersonWorkLifeService perWorkLifeService = new PersonWorkLifeService();

	/* 任职经历实体名称 */
	private final static String EMPPOSORGREL_PAGE = "hers_empposorgrelhis";
	/* 人员工作履历表 */
	private final static String PERWORKLIFE_PAGE = "hers_perworkinglife";

	/* 开始时间 */
	private final static String FIELD_STARTDATE = "startdate";

	/* 入职 */
	private final static String CHANGEOP_ONBOARDING = "1";
	/* 内部调动 */
	private final static String CHANGEOP_TRANSFER = "2";
	/* 有效 */
	private final static String POSSTATUS_EFFECT = "1";
	/* 无效 */
	private final static String POSSTATUS_UNEFFECT = "-1";
	/* 行政组织部门类型标准类型 */
	private final static Long ADMIN_TYPESTD_DEP = 1040L;
	/* 行政组织法人公司类型标准类型 */
	private final static Long ADMIN_TYPESTD_COM = 1020L;
	/* 行政组织集团类型标准类型 */
	private final static Long ADMIN_TYPESTD_GRO = 1010L;

	/**
	 * Always returns the same eagerly created instance.
	 */
	public static PersonWorkLifeService getInstance() {
		return perWorkLifeService;
	}

	/**
	 * @Description 批量新增人员工作经历
	 */
	public void addPerWorkLifeBatch(List<Long> eventIds, String changeOp) {
		// An event can have several history rows, so eventContentIds records the events already
		// handled and only the first row of each event is used, the same as in addPerWorkLife.
		// Matching uses the literal strings "onboarding" and "transfer"; those are different from
		// the CHANGEOP_* codes that get stored in sourceop. Any other changeOp writes nothing, but
		// the event is still marked as seen.
		if (eventIds == null || eventIds.size() < 1) {
			return;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(EMPPOSORGREL_PAGE);
		QFilter filter = new QFilter("ce", QCP.in, eventIds);
		QFilter[] filters = {filter};
		// 根据事件ID查询任职经历
		String empRelPro = "id," + "person," + "startdate," + "enddate," + "company," + "adminorg," + "isprimary,"
				+ "postype," + "ce";
		DynamicObject[] empRelDys = helper.query(empRelPro, filters);
		if (empRelDys == null || empRelDys.length < 1) {
			return;
		}
		List<Long> eventContentIds = new ArrayList<>();
		for (DynamicObject dy : empRelDys) {
			Long eventId = dy.getLong("ce");
			if (eventContentIds.contains(eventId)) {
				continue;
			}
			if ("onboarding".equals(changeOp)) {
				addPerWorkLifeForOnBoarding(eventId, dy);
			} else if ("transfer".equals(changeOp)) {
				addPerWorkLifeForTransfer(eventId, dy);
			}
			eventContentIds.add(eventId);
		}
	}

	/**
	 * @Description 新增人员工作经历
	 */
	public void addPerWorkLife(long eventId, String changeOp) {
		// An event id of 0 is treated as no event.
		if (eventId == 0L) {
			return;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(EMPPOSORGREL_PAGE);
		QFilter filter = new QFilter("ce", QCP.equals, eventId);
		QFilter[] filters = {filter};
		// 根据事件ID查询任职经历
		String empRelPro = "id," + "person," + "startdate," + "enddate," + "company," + "adminorg," + "isprimary,"
				+ "postype," + "ce";
		DynamicObject[] empRelDys = helper.query(empRelPro, filters);
		if (empRelDys == null || empRelDys.length < 1) {
			return;
		}
		// Only the first history row for the event drives the work-life rows.
		DynamicObject empRelDy = empRelDys[0];
		if ("onboarding".equals(changeOp)) {
			addPerWorkLifeForOnBoarding(eventId, empRelDy);
		} else if ("transfer".equals(changeOp)) {
			addPerWorkLifeForTransfer(eventId, empRelDy);
		}
	}

	/**
	 * @Description 离职终止人员工作经历
	 */
	public void terminalPerWorkLife(long personId, Date endDate) {
		// A person id of 0 means no person, so nothing is ended.
		if (personId == 0L) {
			return;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(PERWORKLIFE_PAGE);
		QFilter filter = new QFilter("person", QCP.equals, personId);
		filter.and(new QFilter("posstatus", QCP.equals, POSSTATUS_EFFECT));
		QFilter[] filters = {filter};
		// Only rows still in POSSTATUS_EFFECT are ended, so calling this again for the same person
		// finds nothing left to update.
		DynamicObject[] allWorkLifeDys = helper.query("id,posstatus,startdate,enddate,servicelength", filters);
		if (allWorkLifeDys == null || allWorkLifeDys.length < 1) {
			return;
		}
		for (DynamicObject dy : allWorkLifeDys) {
			Date startDate = dy.getDate("startdate");
			// 计算工龄
			BigDecimal serviceLength = caculateServiceLength(startDate, endDate);
			dy.set("posstatus", POSSTATUS_UNEFFECT);
			dy.set("enddate", endDate);
			dy.set("servicelength", serviceLength);
		}
		// All changed rows are written back in one update call.
		helper.update(allWorkLifeDys);
	}

	/**
	 * @Description 新增人员工龄
	 */
	public void addPerWorkAge(long eventId, String changeOp) {
		// An event id of 0 is treated as no event.
		if (eventId == 0L) {
			return;
		}
		HRBaseServiceHelper empHelper = new HRBaseServiceHelper(EMPPOSORGREL_PAGE);
		QFilter filter = new QFilter("ce", QCP.equals, eventId);
		QFilter[] filters = {filter};
		// 根据事件ID查询任职经历
		String empRelPro = "id," + "person," + "startdate," + "enddate," + "company," + "employee," + "adminorg,"
				+ "isprimary," + "postype," + "ce";
		// The first row supplies the person, company and join date; all rows together supply the
		// earliest start date.
		DynamicObject[] empRelDys = empHelper.queryOriginalArray(empRelPro, filters);
		if (empRelDys == null || empRelDys.length < 1) {
			return;
		}
		DynamicObject empRelDy = empRelDys[0];
		Long person = empRelDy.getLong("person");
		HRBaseServiceHelper perNonHelper = new HRBaseServiceHelper("hers_pernontsprophis");
		// The same ce filter is reused against the property-history entity; with no row there, no
		// service-length record is written.
		DynamicObject[] perNonDys = perNonHelper.queryOriginalArray("id,beginservicedate", filters);
		if (perNonDys == null || perNonDys.length < 1) {
			return;
		}
		String entityName = "hers_perserlen";
		// The history entity name is derived from "hers_perserlen"; rows are built on the history
		// entity, while the new bo id is generated for the current entity.
		String hisEntityName = HRHistoryHelper.convertCurrentEntityToHis(entityName);
		HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntityName);
		DynamicObject hisDy = hisHelper.generateEmptyDynamicObject();
		// firstjoincomdate is the earliest start date among the event's rows, while joincomdate
		// comes from the first row only.
		Date firstjoincomdate = getMinStartDate(empRelDys);
		Date joincomdate = empRelDy.getDate("startdate");
		Date joinworktime = perNonDys[0].getDate("beginservicedate");
		// If no begin-service date was recorded, the join date is used instead, so socialworkage
		// is then counted from joining the company.
		joinworktime = (null == joinworktime ? joincomdate : joinworktime);
		BigDecimal workAge = calworkAge(joinworktime);
		Long groupId = getGroupId(empRelDy.getLong("company"));
		// The group service length defaults to time since joincomdate, unless the person already
		// has a work-life row at this group.
		BigDecimal comsercount = processComsercount(person, joincomdate, groupId);
		Long boId = ORM.create().genLongId(entityName);
		hisDy.set("bo", boId);
		hisDy.set("person", person);
		hisDy.set("group", groupId);
		hisDy.set("posstatus", 1);
		hisDy.set("firstjoincomdate", firstjoincomdate);
		hisDy.set("joincomdate", joincomdate);
		hisDy.set("comsercount", comsercount);
		hisDy.set("joinworktime", joinworktime);
		hisDy.set("socialworkage", workAge);
		hisDy.set("ce", eventId);
		hisDy.set("datastatus", "0");
		NonTimeSeqAttachService nonTimeService = new NonTimeSeqAttachService(hisEntityName, entityName);
		// Saving and making the record effective are handed to NonTimeSeqAttachService, with both
		// the history and current entity names.
		nonTimeService.saveAndEffectBoDataHis(hisDy);
	}
	/**
	 * @Description 批量新增人员工龄
	 */
	public void batchAddPerWorkAge(List<Long> eventIds, String changeOp) {
		// Unlike addPerWorkAge, every history row here becomes its own service-length record, so
		// an event with two rows gives two records.
		if (CollectionUtils.isEmpty(eventIds)) {
			return;
		}
		HRBaseServiceHelper empHelper = new HRBaseServiceHelper(EMPPOSORGREL_PAGE);
		QFilter filter = new QFilter("ce", QCP.in, eventIds);
		QFilter[] filters = {filter};
		// 根据事件ID查询任职经历
		String empRelPro = "id," + "person," + "startdate," + "enddate," + "company," + "employee," + "adminorg,"
				+ "isprimary," + "postype," + "ce";
		DynamicObject[] empRelDys = empHelper.queryOriginalArray(empRelPro, filters);
		if (empRelDys == null || empRelDys.length < 1) {
			return;
		}
		HRBaseServiceHelper perNonHelper = new HRBaseServiceHelper("hers_pernontsprophis");
		// "ce" is selected as well, so that each history row can be matched to the property row of
		// its own event.
		DynamicObject[] perNonDys = perNonHelper.queryOriginalArray("id,beginservicedate,ce", filters);
		// This only stops when no property row exists for any event; an event that has none falls
		// back to the join date below.
		if (perNonDys == null || perNonDys.length < 1) {
			return;
		}
		String entityName = "hers_perserlen";
		String hisEntityName = HRHistoryHelper.convertCurrentEntityToHis(entityName);
		HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntityName);
		DynamicObjectCollection hisDys = new DynamicObjectCollection();

		// One id is generated per history row and used in order through i, so the array and the
		// loop stay the same length.
		long[] ids = ORM.create().genLongIds(entityName, empRelDys.length);
		int i = 0;
		for (DynamicObject empRelDy : empRelDys) {
			Long person = empRelDy.getLong("person");
			DynamicObject hisDy = hisHelper.generateEmptyDynamicObject();
			// firstjoincomdate is this row's own start date, not the earliest start date across
			// rows as in addPerWorkAge.
			Date firstjoincomdate = empRelDy.getDate("startdate");
			Date joincomdate = empRelDy.getDate("startdate");
			// Each row takes the begin service date from the property row of its own event.
			DynamicObject perNonDy = Arrays.stream(perNonDys).filter(dy -> dy.getLong("ce") == empRelDy.getLong("ce")).findFirst().orElse(null);
			Date joinworktime = perNonDy == null ? null : perNonDy.getDate("beginservicedate");
			joinworktime = (null == joinworktime ? joincomdate : joinworktime);
			BigDecimal workAge = calworkAge(joinworktime);
			Long groupId = getGroupId(empRelDy.getLong("company"));
			BigDecimal comsercount = processComsercount(person, joincomdate, groupId);
			Long boId = ids[i];
			i++;
			hisDy.set("bo", boId);
			hisDy.set("person", person);
			hisDy.set("group", groupId);
			hisDy.set("posstatus", 1);
			hisDy.set("firstjoincomdate", firstjoincomdate);
			hisDy.set("joincomdate", joincomdate);
			hisDy.set("comsercount", comsercount);
			hisDy.set("joinworktime", joinworktime);
			hisDy.set("socialworkage", workAge);
			hisDy.set("ce", empRelDy.getLong("ce"));
			hisDy.set("datastatus", "0");
			hisDys.add(hisDy);
		}
		NonTimeSeqAttachService nonTimeService = new NonTimeSeqAttachService(hisEntityName, entityName);
		// All built records are saved and made effective in a single batch call.
		nonTimeService.batchSaveAndEffectBoDataHis(hisDys);
	}

	/**
	 * 集团工龄，已有集团工作履历时取其集团工龄
	 */
	private BigDecimal processComsercount(Long person, Date joincomdate, Long groupId) {

		// Example: a joincomdate 800 days ago gives 2.1. If hers_perorgworklife has a row for this
		// person whose adminorg is the group, the first returned row's groupservicelength replaces
		// that value.
		BigDecimal comsercount = calworkAge(joincomdate);
		HRBaseServiceHelper worklifeHelper = new HRBaseServiceHelper("hers_perorgworklife");
		QFilter personFilter = new QFilter("person", QCP.equals, person);
		personFilter.and(new QFilter("adminorg", QCP.equals, groupId));
		DynamicObject[] worklifeDys =
				worklifeHelper.queryOriginalArray("id,groupservicelength", new QFilter[]{personFilter});
		if (null != worklifeDys && worklifeDys.length > 0) {
			comsercount = worklifeDys[0].getBigDecimal("groupservicelength");
		}
		return comsercount;
	}

	/**
	 * @Description 获取开始日期最小的任职经历记录
	 */
	private Date getMinStartDate(DynamicObject[] empRelDys) {
		// Callers check that the array is not empty, so get() finds a value; every row needs a
		// non-null startdate, or compareTo fails.
		DynamicObject minStartDateDy = Arrays.stream(empRelDys).min(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				return o1.getDate("startdate").compareTo(o2.getDate("startdate"));
			}
		}).get();
		return minStartDateDy.getDate("startdate");
	}

	/**
	 * 计算参保工作年限（自开始日期至今的天数/365）
	 */
	private BigDecimal calworkAge(Date date) {
		//开始时间
		final Instant startInstant = date.toInstant();
		// The instant is turned into a calendar date in the JVM's default time zone, so the time
		// of day does not affect the day count.
		final ZoneId zone = ZoneId.systemDefault();
		final LocalDate startLocalDate = LocalDateTime.ofInstant(startInstant, zone).toLocalDate();
		//结束时间
		final long dayDiff = ChronoUnit.DAYS.between(startLocalDate, LocalDate.now());
		BigDecimal sumDays = new BigDecimal(dayDiff);
		// Days divided by 365, kept to one decimal and rounded toward zero: 800 days gives 2.19,
		// stored as 2.1, and 364 days gives 0.0. The date must not be null, since toInstant is
		// called on it.
		BigDecimal serviceLength = sumDays.divide(new BigDecimal("365"),1,BigDecimal.ROUND_DOWN);

		return serviceLength;
	}

	/**
	 * @Description 计算工龄
	 */
	private BigDecimal caculateServiceLength(Date startDate, Date endDate) {
		// Zero when either date is missing.
		BigDecimal serviceLength = BigDecimal.ZERO;
		if (startDate == null || endDate == null) {
			return serviceLength;
		}
		// （离职日期-入职日期）的年 = 年之差；
		// 已入职年数 = 年之差 + 月之差/12；
		// 如果已入职年数为负数，则默认为0
		int yearDiff = HRDateTimeUtils.getYear(endDate) - HRDateTimeUtils.getYear(startDate);
		int monthDiff = HRDateTimeUtils.getMonth(endDate) - HRDateTimeUtils.getMonth(startDate);
		// Day of month is ignored. Example: start in month 11 of year Y, end in month 2 of Y+2
		// gives 2 + (2 - 11)/12 = 1.25.
		double joinCompanyYears = yearDiff + monthDiff / 12.0;
		// An end before the start is clamped to 0.
		if (joinCompanyYears < 0) {
			joinCompanyYears = 0;
		}
		// Rounded half-up to two decimals, so a one-month gap, 0.0833, becomes 0.08.
		serviceLength = HRMathUtils.getRoundValue(joinCompanyYears, 2, BigDecimal.ROUND_HALF_UP);
		return serviceLength;
	}

	/**
	 * @Description 人员工作经历（入职）
	 */
	private void addPerWorkLifeForOnBoarding(long eventId, DynamicObject empRelDy) {
		// Without a history row nothing is saved.
		if (empRelDy == null) {
			return;
		}
		DynamicObject adminDy = empRelDy.getDynamicObject("adminorg");
		DynamicObject companyDy = empRelDy.getDynamicObject("company");

		// A missing organisation or company reference leaves its id at 0, which is still written
		// into adminorg.
		Long adminId = 0L;
		Long companyId = 0L;
		if (adminDy != null) {
			adminId = adminDy.getLong("id");
		}
		if (companyDy != null) {
			companyId = companyDy.getLong("id");
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(PERWORKLIFE_PAGE);
		// The three rows differ only in adminorg and adminorgtypestd; setCommonField gives them
		// everything else.
		DynamicObject depDy = helper.generateEmptyDynamicObject();
		DynamicObject comDy = helper.generateEmptyDynamicObject();
		DynamicObject groDy = helper.generateEmptyDynamicObject();
		depDy.set("adminorg", adminId);
		depDy.set("adminorgtypestd", ADMIN_TYPESTD_DEP);

		comDy.set("adminorg", companyId);
		comDy.set("adminorgtypestd", ADMIN_TYPESTD_COM);

		// The group row falls back to the company id when no group is found, and is then 0 if
		// there is no company.
		Long groupId = getGroupId(companyId);
		groDy.set("adminorg", groupId);
		groDy.set("adminorgtypestd", ADMIN_TYPESTD_GRO);
		DynamicObject[] dys = new DynamicObject[3];
		dys[0] = depDy;
		dys[1] = comDy;
		dys[2] = groDy;
		// Common fields must be set before the save, because the save writes all three rows in one
		// call.
		setCommonField(dys, empRelDy, eventId, CHANGEOP_ONBOARDING);
		helper.save(dys);
	}

	/**
	 * @Description 批量新增人员工作经历（入职）
	 */
	private void batchAddPerWorkLifeForOnBoarding(DynamicObject[] empRelDys) {
		if (empRelDys == null || empRelDys.length < 1) {
			return;
		}
		// Each history row takes three consecutive slots, i to i+2, in the order department,
		// company, group, and all rows are saved in one call at the end.
		DynamicObject[] dys = new DynamicObject[3 * (empRelDys.length)];
		HRBaseServiceHelper helper = new HRBaseServiceHelper(PERWORKLIFE_PAGE);
		int i = 0;
		for (DynamicObject empRelDy : empRelDys) {
			DynamicObject adminDy = empRelDy.getDynamicObject("adminorg");
			DynamicObject companyDy = empRelDy.getDynamicObject("company");

			Long adminId = 0L;
			Long companyId = 0L;
			if (adminDy != null) {
				adminId = adminDy.getLong("id");
			}
			if (companyDy != null) {
				companyId = companyDy.getLong("id");
			}
			DynamicObject depDy = helper.generateEmptyDynamicObject();
			DynamicObject comDy = helper.generateEmptyDynamicObject();
			DynamicObject groDy = helper.generateEmptyDynamicObject();
			depDy.set("adminorg", adminId);
			depDy.set("adminorgtypestd", ADMIN_TYPESTD_DEP);

			comDy.set("adminorg", companyId);
			comDy.set("adminorgtypestd", ADMIN_TYPESTD_COM);

			Long groupId = getGroupId(companyId);
			groDy.set("adminorg", groupId);
			groDy.set("adminorgtypestd", ADMIN_TYPESTD_GRO);

			dys[i] = depDy;
			dys[i + 1] = comDy;
			dys[i + 2] = groDy;
			// The indexed overload fills only this row's three slots, and each uses its own row's
			// ce as the event.
			setCommonField(dys, empRelDy, empRelDy.getLong("ce"), CHANGEOP_ONBOARDING, i);
			i += 3;
		}
		helper.save(dys);
	}

	/**
	 * @Description 获取集团，取不到时使用公司本身
	 */
	private Long getGroupId(Long companyId) {

		// Asks the "haos" service for the company of the given admin org, passing true; the id of
		// the result is used as the group.
		DynamicObject groupDy = (DynamicObject) HRMServiceHelper.invokeHRMPService("haos", "IHAOSService",
				"getCompanyByAdminOrgId", new Object[]{companyId, true});
		Long groupId = 0L;
		if (groupDy != null) {
			groupId = groupDy.getLong("id");
		}
		// If nothing is returned, or the id is 0, the company itself stands in as its group.
		if (groupId == null || groupId == 0L) {
			groupId = companyId;
		}
		return groupId;
	}

	/**
	 * @Description 终止上一条有效的人员工作经历，并新建一条调动人员工作经历
	 */
	private void addPerWorkLifeForTransfer(long eventId, DynamicObject empRelDy) {
		if (empRelDy == null) {
			return;
		}
		// The person, organisation and company ids default to 0 when their references are missing.
		DynamicObject perDy = empRelDy.getDynamicObject("person");

		DynamicObject adminDy = empRelDy.getDynamicObject("adminorg");
		DynamicObject companyDy = empRelDy.getDynamicObject("company");

		Long adminId = 0L;
		Long companyId = 0L;
		if (adminDy != null) {
			adminId = adminDy.getLong("id");
		}
		if (companyDy != null) {
			companyId = companyDy.getLong("id");
		}
		Long personId = 0L;
		if (perDy != null) {
			personId = perDy.getLong("id");
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(PERWORKLIFE_PAGE);
		Long posTypeId = 0L;
		String isPrimary = empRelDy.getString("isprimary");
		DynamicObject posType = empRelDy.getDynamicObject("postype");
		if (posType != null) {
			posTypeId = posType.getLong("id");
		}
		Date startDate = empRelDy.getDate(FIELD_STARTDATE);
		// 上一条记录的终止日期=当前任职经历的开始日期减1天
		Date endDate = HRDateTimeUtils.getBeforeDay(startDate);
		// Every effective row with the same person, primary flag and position type is closed, not
		// only the most recent one.
		QFilter filter = new QFilter("person", QCP.equals, personId);
		filter.and(new QFilter("isprimary", QCP.equals, isPrimary));
		filter.and(new QFilter("postype", QCP.equals, posTypeId));
		filter.and(new QFilter("posstatus", QCP.equals, POSSTATUS_EFFECT));
		QFilter[] filters = {filter};
		// 查询上一条有效人员工作履历
		DynamicObject[] previousDys = helper.query("id,posstatus,enddate", filters);
		// Closing happens before the new rows are saved, so the query cannot pick up the rows this
		// call is about to add.
		terminalPreviousDy(previousDys, endDate);
		DynamicObject depDy = helper.generateEmptyDynamicObject();
		DynamicObject comDy = helper.generateEmptyDynamicObject();
		DynamicObject groDy = helper.generateEmptyDynamicObject();
		depDy.set("adminorg", adminId);
		depDy.set("adminorgtypestd", ADMIN_TYPESTD_DEP);

		comDy.set("adminorg", companyId);
		comDy.set("adminorgtypestd", ADMIN_TYPESTD_COM);

		Long groupId = getGroupId(companyId);
		groDy.set("adminorg", groupId);
		groDy.set("adminorgtypestd", ADMIN_TYPESTD_GRO);
		DynamicObject[] dys = new DynamicObject[3];
		dys[0] = depDy;
		dys[1] = comDy;
		dys[2] = groDy;
		setCommonField(dys, empRelDy, eventId, CHANGEOP_TRANSFER);
		helper.save(dys);
	}

	/**
	 * @Description 终止上一条有效的人员工作经历
	 */
	private void terminalPreviousDy(DynamicObject[] previousDys, Date endDate) {
		// Unlike terminalPerWorkLife, this sets only the end date and status; servicelength is
		// left as it was.
		if (previousDys == null || previousDys.length < 1) {
			return;
		}
		for (DynamicObject dy : previousDys) {
			dy.set("enddate", endDate);
			dy.set("posstatus", POSSTATUS_UNEFFECT);
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(PERWORKLIFE_PAGE);
		helper.update(previousDys);
	}

	/**
	 * @Description 新增人员工作经历通用字段设置（从 fromIndex 起的三条记录）
	 */
	private void setCommonField(DynamicObject[] dys, DynamicObject empRelDy, long eventId, String changeOp,
			int fromIndex) {
		// Writes exactly the three slots fromIndex to fromIndex+2, so the caller must have
		// allocated them.
		if (dys == null || dys.length < 1 || empRelDy == null) {
			return;
		}
		// The creator and modifier are the current request's user, with the id parsed to a Long.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// One timestamp is used for both createtime and modifytime on all three rows.
		Date sysCurrentTime = new Date();
		Long personId = 0L;
		Long posTypeId = 0L;
		Date startDate = null;
		Date endDate = null;
		String isPrimary = empRelDy.getString("isprimary");
		DynamicObject posType = empRelDy.getDynamicObject("postype");
		if (posType != null) {
			posTypeId = posType.getLong("id");
		}
		DynamicObject perDy = empRelDy.getDynamicObject("person");
		if (perDy != null) {
			personId = perDy.getLong("id");
		}
		startDate = empRelDy.getDate(FIELD_STARTDATE);
		endDate = empRelDy.getDate("enddate");
		personId = (perDy == null ? 0L : perDy.getLong("id"));
		for (int i = 0; i < 3; i++) {
			dys[fromIndex + i].set("person", personId);
			dys[fromIndex + i].set(FIELD_STARTDATE, startDate);
			// A history row with no end date leaves enddate unset on the new rows, where the
			// non-indexed overload writes null.
			if (endDate != null) {
				dys[fromIndex + i].set("enddate", endDate);
			}
			dys[fromIndex + i].set("sourceop", changeOp);
			dys[fromIndex + i].set("posstatus", POSSTATUS_EFFECT);
			dys[fromIndex + i].set("isPrimary", isPrimary);
			if (posTypeId != null) {
				dys[fromIndex + i].set("postype", posTypeId);
			}
			// Links each work-life row to the change event it came from.
			dys[fromIndex + i].set("event", eventId);
			dys[fromIndex + i].set("creator", userId);
			dys[fromIndex + i].set("createtime", sysCurrentTime);
			dys[fromIndex + i].set("modifier", userId);
			dys[fromIndex + i].set("modifytime", sysCurrentTime);
		}
	}

	/**
	 * @Description 新增人员工作经历通用字段设置
	 */
	private void setCommonField(DynamicObject[] dys, DynamicObject empRelDy, long eventId, String changeOp) {
		// Applies to every element of dys; enddate and postype are always written, even when the
		// end date is null or the type id is 0.
		if (dys == null || dys.length < 1 || empRelDy == null) {
			return;
		}
		// The user and timestamp are taken once, so all rows from one call share the same creator
		// and creation time.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Date sysCurrentTime = new Date();
		Long personId = 0L;
		Long posTypeId = 0L;
		Date startDate = null;
		Date endDate = null;
		String isPrimary = empRelDy.getString("isprimary");
		DynamicObject posType = empRelDy.getDynamicObject("postype");
		if (posType != null) {
			posTypeId = posType.getLong("id");
		}
		DynamicObject perDy = empRelDy.getDynamicObject("person");
		if (perDy != null) {
			personId = perDy.getLong("id");
		}
		startDate = empRelDy.getDate(FIELD_STARTDATE);
		endDate = empRelDy.getDate("enddate");
		personId = (perDy == null ? 0L : perDy.getLong("id"));
		for (DynamicObject dy : dys) {
			dy.set("person", personId);
			dy.set(FIELD_STARTDATE, startDate);
			dy.set("enddate", endDate);
			dy.set("sourceop", changeOp);
			dy.set("posstatus", POSSTATUS_EFFECT);
			dy.set("isPrimary", isPrimary);
			dy.set("postype", posTypeId);
			dy.set("event", eventId);
			dy.set("creator", userId);
			dy.set("createtime", sysCurrentTime);
			dy.set("modifier", userId);
			dy.set("modifytime", sysCurrentTime);
		}
	}
}
