/*
 * Wraps Spring's Liquibase integration so the changelog runs only when initialize() is called, not
 * during Spring's init callback. initialize() calls the inherited afterPropertiesSet, and a
 * LiquibaseException reaches the caller only when failOnError is set. Otherwise the exception is
 * swallowed. A custom resource opener treats /WEB-INF paths as already prefixed.
 */
package com.obvefen.liquibase;

import javax.sql.DataSource;

import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.precondition.Precondition;
import liquibase.precondition.PreconditionFactory;

public class LiquibaseBean  extends SpringLiquibase {

  /**
   * Defaults to false, so failures are swallowed unless this is set.
   */
  private boolean failOnError;
  
  public class ResourceOpener extends SpringResourceOpener {

    public ResourceOpener(String parentFile) {
      super(parentFile);
    }

    @Override
    public boolean isPrefixPresent(String file) {
      if(file != null && file.startsWith("/WEB-INF")){
        return true;
      } 
      return super.isPrefixPresent(file);
    }
    
  }
  
  public void initialize() throws LiquibaseException {
    try {
      super.afterPropertiesSet();
    } catch (LiquibaseException e) {
      if (failOnError) {
        throw e;
      }
    }
  }

  public void setShouldRun(boolean shouldRun) {
    super.setShouldRun(shouldRun);
  }

  public void setDataSource(DataSource dataSource) {
    super.setDataSource(dataSource);
  }
  
  public void setFailOnError(boolean failOnError) {
    this.failOnError = failOnError;
  }

  @Override
  public void afterPropertiesSet() throws LiquibaseException {
    // do nothing
  }

  public void setChangeLog(String dataModel) {
    super.setChangeLog(dataModel);
  }

  /**
   * Registration goes to Liquibase's process-wide factory, so it affects every later changelog
   * run.
   */
  public void registerPreconditionExtension(Class<? extends Precondition> clz) {
    PreconditionFactory.getInstance().register(clz);
  }

  public void registerChangeExtension(Class<? extends Change> clz) {
    ChangeFactory.getInstance().register(clz);
  }

  protected SpringResourceOpener createResourceOpener() {
    return new ResourceOpener(getChangeLog());
  }
}
