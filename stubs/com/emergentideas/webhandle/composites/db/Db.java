package com.emergentideas.webhandle.composites.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Stand-in for the framework's Db: the parameter is the entity with the id named here.
@Retention(RetentionPolicy.RUNTIME)
public @interface Db {
	String value();
}
