/*
 * A persisted record of one inspection: plumbing statuses, the result, a fix-by date, inspector
 * and comments, lateral findings as flags and texts, and lists of picture and video names. The
 * picture and video names are element collections kept in their own tables, which lets DataService
 * find an inspection by a video name with "member of". Only the id and the two lists have
 * accessors, so the other fields are read and set through reflection or queries.
 */
package com.ei.inspect.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Inspection {
	@Id
	@GeneratedValue
	protected Long id;
	
	protected PlumbingStatus roofDrain, seepageCollection, sump, footingDrain;
	/**
	 * Stored as a date only, so any time of day is dropped, and a query reads it back as
	 * java.sql.Date.
	 */
	@Temporal(TemporalType.DATE)
	protected Date violationFixByDate;
	protected InspectionResult inspectionResult;
	protected String inspector, comments;
	
	protected boolean lateralInspectionConducted, hasRoots, hasDeposits, hasChipsCracks, offsetJoints, hasSagsDeflections,
			hasSuspectFoundationDrainsTaps;
	protected String footingInspectionResult, notDeterminedReason, pipeDiameter, pipeMaterial, cctvStart, cctvStartFromWallDistance,
			rootLocation, depositsLocation, chipsCracksLocation, offsetJointsLocation, sagsDeflectionsLocation, suspectFoundatioDrainsTaps;
	
	@ElementCollection
	protected List<String> pictures = new ArrayList<>();
	@ElementCollection
	protected List<String> videos = new ArrayList<>();
	
	public Long getId() {
		return id;
	}
	
	public List<String> getPictures() {
		return pictures;
	}
	
	/**
	 * Replaces the whole list rather than merging into the stored one.
	 */
	public void setPictures(List<String> pictures) {
		this.pictures = pictures;
	}
	
	public List<String> getVideos() {
		return videos;
	}
	
	public void setVideos(List<String> videos) {
		this.videos = videos;
	}
}
