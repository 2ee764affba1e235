/*
 * Serves the staff pages for viewing, editing and deleting a building's inspections and for
 * removing videos from them. GET handlers put the inspection and its building, found through the
 * DataService, into the Location and name a template; the view and edit pages also get option
 * lists from populateOptions. POST handlers change the inspection and redirect with Show. When the
 * typed confirmation word is wrong, they add an error and re-render the confirm page. On edit,
 * photos go to the inspectionImages sink, while videos from file fields or base64 drop fields are
 * written there under a running position and then copied to S3 with the bucket and keys from the
 * Configuration.
 */
package com.ei.inspect.handles;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.ei.inspect.data.Building;
import com.ei.inspect.data.Configuration;
import com.ei.inspect.data.Inspection;
import com.ei.inspect.data.InspectionResult;
import com.ei.inspect.data.PlumbingStatus;
import com.ei.inspect.services.DataService;
import com.ei.inspect.services.Util;
import com.ei.inspect.wobs.ListOption;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.assumptions.oak.RequestMessages;
import com.emergentideas.webhandle.composites.db.Db;
import com.emergentideas.webhandle.files.StreamableResource;
import com.emergentideas.webhandle.files.StreamableResourceSink;
import com.emergentideas.webhandle.output.Show;
import com.emergentideas.webhandle.output.Template;
import com.emergentideas.webhandle.output.Wrap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.persistence.EntityManager;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;

/**
 * Every handler in the class is limited to the administrators and staff roles.
 */
@RolesAllowed({"administrators", "staff"})
public class InspectionHandle {
	@Resource
	protected DataService dataService;
	// Used here only to remove an inspection entity after it has been taken out of its building's
	// inspection list.
	@Resource
	protected EntityManager entityManager;
	// Holds uploaded photos and the local copy of each video; addVideo reads a video back from
	// here by its generated name to send it to S3.
	@Resource
	protected StreamableResourceSink inspectionImages;
	
	
	@Path("/inspection/{id:\\d+}")
	@GET
	@Wrap("app_page")
	@Template
	public Object showInspection(
			Location location,
			@Db("id") Inspection inspection) {
		populateOptions(location);
		location.add(inspection);
		location.put("building", dataService.getBuildingForInspection(inspection));
		
		return "mgmt/inspection/view";
	}
	
	@Path("/inspection/{id:\\d+}/delete")
	@GET
	@Wrap("app_page")
	@Template
	public Object deleteInspectionConfirm(
			Location location,
			@Db("id") Inspection inspection) {
		location.add(inspection);
		location.put("building", dataService.getBuildingForInspection(inspection));
		
		return "mgmt/inspection/confirm-delete";
	}
	
	@Path("/video-delete/{vidname}")
	@GET
	@Wrap("app_page")
	@Template
	public Object deleteVideoConfirm(
			Location location,
			String vidname) {
		// The path carries no inspection id, so the owning inspection is looked up from the video
		// name through the DataService.
		Inspection inspection = dataService.getInspectionForVideo(vidname);
		location.put("videoName", vidname);
		location.add(inspection);
		location.put("building", dataService.getBuildingForInspection(inspection));
		
		return "mgmt/inspection/confirm-video-delete";
	}
	
	
	@Path("/video-delete/{vidname}/delete")
	@POST
	@Wrap("app_page")
	@Template
	public Object deleteVideo(
			Location location,
			String vidname,
			String confirmation,
			RequestMessages messages) {
		Inspection inspection = dataService.getInspectionForVideo(vidname);
		
		// Only the word banana, in any letter case, confirms. The name is then taken out of the
		// inspection's video list and the list is set back on the inspection.
		if("banana".equalsIgnoreCase(confirmation)) {
			List<String> videos = inspection.getVideos();
			videos.remove(vidname);
			inspection.setVideos(videos);
			
			return new Show("/inspection/" + inspection.getId());
		}
		messages.getErrorMessages().add("It looks like you typed in something other than banana.");
		// A wrong word re-renders the confirm page with the error, rebuilding its model through
		// deleteVideoConfirm.
		return deleteVideoConfirm(location, vidname);
	}
	
	
	@Path("/inspection/{id:\\d+}/delete")
	@POST
	@Wrap("app_page")
	@Template
	public Object deleteInspection(
			Location location,
			@Db("id") Inspection inspection,
			String confirmation,
			RequestMessages messages) {
		// The word apple, in any case, confirms. The inspection leaves its building's inspections
		// collection before entityManager.remove, so the building no longer holds the removed
		// entity; the browser then goes to the building page.
		if("apple".equalsIgnoreCase(confirmation)) {
			Building building = dataService.getBuildingForInspection(inspection);
			building.getInspections().remove(inspection);
			
			entityManager.remove(inspection);
			return new Show("/building/" + building.getId());
		}
		
		messages.getErrorMessages().add("It looks like you typed in something other than apple.");
		return deleteInspectionConfirm(location, inspection);
	}
	
