/*
 * Adds the HQL functions second, minute, hour, day, month and year, each returning an integer.
 * Like the MySQL dialect, it re-registers JDBC BIT as boolean after each sized column type
 * registration.
 */
package com.obvefen.hibernate;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.IntegerType;

public class ObvefenPostgreSQLDialect extends PostgreSQLDialect {

	public ObvefenPostgreSQLDialect() {
		super();
        // ?1 stands for the first HQL argument, so hour(x) renders as extract(hour from
        // x::TIMESTAMP).
        registerFunction("second", new SQLFunctionTemplate(IntegerType.INSTANCE, "extract(second from ?1::TIMESTAMP)"));	
        registerFunction("minute", new SQLFunctionTemplate(IntegerType.INSTANCE, "extract(minute from ?1::TIMESTAMP)"));	
        registerFunction("hour", new SQLFunctionTemplate(IntegerType.INSTANCE, "extract(hour from ?1::TIMESTAMP)"));	
        registerFunction("day", new SQLFunctionTemplate(IntegerType.INSTANCE, "extract(day from ?1::TIMESTAMP)"));	
        registerFunction("month", new SQLFunctionTemplate(IntegerType.INSTANCE, "extract(month from ?1::TIMESTAMP)"));	
        registerFunction("year", new SQLFunctionTemplate(IntegerType.INSTANCE, "extract(year from ?1::TIMESTAMP)"));	
	}

	@Override
	protected void registerColumnType(int code, long capacity, String name) {
		super.registerColumnType(code, capacity, name);
		// This two-argument overload is a separate method from the three-argument one overridden
		// here.
		registerColumnType(Types.BIT, "boolean");
	}	
}
