package com.emergentideas.webhandle.assumptions.oak;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

// Stand-in for the framework's ParmManipulator: sets members from request values of their names.
public class ParmManipulator {
	protected Map<String, String> parms;
	
	public ParmManipulator(Map<String, String> parms) {
		this.parms = parms;
	}
	
	// A name the request lacks leaves its member; a blank sets null unless it is text or a flag.
	public void inject(Object focus, String... names) throws Exception {
		for(String name : names) {
			if(parms.containsKey(name)) {
				String text = parms.get(name);
				Field f = focus.getClass().getDeclaredField(name);
				Class type = f.getType();
				Object value = text;
				if(type == boolean.class) {
					value = "true".equals(text) || "on".equals(text);
				}
				else if(type != String.class && StringUtils.isBlank(text)) {
					value = null;
				}
				else if(type.isEnum()) {
					value = Enum.valueOf(type, text);
				}
				else if(type == Date.class) {
					value = new SimpleDateFormat("yyyy-MM-dd").parse(text);
				}
				f.setAccessible(true);
				f.set(focus, value);
			}
		}
	}
}