	@Path("/inspection/{id:\\d+}/edit")
	@GET
	@Wrap("app_page")
	@Template
	public Object editInspectionForm(
			Location location,
			@Db("id") Inspection inspection) {
		Configuration conf = dataService.getConfiguration();
		populateOptions(location);
		location.add(inspection);
		location.put("building", dataService.getBuildingForInspection(inspection));
		
		// The configuration flag picks the lateral-inspection form or the plain form; both get the
		// same model.
		if(conf.isUseLateralInspection()) {
			return "mgmt/inspection/edit-lateral";
		}
		
		return "mgmt/inspection/edit";
	}
	
	
	@Path("/inspection/{id:\\d+}/edit")
	@POST
	@Wrap("app_page")
	@Template
	public Object editInspection(
			Location location,
			@Db("id") Inspection inspection,
			ParmManipulator manip,
			FileItem photo1,
			FileItem photo2,
			FileItem video1,
			FileItem video2,
			
			String videoraw1,
			String videoraw2,
			String videoraw3,
			String videoraw4,
			String videoraw5,
			
			String videoname1,
			String videoname2,
			String videoname3,
			String videoname4,
			String videoname5
			
			) throws Exception {
		
				
		// ParmManipulator copies the listed request parameters onto the inspection; a property has
		// to be named here to be set from this form.
		manip.inject(
				inspection,
				new String[]{
						"roofDrain",
						"seepageCollection",
						"sump",
						"footingDrain",
						
						"violationFixByDate",
						"inspectionResult",
						"inspector",
						"comments",
						
						"lateralInspectionConducted",
						"footingInspectionResult",
						"notDeterminedReason",
						"pipeDiameter",
						"pipeMaterial",
						
						"cctvStart",
						"cctvStartFromWallDistance",
						
						"hasRoots",
						"rootLocation",
						
						"hasDeposits",
						"depositsLocation",
						
						"hasChipsCracks",
						"chipsCracksLocation",
						
						"offsetJoints",
						"offsetJointsLocation",
						
						"hasSagsDeflections",
						"sagsDeflectionsLocation",
						
						"hasSuspectFoundationDrainsTaps",
						"suspectFoundatioDrainsTaps"
				});
		
		addPhoto(inspection, photo1);
		addPhoto(inspection, photo2);
		
		// Positions continue from the number of videos already attached. For example, with 2
		// stored videos and both file fields filled, video1 gets position 3 and video2 gets 4, and
		// the drop fields go on from 5. The counter is raised before each use.
		int numVideos = inspection.getVideos().size();
		if(video1 != null && video1.getSize() > 0) {
			numVideos += 1;
			addVideo(inspection, video1, numVideos);
		}
		if(video2 != null && video2.getSize() > 0) {
			numVideos += 1;
			addVideo(inspection, video2, numVideos);
		}
		
		
		// A drop field counts only when both its base64 data and its file name are non-blank; the
		// five pairs are checked in order.
		if(StringUtils.isNotBlank(videoraw1) && StringUtils.isNotBlank(videoname1)) {
			numVideos += 1;
			uploadDropFile(inspection, videoraw1, videoname1, numVideos);
		}
		if(StringUtils.isNotBlank(videoraw2) && StringUtils.isNotBlank(videoname2)) {
			numVideos += 1;
			uploadDropFile(inspection, videoraw2, videoname2, numVideos);
		}
		if(StringUtils.isNotBlank(videoraw3) && StringUtils.isNotBlank(videoname3)) {
			numVideos += 1;
			uploadDropFile(inspection, videoraw3, videoname3, numVideos);
		}
		if(StringUtils.isNotBlank(videoraw4) && StringUtils.isNotBlank(videoname4)) {
			numVideos += 1;
			uploadDropFile(inspection, videoraw4, videoname4, numVideos);
		}
		if(StringUtils.isNotBlank(videoraw5) && StringUtils.isNotBlank(videoname5)) {
			numVideos += 1;
			uploadDropFile(inspection, videoraw5, videoname5, numVideos);
		}
		
		
		return new Show("/inspection/" + inspection.getId());
	}
	
