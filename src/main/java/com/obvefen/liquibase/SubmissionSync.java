/*
 * Liquibase custom task that calls loadAll on the batch operation DAO when executed. Any exception
 * is rethrown as a CustomChangeException, so Liquibase reports the change as failed.
 */
package com.obvefen.liquibase;

import com.obvefen.forms.insight.batch.BatchOperationDAO;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.annotation.Scope;

@Configurable @Scope("prototype")
public class SubmissionSync extends CustomTaskChangeSupport  {
  
  private String deleteQuery;
  private String schemaVersion;
  
  @Autowired
  private BatchOperationDAO batchOperationDAO;
  
  public void setDeleteQuery(String deleteQuery) {
    this.deleteQuery = deleteQuery;
  }

  public void setSchemaVersion(String schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  @Override
  public void execute(Database db) throws CustomChangeException {
    try{
      batchOperationDAO.loadAll();
    }
    catch (Exception e){
      throw new CustomChangeException(e);
    }
  }
}
