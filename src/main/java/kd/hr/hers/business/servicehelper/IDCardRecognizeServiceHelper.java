/*
 * Posts an image URL and card side, as the "imageUrl" and "cardSide" fields, to the cloud ID-card
 * recognition endpoint through HRKDCloudAPIServiceHelper.doPost and returns the response map
 * unchanged.
 */
package kd.hr.hers.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRKDCloudAPIServiceHelper;

/**身份证识别
 *
 */
public class IDCardRecognizeServiceHelper {
	
	private static  final String API_IDCARDRECOGNIZE="/idcard/recognize/url";

	public static Map<String,Object>  getIDCardRecognizeByUrl(String imageUrl,String cardSide) {
		Map<String, String> map = new HashMap<String,String>();
		map.put("imageUrl",imageUrl );
		map.put("cardSide",cardSide);
		
		Map<String, Object> dataMap = HRKDCloudAPIServiceHelper.doPost(API_IDCARDRECOGNIZE, map);
		return dataMap;
	}

}