	// Decodes the text from a drop field and passes the bytes to the stream form of addVideo. The
	// value 7 is the length of the marker, so decoding starts just after its comma. The whole
	// video is held in memory as one byte array.
	protected void uploadDropFile(Inspection inspection, String data, String name, int position) throws IOException {
		// the payload is a data URL; keep only the part after the "base64," marker
		int baseStart = data.indexOf("base64,");
		data = data.substring(baseStart + 7);
		
		byte[] decodedBytes = Base64.getDecoder().decode(data);
		InputStream videoData = new ByteArrayInputStream(decodedBytes);
		addVideo(inspection, videoData, name, position);
	}
	
	// Null or empty uploads are skipped. The stored name joins the inspection id, a random UUID
	// and the cleaned client name, so id 12 and C:\pics\roof.jpg give 12-<uuid>-roof.jpg and
	// repeated names do not collide. Photos stay in the local sink and are not copied to S3.
	protected void addPhoto(Inspection inspection, FileItem photo) throws IOException {
		if(photo != null && photo.getSize() > 0) {
			String name = photo.getName();
			name = "" + inspection.getId() + '-' + UUID.randomUUID() + '-' + cleanseName(name);
			
			inspectionImages.write(name, photo.getInputStream());
			List<String> pictures = inspection.getPictures();
			pictures.add(name);
			inspection.setPictures(pictures);
		}
	}
	
	// Skips null or empty file fields; otherwise passes the stream and the client file name on.
	protected void addVideo(Inspection inspection, FileItem video, int position) throws IOException {
		if(video != null && video.getSize() > 0) {
			addVideo(inspection, video.getInputStream(), video.getName(), position);
		}
	}
	
