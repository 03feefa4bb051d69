/*
 * Keeps JDBC BIT mapped to boolean by re-registering that mapping after each sized column type
 * registration.
 */
package com.obvefen.hibernate;

import java.sql.Types;

import org.hibernate.dialect.MySQL5InnoDBDialect;

public class ObvefenMySQL5InnoDBDialect extends MySQL5InnoDBDialect{

	@Override
	protected void registerColumnType(int code, long capacity, String name) {
		super.registerColumnType(code, capacity, name);
		registerColumnType(Types.BIT, "boolean");
	}	
}
