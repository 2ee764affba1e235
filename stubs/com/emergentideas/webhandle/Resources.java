package com.emergentideas.webhandle;

import java.lang.reflect.Field;

import javax.annotation.Resource;

// Stand-in for the framework's injection: fills @Resource fields with resources of their types.
public class Resources {
	public static void inject(Object focus, Object... resources) throws IllegalAccessException {
		for(Field f : focus.getClass().getDeclaredFields()) {
			for(Object resource : resources) {
				if(f.isAnnotationPresent(Resource.class) && f.getType().isInstance(resource)) {
					f.setAccessible(true);
					f.set(focus, resource);
				}
			}
		}
	}
}
