/*
 * Exercises InspectionHandle against an in-memory H2 database, named per test instance, with
 * DataService, the EntityManager and a file sink over a temporary folder injected into it. setUp
 * opens one transaction and persists a building with one inspection. Each test then calls handler
 * methods and checks template names, redirect URLs, Location scopes and error messages. stored()
 * ends that transaction and reloads from the database, so later assertions see stored state, not
 * cached objects.
 */
package com.ei.inspect.handles;

import com.ei.inspect.data.Building;
import com.ei.inspect.data.Configuration;
import com.ei.inspect.data.Inspection;
import com.ei.inspect.services.DataService;
import com.emergentideas.webhandle.ExampleHost;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.Resources;
import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.assumptions.oak.RequestMessages;
import com.emergentideas.webhandle.files.FileStreamableResourceSink;
import com.emergentideas.webhandle.output.Show;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class InspectionHandleTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * JUnit builds a new instance for each test, so the nanoTime suffix gives each test its own
	 * empty database.
	 */
	protected String url = "jdbc:h2:mem:" + System.nanoTime();
	/**
	 * Overrides only the JDBC URL of the "inspect" persistence unit.
	 */
	protected EntityManagerFactory factory = Persistence.createEntityManagerFactory("inspect", Map.of("javax.persistence.jdbc.url", url));
	protected EntityManager em = factory.createEntityManager();
	protected InspectionHandle handle = new InspectionHandle();
	protected Building building = new Building();
	protected Inspection inspection = new Inspection();
	protected Location location = new Location();
	protected RequestMessages messages = new RequestMessages();
	
	// A building whose inspection has one video.
	@Before
	public void setUp() throws Exception {
		DataService dataService = new DataService();
		Resources.inject(dataService, em);
		// Each @Resource field of the handle takes whichever of these matches its type, and files
		// it writes land in the temporary folder.
		Resources.inject(handle, dataService, em, new FileStreamableResourceSink(folder.getRoot()));
		// Left open until stored() commits it, so handler calls run inside this transaction.
		em.getTransaction().begin();
		inspection.getVideos().add("clip.mp4");
		building.getInspections().add(inspection);
		// Building.inspections declares no cascade, so the inspection is persisted explicitly as
		// well.
		em.persist(inspection);
		em.persist(building);
	}
	
	@After
	public void tearDown() {
		factory.close();
	}
	
	// Commits and reads the inspection back.
	protected Inspection stored() {
		em.getTransaction().commit();
		// Detaches cached entities so find hits the database; a deleted inspection then gives
		// null.
		em.clear();
		return em.find(Inspection.class, inspection.getId());
	}
	
	@Test
	public void showsInspection() {
		// The handler pushes the inspection onto the scopes after the Location itself and puts the
		// owning building under "building".
		assertEquals("mgmt/inspection/view", handle.showInspection(location, inspection));
		assertEquals(List.of(location, inspection), location.getScopes());
		assertSame(building, location.get("building"));
	}
	
	@Test
	public void asksToDeleteInspection() {
		assertEquals("mgmt/inspection/confirm-delete", handle.deleteInspectionConfirm(location, inspection));
		assertSame(building, location.get("building"));
	}
	
	@Test
	public void deletesInspectionForApple() {
		assertEquals("mgmt/inspection/confirm-delete", handle.deleteInspection(location, inspection, "pear", messages));
		assertEquals(List.of("It looks like you typed in something other than apple."), messages.getErrorMessages());
		// The check ignores case, so APPLE passes and the redirect goes to the owning building's
		// page.
		assertEquals("/building/" + building.getId(), ((Show) handle.deleteInspection(location, inspection, "APPLE", messages)).getUrl());
		assertNull(stored());
		assertEquals(List.of(), em.find(Building.class, building.getId()).getInspections());
	}
	
	@Test
	public void asksToDeleteVideoOfInspectionFoundByItsName() {
		assertEquals("mgmt/inspection/confirm-video-delete", handle.deleteVideoConfirm(location, "clip.mp4"));
		assertEquals(List.of(location, inspection), location.getScopes());
	}
	
	@Test
	public void deletesVideoForBanana() {
		assertEquals("mgmt/inspection/confirm-video-delete", handle.deleteVideo(location, "clip.mp4", "pear", messages));
		assertEquals(List.of("It looks like you typed in something other than banana."), messages.getErrorMessages());
		// Lower-case banana passes and redirects to the inspection's own page.
		assertEquals("/inspection/" + inspection.getId(), ((Show) handle.deleteVideo(location, "clip.mp4", "banana", messages)).getUrl());
		assertEquals(List.of(), stored().getVideos());
	}
	
	@Test
	public void editFormFollowsStoredConfiguration() throws Exception {
		assertEquals("mgmt/inspection/edit", handle.editInspectionForm(location, inspection));
		// With no configuration stored, the default one offers four result options and the plain
		// edit template.
		assertEquals(4, ((List<?>) location.get("inspectionResultOptions")).size());
		Configuration conf = new Configuration();
		// Configuration has no setters, so the flag goes in through reflection.
		new ParmManipulator(Map.of("useLateralInspection", "true")).inject(conf, "useLateralInspection");
		// Persisted in the still-open transaction; JPA's default auto flush lets
		// getConfiguration's query see it.
		em.persist(conf);
		assertEquals("mgmt/inspection/edit-lateral", handle.editInspectionForm(location, inspection));
		assertEquals(5, ((List<?>) location.get("inspectionResultOptions")).size());
	}
	
	// With no S3 keys stored the videos stay in the folder, numbered on from the video attached.
	@Test
	public void savesInspectionWithPhotoAndVideos() throws Exception {
		Path photo = Files.writeString(folder.getRoot().toPath().resolve("roof.jpg"), "photo");
		ParmManipulator manip = new ParmManipulator(Map.of("inspector", "Ann", "hasRoots", "on", "violationFixByDate", "2026-12-31"));
		// The same file serves as photo and as uploaded video, and the data URL with the name
		// b.mp4 becomes a dropped video; the other upload slots are null.
		assertEquals("/inspection/" + inspection.getId(), ((Show) handle.editInspection(location, inspection, manip,
				ExampleHost.fileItem("photo1", photo.toFile()), null, ExampleHost.fileItem("video1", photo.toFile()), null,
				"data:video/mp4;base64,ZHJvcHBlZA==", null, null, null, null, "b.mp4", null, null, null, null)).getUrl());
		Inspection saved = stored();
		// A picture name is the inspection id, a 36-character UUID and the cleansed file name,
		// e.g. 7-<uuid>-roof.jpg.
		assertTrue(String.join(",", saved.getPictures()).matches(inspection.getId() + "-[-0-9a-f]{36}-roof\\.jpg"));
		List<String> videos = saved.getVideos();
		// Index 0 is clip.mp4 from setUp, so new videos are numbered from 2: index 1 is
		// id-2-uuid-roof.jpg and index 2 is id-3-uuid-b.mp4.
		assertTrue(videos.get(1).matches(inspection.getId() + "-2-[-0-9a-f]{36}-roof\\.jpg"));
		assertTrue(videos.get(2).matches(inspection.getId() + "-3-[-0-9a-f]{36}-b\\.mp4"));
		// Without S3 keys, the dropped video is written to the temporary folder beside the photo.
		assertEquals("dropped", Files.readString(photo.resolveSibling(videos.get(2))));
		// A multi-select returns Object[]; "on" was stored as true.
		assertArrayEquals(new Object[]{"Ann", true, java.sql.Date.valueOf("2026-12-31")}, (Object[]) em.createQuery(
				"select i.inspector, i.hasRoots, i.violationFixByDate from Inspection i").getSingleResult());
	}
	
	@Test
	public void cleansesNames() {
		// A Windows path keeps only its file name; a blank name becomes digits plus .jpg, and a
		// video name of clips/.. becomes digits plus .mp4.
		assertEquals("roof.jpg", handle.cleanseName("C:\\photos\\roof.jpg"));
		assertTrue(handle.cleanseName(" ").matches("\\d+\\.jpg"));
		assertTrue(handle.cleanseVideoName("clips/..").matches("\\d+\\.mp4"));
	}
	
	// The host refuses other roles, and renders a page and its wrap.
	@Test
	public void hostServesItsRoles() throws Exception {
		// Commits the setUp data so the separate factory that serve opens can read it.
		stored();
		// serve builds its factory from system properties, so this points it at this test's
		// database.
		System.setProperty("javax.persistence.jdbc.url", url);
		String[] request = {"GET", "/inspection/" + inspection.getId() + "/edit"};
		System.setProperty("role", "guest");
		assertEquals("403 Forbidden", ExampleHost.serve(request));
		System.setProperty("role", "staff");
		// (?s) lets .* cross lines; the page must offer DNE worded as Util words it for roofDrain.
		assertTrue(ExampleHost.serve(request).matches("(?s)<!DOCTYPE.*value=\"DNE\">no roof drain.*"));
	}
}
