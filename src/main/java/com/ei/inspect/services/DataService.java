/*
 * Looks up entities through an injected EntityManager with JPQL: the building that owns an
 * inspection, the inspection holding a video name, and the stored configuration. Each query keeps
 * only its first row, so duplicates are ignored. No match gives null for the first two lookups and
 * a fresh default Configuration for the last.
 */
package com.ei.inspect.services;

import com.ei.inspect.data.Building;
import com.ei.inspect.data.Configuration;
import com.ei.inspect.data.Inspection;

import javax.annotation.Resource;
import javax.persistence.EntityManager;

public class DataService {
	@Resource
	protected EntityManager entityManager;
	
	public Building getBuildingForInspection(Inspection inspection) {
		return entityManager.createQuery("select b from Building b where :inspection member of b.inspections", Building.class)
				.setParameter("inspection", inspection).getResultStream().findFirst().orElse(null);
	}
	
	public Inspection getInspectionForVideo(String name) {
		return entityManager.createQuery("select i from Inspection i where :name member of i.videos", Inspection.class)
				.setParameter("name", name).getResultStream().findFirst().orElse(null);
	}
	
	// A default one while none is stored: no lateral inspection, no S3.
	public Configuration getConfiguration() {
		return entityManager.createQuery("select c from Configuration c", Configuration.class)
				.getResultStream().findFirst().orElseGet(Configuration::new);
	}
}
