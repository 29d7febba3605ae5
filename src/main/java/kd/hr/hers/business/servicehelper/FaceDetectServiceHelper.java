/*
 * Posts an image URL, as the "image_url" field, to the cloud face-detection endpoint through
 * HRKDCloudAPIServiceHelper.doPost and returns the response map as is.
 */
package kd.hr.hers.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRKDCloudAPIServiceHelper;

/**
 * 人脸检测接口
 *
 */
public class FaceDetectServiceHelper {
	
	private static  final String API_FACEDETECT="/face/detect";

	/**
	 * 根据图片地址进行人脸检测
	 */
	public static Map<String,Object> getFaceDetectByUrl(String image_url) {
		Map<String, String> map = new HashMap<String,String>();
		map.put("image_url", image_url);
		
		Map<String, Object> dataMap = HRKDCloudAPIServiceHelper.doPost(API_FACEDETECT, map);
		return dataMap;
	}

}
