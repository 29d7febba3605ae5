/*
 * Builds the semicolon-separated text used by a full-text search page from several HR person
 * entities. Each public method takes a person id, queries one entity through HRBaseServiceHelper
 * and appends its fields in a fixed order. The result covers basic and organisation data, region
 * data, education records or work records. The private helpers turn empty or coded values into
 * display text, so the caller can split each string by position. Education and work records are
 * each wrapped in braces and joined with no separator, for example "{...}{...}".
 */
package kd.hr.hers.business.file.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class QueryFullSearchHelper {

	/**
	 * Columns read from hers_pernontsprop; the order of the output fields comes from the append
	 * chain in setPersonAllInfo, not from this list.
	 */
	private static final String PERSON_CLOUMN = "person,description,headsculpture,height,bloodtype,birthday,"
			+ "gender,beginservicedate,constellation,symbolicanimals,lunarcalendarbirthday,"
			+ "age,entservicelen,servicelen,nameen,formername,nativename,title,enname,folk,julianbirthday,nationality";

	private static final String EMPPOSORGREL_CLOUMN = "person,company,adminorg,job,workplace,position";

	private static final String PERREGION_CLOUMN = "nativeplace,birthplace,regresidence,regresidencenature,"
			+ "politicalstatus,party,religion";

	private static final String EDUCATIONS_CLOUMN = "person,degree,education,graduateschool,"
			+ "admissiondate,gradutiondate,ishighestdegree,major,"
			+ "edunature,schoolsystem,schooltype,diplomanumber,"
			+ "authedegree,degreenumber,degreenumber,diplomanapprove,"
			+ "degreeapprove";

	private static final String POSORGREL_CLOUMN = "person,startdate,enddate,"
			+ "unitname,position,trade,businesstypeid,"
			+ "countryid,positiontype,department,"
			+ "duty,reportposition";

	/**
	 * @Description	全文检索页面基本信息查询
	 * @return
	 */
	public static DynamicObject[] queryPersonInfo() {

		// Person master data; later methods reuse its id, number and name.
		HRBaseServiceHelper personInfoHelper = new HRBaseServiceHelper("hers_person");
		
		// An empty filter array applies no condition, so every person's id, number and name are
		// returned.
		DynamicObject[] personInfos = personInfoHelper.query("id,number,name", new QFilter[] {});

		return personInfos;
	}

	/**
	 * @Description 通过ID查询人员基本信息
	 * @param personId
	 * @return
	 */
	public static DynamicObject queryPersonInfoById(Long personId) {

		HRBaseServiceHelper personInfoHelper = new HRBaseServiceHelper("hers_person");
		
		QFilter qFilter = new QFilter("id", "=", personId);
		
		QFilter[] filters = new QFilter[] {qFilter};

		// queryOne yields a single record for the id; setPersonAllInfo checks the result for
		// emptiness before reading name and number.
		DynamicObject personInfoById = personInfoHelper.queryOne("id,number,name",filters);

		return personInfoById;
	}

	/**
	 * @Description 查询人员本公司组织职务相关信息，包括：头像、身高等。
	 * @param personId
	 * @return
	 */
	
	public static StringBuffer setPersonAllInfo(Long personId) {
		
		StringBuffer pernonTsprop = new StringBuffer();
		
		// Name and number come from the person master record, while the remaining fields come from
		// the property and organisation-relation entities queried below.
		DynamicObject personInfo = QueryFullSearchHelper.queryPersonInfoById(personId);
		
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_pernontsprop");
		
		QFilter qFilter = new QFilter("person", "=", personId);
		
		QFilter[] filters = new QFilter[] {qFilter};
		
		DynamicObject person = serviceHelper.queryOne(PERSON_CLOUMN, filters);
		
		serviceHelper = new HRBaseServiceHelper("hers_empposorgrel");
		
		// The and result is not kept, so this query relies on qFilter itself now carrying the
		// isprimary condition. The pernontsprop query above has already run with the plain person
		// condition.
		QFilter primaryFilter = new QFilter("isprimary", "=", "1");
		
		qFilter.and(primaryFilter);
		
		filters = new QFilter[] {qFilter};
		
		DynamicObject empposorgrel = serviceHelper.queryOne(EMPPOSORGREL_CLOUMN, filters);
		
		// Name and number are written only when the person exists; unlike the relation block
		// below, no empty placeholders are added when it is missing.
		if(!ObjectUtils.isEmpty(personInfo)) {
			
			pernonTsprop.append(personInfo.getString("name")).append(";").append(personInfo.getString("number")).append(";");
		}
		
		if(ObjectUtils.isEmpty(empposorgrel)) {
			
			// Five empty fields keep positions for job, workplace, company, admin org and
			// position, so later fields stay at the same index.
			pernonTsprop.append(";;;;;");
			
		} else {

			pernonTsprop.append(setDynamicObjectValue(empposorgrel.getDynamicObject("job"), "name")).append(";")
						.append(setDynamicObjectValue(empposorgrel.getDynamicObject("workplace"), "name")).append(";")
						.append(setDynamicObjectValue(empposorgrel.getDynamicObject("company"), "name")).append(";")
						.append(setDynamicObjectValue(empposorgrel.getDynamicObject("adminorg"), "name")).append(";")
						.append(setDynamicObjectValue(empposorgrel.getDynamicObject("position"), "name")).append(";");
		}
		
		if(!ObjectUtils.isEmpty(person)) {
			
			// Twenty fields, the last with no trailing separator. Decimal values pass through
			// stripTrailingZeros and toPlainString. For example, an age of 30.00 becomes "30", and
			// 0.00 becomes "0", which setNumber then turns into an empty string.
			pernonTsprop.append(setImage(person.getString("headsculpture"))).append(";")
						.append(setNumber(person.getString("height"))).append(";")
						.append(setBloodType(person.getString("bloodtype"))).append(";")
						.append(setDateValue(person, "birthday")).append(";")
						.append(setGender(person.getString("gender"))).append(";")
						.append(setDateValue(person, "beginservicedate")).append(";")
						.append(setDynamicObjectValue(person.getDynamicObject("constellation"), "name")).append(";")
						.append(setDynamicObjectValue(person.getDynamicObject("symbolicanimals"), "name")).append(";")
						.append(setDateValue(person, "lunarcalendarbirthday")).append(";")
						.append(setNumber(person.getBigDecimal("age").stripTrailingZeros().toPlainString())).append(";")
						.append(setNumber(person.getBigDecimal("entservicelen").stripTrailingZeros().toPlainString())).append(";")
						.append(setNumber(person.getBigDecimal("servicelen").stripTrailingZeros().toPlainString())).append(";")
						.append(person.getString("nameen")).append(";")
						.append(person.getString("formername")).append(";")
						.append(person.getString("nativename")).append(";")
						.append(person.getString("title")).append(";")
						.append(person.getString("enname")).append(";")
						.append(setDynamicObjectValue(person.getDynamicObject("folk"), "name")).append(";")
						.append(setDateValue(person, "julianbirthday")).append(";")
						.append(setDynamicObjectValue(person.getDynamicObject("nationality"), "name"));
			
		}
		
		return pernonTsprop;
	}
	
	/**
	 * An empty headsculpture path is replaced by the platform default person image path.
	 */
	private static String setImage(String image) {
		
		if(StringUtils.isEmpty(image)) {
			
			image = "/images/pc/emotion/default_person_82_82.png"; 
		}
		
		return image;
	}
	
	/**
	 * Maps stored codes "0" to "3" to A, B, AB and O. Any other code keeps the localized unknown
	 * text loaded first.
	 */
	private static String setBloodType(String getValue) {
		
		String bloodType = ResManager.loadKDString("未知","QueryFullSearchHelper_0", "hr-hers-business", new Object[0]);
		
		switch (getValue) {
		
			case "0":
				
				bloodType = "A";
				break;
				
			case "1":
				
				bloodType = "B";
				break;
			
			case "2":
				
				bloodType = "AB";
				break;
				
			case "3":
				
				bloodType = "O";
				break;
	
			default:
				
				break;
		}
		
		return bloodType;
	}
	
	/**
	 * Code "1" and code "2" each get their own localized label. Any other code keeps the same
	 * localized unknown text used for blood type.
	 */
	private static String setGender(String getValue) {
		
		String gender = ResManager.loadKDString("未知", "QueryFullSearchHelper_0", "hr-hers-business",new Object[0]);
		
		switch (getValue) {
		
			case "1":
				
				gender = ResManager.loadKDString("男", "QueryFullSearchHelper_1", "hr-hers-business", new Object[0]);
				break;
				
			case "2":
				
				gender = ResManager.loadKDString("女", "QueryFullSearchHelper_2", "hr-hers-business", new Object[0]);
				break;
	
			default:
				
				break;
		}
		
		return gender;
	}
	
	/**
	 * @Description  查询人员籍贯信息
	 * @param personId
	 * @return
	 */
	
	public static StringBuffer setPerregionAllInfo(Long personId) {
		
		// Seven fields with no trailing separator; the buffer stays empty when the person has no
		// region record.
		StringBuffer perregionTsprop = new StringBuffer();
		
		HRBaseServiceHelper perregionHelper = new HRBaseServiceHelper("hers_perregion");
		
		QFilter qFilter = new QFilter("person", "=", personId);
		
		QFilter[] filters = new QFilter[] {qFilter};
		
		DynamicObject perregion = perregionHelper.queryOne(PERREGION_CLOUMN, filters);
		
		if(!ObjectUtils.isEmpty(perregion)) {
			
			perregionTsprop.append(perregion.getString("nativeplace")).append(";")
						   .append(perregion.getString("birthplace")).append(";")
						   .append(getAdminDivisionName(perregion.getString("regresidence"))).append(";")
						   .append(setDynamicObjectValue(perregion.getDynamicObject("regresidencenature"),"name")).append(";")
						   .append(setDynamicObjectValue(perregion.getDynamicObject("politicalstatus"), "name")).append(";")
						   .append(setDynamicObjectValue(perregion.getDynamicObject("party"), "name")).append(";")
						   .append(setDynamicObjectValue(perregion.getDynamicObject("religion"), "name"));
		}
		
		return perregionTsprop;
	}
	
	/**
	 * The registered residence is held as a division id in string form. It is looked up in
	 * bd_admindivision, and the full name of the first match is returned; an empty id or no match
	 * gives an empty string.
	 */
	private static String getAdminDivisionName(String adminId) {
		
		String adminName = "";
		
		if(HRStringUtils.isEmpty(adminId)) {
			
			return adminName;
		}
		
		ORM orm = ORM.create();
		
		// Long.parseLong throws NumberFormatException for a non-numeric id, so callers get an
		// exception rather than an empty name.
		QFilter filter = new QFilter("id","=",Long.parseLong(adminId));
		
		QFilter[] filters = new QFilter[] {filter};

		List<DynamicObject> dynamicObjects = orm.query("bd_admindivision", "id,name,fullname,country.id,country.name",filters,"id asc");
		
		if(!dynamicObjects.isEmpty()) {

		 DynamicObject dynamicObject = dynamicObjects.get(0);
		 
		 adminName = dynamicObject.getString("fullname");

		}

		return adminName;
	}
	
	/**
	 * @Description 查询人员教育经历
	 * @param personId
	 * @return
	 */
	
	public static StringBuffer setDegreeAllInfo(Long personId) {
		
		StringBuffer educationInfo = new StringBuffer();
		
		HRBaseServiceHelper eduHelper = new HRBaseServiceHelper("hers_pereduexp");
		
		QFilter qFilter = new QFilter("person", "=", personId);
		
		QFilter[] filters = new QFilter[] {qFilter};
		
		// Newest admission date first, so the first braced record is the latest study.
		DynamicObject[] educations = eduHelper.query(EDUCATIONS_CLOUMN,filters,"admissiondate desc");
		
		if(!ObjectUtils.isEmpty(educations)) {
			
			for(int i =0;i < educations.length;i++) {
				
				DynamicObject education = educations[i];
				
				String isHighestDegree = "";
				
				// The boolean flag becomes a localized yes or no label rather than true or false.
				if(education.getBoolean("ishighestdegree")) {
					
					isHighestDegree = ResManager.loadKDString("是","QueryFullSearchHelper_3","hr-hers-business", new Object[0]);
					
				}else {
					
					isHighestDegree = ResManager.loadKDString("否","QueryFullSearchHelper_4", "hr-hers-business", new Object[0]);
				}
				
				// Fifteen fields per record inside braces. School system goes through
				// setNumberWithYear, so 4.0 becomes "4" plus the localized year suffix, and 0
				// becomes empty.
				educationInfo = educationInfo.append("{").append(setDateValue(education, "admissiondate")).append(";")
										.append(setDateValue(education, "gradutiondate")).append(";")
										.append(education.getString("graduateschool")).append(";")
										.append(education.getString("major")).append(";")
										.append(setDynamicObjectValue(education.getDynamicObject("education"), "name")).append(";")
										.append(setDynamicObjectValue(education.getDynamicObject("degree"), "name")).append(";")
										.append(isHighestDegree).append(";")
										.append(setDynamicObjectValue(education.getDynamicObject("edunature"), "name")).append(";")
										.append(setNumberWithYear(education.getBigDecimal("schoolsystem").stripTrailingZeros().toPlainString())).append(";")
										.append(setDynamicObjectValue(education.getDynamicObject("schooltype"), "name")).append(";")
										.append(setDynamicObjectValue(education.getDynamicObject("authedegree"), "name")).append(";")
										.append(education.getString("diplomanumber")).append(";")
										.append(education.getString("degreenumber")).append(";")
										.append(education.getString("diplomanapprove")).append(";")
										.append(education.getString("degreeapprove")).append("}");
			}
		}
		
		return educationInfo;
	}

	/**
	 * @Description 查询人员工作经历
	 * @param personId
	 * @return
	 */
	public static StringBuffer setPosorgrelAllInfo(Long personId) {
		
		StringBuffer posorgrelInfo = new StringBuffer();
		
		HRBaseServiceHelper posorgrelHelper = new HRBaseServiceHelper("hers_perworkexp");
		
		QFilter qFilter = new QFilter("person", "=", personId);
		
		QFilter[] filters = new QFilter[] {qFilter};
		
		// Newest start date first; each record yields eleven fields inside braces.
		DynamicObject[] posorgrels = posorgrelHelper.query(POSORGREL_CLOUMN,filters,"startdate desc");
		
		if(!ObjectUtils.isEmpty(posorgrels)) {
			
			for(int i = 0; i < posorgrels.length; i++) {
				
				DynamicObject posorgrel = posorgrels[i];
				
				posorgrelInfo = posorgrelInfo.append("{").append(setDateValue(posorgrel, "startdate")).append(";")
									.append(setDateValue(posorgrel, "endDate")).append(";")
									.append(posorgrel.getString("unitname")).append(";")
									.append(posorgrel.getString("position")).append(";")
									.append(setDynamicObjectValue(posorgrel.getDynamicObject("trade"), "name")).append(";")
									.append(setDynamicObjectValue(posorgrel.getDynamicObject("businesstypeid"), "name")).append(";")
									.append(setDynamicObjectValue(posorgrel.getDynamicObject("countryid"), "name")).append(";")
									.append(posorgrel.getString("positiontype")).append(";")
									.append(posorgrel.getString("department")).append(";")
									.append(posorgrel.getString("duty")).append(";")
									.append(posorgrel.getString("reportposition")).append("}");
			}
		}
		
		return posorgrelInfo;
	}
	
	/**
	 * Returns the named property of a referenced object, or an empty string when the reference is
	 * empty, so unset base data never writes null text.
	 */
	private static String setDynamicObjectValue(DynamicObject dy,String cloumn) {
		
		String value = "";
		
		if(!ObjectUtils.isEmpty(dy)) {
			
			value = dy.getString(cloumn);
		}
		
		return value;
	}
	
	/**
	 * Formats as yyyy-MM-dd, for example 2020-03-05, and returns an empty string when the date is
	 * empty. A new formatter is built on each call, so no formatter is shared.
	 */
	private static String setDateValue(DynamicObject dy,String cloumn) {
		
		String dateValue = "";
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		Date date = dy.getDate(cloumn);
		
		if(!ObjectUtils.isEmpty(date)) {
			
			dateValue = format.format(date);
		}
		
		return dateValue;
	}
	
	/**
	 * A plain "0" counts as unset and is shown empty. Other values, such as "0.5", pass through
	 * unchanged.
	 */
	private static String setNumber(String number) {
		
		if("0".equals(number)) {
			
			return "";
		}
		
		return number;
	}

	/**
	 * Same zero rule as setNumber, but non-zero values get the localized year unit appended.
	 */
	private static String setNumberWithYear(String number) {
		
		if("0".equals(number)) {
			
			return "";
		}
		
		return number + ResManager.loadKDString("年", "QueryFullSearchHelper_5", "hr-hers-business", new Object[0]);
	}
}
