/*
 * A DataInput that also carries an entry name and a directory flag, as built for zip and tar
 * entries in FileUtils.
 */
package com.ixvovia.common.util;

public interface NameDataInput extends DataInput {
	
	boolean isDirectory();
	
	String getName();
	
}
