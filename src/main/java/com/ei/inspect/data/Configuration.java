/*
 * Persisted settings: whether the lateral inspection form is used, plus an S3 bucket and its keys.
 * There are only getters, so values are set by reflection, as the test does with ParmManipulator.
 */
package com.ei.inspect.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Configuration {
	@Id
	@GeneratedValue
	protected Long id;
	
	protected boolean useLateralInspection;
	protected String amazonS3Bucket, amazonS3AccessKey, amazonS3SecretKey;
	
	public boolean isUseLateralInspection() {
		return useLateralInspection;
	}
	
	public String getAmazonS3Bucket() {
		return amazonS3Bucket;
	}
	
	public String getAmazonS3AccessKey() {
		return amazonS3AccessKey;
	}
	
	public String getAmazonS3SecretKey() {
		return amazonS3SecretKey;
	}
}
