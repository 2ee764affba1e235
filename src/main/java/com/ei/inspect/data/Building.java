/*
 * A persisted building that owns its inspections through a one-to-many list; the list starts
 * empty, so a new building can take inspections at once.
 */
package com.ei.inspect.data;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class Building {
	@Id
	@GeneratedValue
	protected Long id;
	
	@OneToMany
	protected List<Inspection> inspections = new ArrayList<>();
	
	public Long getId() {
		return id;
	}
	
	public List<Inspection> getInspections() {
		return inspections;
	}
}