	// Writes the video to the sink under a name built from the inspection id, the position, a UUID
	// and the cleaned name, such as 12-3-<uuid>-clip.mp4. The name is added to the inspection
	// before any S3 work, so it stays recorded whether the S3 copy succeeds or not.
	protected void addVideo(
			Inspection inspection, 
			InputStream video, 
			String basename, 
			int position) throws IOException {

		
		Configuration conf = dataService.getConfiguration();
		String bucket = conf.getAmazonS3Bucket();
		
		String name = cleanseVideoName(basename);
		name = "" + inspection.getId() + '-' + position + "-" + UUID.randomUUID() + '-' + name;
		
		inspectionImages.write(name, video);
		List<String> videos = inspection.getVideos();
		videos.add(name);
		inspection.setVideos(videos);
		
		// move the locally stored video to S3; on failure the local copy is kept
		try {
			// A new S3 client is built for each video from the configured keys in the US East 1
			// region, and the finally block shuts it down after the upload attempt.
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(conf.getAmazonS3AccessKey(), conf.getAmazonS3SecretKey());
			
			AmazonS3 s3 = AmazonS3ClientBuilder.standard()
			        .withRegion(Regions.US_EAST_1)
			        .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
			        .build();
			
			try(InputStream is = ((StreamableResource) inspectionImages.get(name)).getContent()) {
				// The object key is the same generated name, so the name stored on the inspection
				// also identifies the S3 object; null is passed as the metadata.
				s3.putObject(bucket, name, is, null);
			}finally {
				s3.shutdown();
			}
			// The local copy is deleted only after putObject returns; any earlier error skips this
			// line.
			inspectionImages.delete(name);
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	protected String cleanseName(String name) {
		return cleanseName(name, "jpg");
	}
	
	protected String cleanseVideoName(String name) {
		return cleanseName(name, "mp4");
	}
	
	// Reduces a client path to its last segment after turning backslashes into slashes, so
	// C:\clips\a.mp4 becomes a.mp4. A blank name is replaced by the current milliseconds plus the
	// default extension, such as <millis>.jpg. So is a path with no last segment, such as /, which
	// split turns into an empty array, and so are . and ..
	protected String cleanseName(String name, String defaultExtension) {
		if(StringUtils.isBlank(name)) {
			return "" + System.currentTimeMillis() + "." + defaultExtension;
		}
		name = name.replace('\\', '/');
		
		if(name.contains("/")) {
			String[] parts = name.split("/");
			name = parts.length > 0 ? parts[parts.length - 1] : "";
		}
		
		if(StringUtils.isBlank(name) || ".".equals(name) || "..".equals(name)) {
			return "" + System.currentTimeMillis() + "." + defaultExtension;
		}
		
		return name;
	}
	
	
	// Builds one option list per plumbing question, plus the inspection result list, each under
	// its own Location key. Plumbing labels come from Util.resolveQuestionStatus; only the sump
	// list offers FLEXHOSE and NO_PUMP.
	protected void populateOptions(Location location) {
		List<ListOption> l = new ArrayList<>();
		l.add(createListOption("roofDrain", PlumbingStatus.PROPER));
		l.add(createListOption("roofDrain", PlumbingStatus.IMPROPER));
		l.add(createListOption("roofDrain", PlumbingStatus.UNDETERMINED));
		l.add(createListOption("roofDrain", PlumbingStatus.DNE));
		
		location.put("roofDrainOptions", l);
		
		l = new ArrayList<>();
		l.add(createListOption("seepageCollection", PlumbingStatus.PROPER));
		l.add(createListOption("seepageCollection", PlumbingStatus.IMPROPER));
		l.add(createListOption("seepageCollection", PlumbingStatus.UNDETERMINED));
		l.add(createListOption("seepageCollection", PlumbingStatus.DNE));
		location.put("seepageCollectionOptions", l);
		
		l = new ArrayList<>();
		l.add(createListOption("sump", PlumbingStatus.PROPER));
		l.add(createListOption("sump", PlumbingStatus.IMPROPER));
		l.add(createListOption("sump", PlumbingStatus.FLEXHOSE));
		l.add(createListOption("sump", PlumbingStatus.UNDETERMINED));
		l.add(createListOption("sump", PlumbingStatus.NO_PUMP));
		l.add(createListOption("sump", PlumbingStatus.DNE));
		location.put("sumpOptions", l);
		
		l = new ArrayList<>();
		l.add(createListOption("footingDrain", PlumbingStatus.UNDETERMINED));
		l.add(createListOption("footingDrain", PlumbingStatus.DNE));
		l.add(createListOption("footingDrain", PlumbingStatus.PROPER));
		l.add(createListOption("footingDrain", PlumbingStatus.IMPROPER));
		
		location.put("footingDrainOptions", l);
		
		// With lateral inspections on, the single follow-up result is replaced by separate sump
		// and lateral follow-ups; the same flag is also exposed as useLateral.
		boolean useLateral = dataService.getConfiguration().isUseLateralInspection();
		location.put("useLateral", useLateral);

		l = new ArrayList<>();
		l.add(new ListOption("inspectionResult", InspectionResult.UNINSPECTED.toString(), "uninspected"));
		l.add(new ListOption("inspectionResult", InspectionResult.PASS.toString(), "pass"));
		l.add(new ListOption("inspectionResult", InspectionResult.FAIL.toString(), "fail"));
		if(useLateral) {
			l.add(new ListOption("inspectionResult", InspectionResult.FOLLOWUPSUMP.toString(), "follow-up sump"));
			l.add(new ListOption("inspectionResult", InspectionResult.FOLLOWUPLATERAL.toString(), "follow-up lateral"));
		}else {
			l.add(new ListOption("inspectionResult", InspectionResult.FOLLOWUP.toString(), "follow-up"));
		}
		
		location.put("inspectionResultOptions", l);
	}
	
	// The option value is the status's toString, and the label depends on both the question name
	// and the status.
	protected ListOption createListOption(String member, PlumbingStatus status) {
		return new ListOption(member, status.toString(), Util.resolveQuestionStatus(member, status));
	}
}
