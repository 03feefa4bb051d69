package com.obvefen.hibernate;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;

/**
 * Maps the LOB types to SQL Server (max) column types:
 * BLOB to varbinary(max), CLOB to varchar(max) and NCLOB to nvarchar(max).
 */
public class ObvefenSQLServerDialect extends SQLServerDialect {
   public ObvefenSQLServerDialect() {
      super();
      registerColumnType( Types.BLOB, "varbinary(max)" );
      registerColumnType( Types.CLOB, "varchar(max)" );  
      registerColumnType( Types.NCLOB, "nvarchar(max)" );  
   }
}
