package com.emergentideas.webhandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Stand-in for the framework's Location: put values and added objects, the scopes a template reads.
public class Location extends HashMap<String, Object> {
	protected List<Object> scopes = new ArrayList<>(List.of(this));
	
	public void add(Object o) {
		scopes.add(o);
	}
	
	public List<Object> getScopes() {
		return scopes;
	}
}
