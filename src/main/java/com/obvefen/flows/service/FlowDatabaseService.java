/*
 * Records a flow instance in a relational database. writeFlowData inserts the flow's identity into
 * flows and each top-level parameter value into flowdata, all inside one transaction. Connections
 * come from a DataSource that getDataSource looks up once through JNDI and caches in a static
 * field; setDataSource can replace it beforehand.
 */
package com.obvefen.flows.service;

import com.obvefen.billing.database.DBUtil;
import com.obvefen.flows.util.FlowParameterResolver;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowDatabaseService {
  private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.flows.service.FlowDatabaseService");
  
  /**
   * Inserts one flows row, then one flowdata row per top-level key of the flow's parameter data,
   * all in one transaction on one connection. Any exception rolls the transaction back and is
   * logged and not rethrown, so callers cannot tell whether the write happened.
   */
  public static void writeFlowData(Flow flow) {
    Connection        connection = null;
    PreparedStatement statement  = null;
    ResultSet         resultSet  = null;
    String            sql        = null;
    
    try {
      connection = getDataSource().getConnection();
      // Auto-commit is off so the flows row and every flowdata row become visible together at the
      // commit below, or not at all after a rollback.
      connection.setAutoCommit(false);
      
      FlowType flowType = flow.getType();
      sql = "INSERT INTO flows (flowId,flowTypeId,name) VALUES (?,?,?)";
      FlowService.LOGGER.info("Executing SQL: " + sql);
      statement = connection.prepareStatement(sql);
      // Every column is bound as text, so a null type name is stored as the characters null rather
      // than SQL NULL.
      statement.setString(1, String.valueOf(flow.getId()));
      statement.setString(2, String.valueOf(flowType.getId()));
      statement.setString(3, String.valueOf(flowType.getName()));
      statement.executeUpdate();
      statement.close();
      
      // Each top-level key of the resolved parameter JSON yields one flowdata row under the same
      // flow id.
      JSONObject flowData = FlowParameterResolver.get(flow).getData();
      Iterator<String> keys = flowData.keys();
      while (keys.hasNext()) {
        String name = keys.next();
        String value = null;
        Object valueObject = flowData.get(name);
        // Strings are stored as they are and arrays are joined, while any other JSON value type
        // leaves value null.
        if (valueObject instanceof String) {
          value = valueObject.toString();
        } else if (valueObject instanceof JSONArray) {
          JSONArray jsonArray = (JSONArray)valueObject;
          // Each element is appended with a trailing comma, so ["a","b"] builds "a,b,".
          for (int i=0; i<jsonArray.length(); i++) {
            if (value == null) {
              value = jsonArray.getString(i) + ",";
            } else {
              value += jsonArray.getString(i) + ",";
            }
          }
          // Drops the last comma, turning "a,b," into "a,b"; an empty array never sets value, so
          // it stays null.
          if (value != null) {
            value = value.substring(0, value.length()-1);
          }
        }
        sql = "INSERT INTO flowdata (flowId, name, value) VALUES (?,?,?)";
        FlowService.LOGGER.info("Executing SQL: " + sql);
        statement = connection.prepareStatement(sql);
        statement.setString(1, String.valueOf(flow.getId()));
        statement.setString(2, name);
        // A null value is written as the text null, not SQL NULL.
        statement.setString(3, String.valueOf(value));
        statement.executeUpdate();
        statement.close();
      }
      connection.commit();
    } catch (Exception e) {
      LOG.warn("Could not write flow data to database", e);
      if (connection != null) {
        try {
          connection.rollback();
        } catch (Exception re) {
          LOG.warn("Could not roll back flow data", re);
        }
      }
    } finally {
      if (connection != null) {
        try {
          // Auto-commit is restored after both success and failure, before DBUtil.close releases
          // the connection.
          connection.setAutoCommit(true);
        } catch (Exception ae) {
          LOG.warn("Could not restore auto-commit", ae);
        }
      }
      DBUtil.close(resultSet,statement,connection);
    }
  }

  /**
   * Looks up java:comp/env/jdbc/obvefenDS on first use and reuses the result afterwards; a
   * NamingException is rethrown unchecked.
   */
  public static DataSource getDataSource() {
    try {
      if (dataSource == null) {
        InitialContext ctx = new InitialContext();
        dataSource = (DataSource)ctx.lookup("java:comp/env/jdbc/obvefenDS");
      }

      return dataSource;
    } catch (NamingException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Setting the cached DataSource makes later getDataSource calls skip the JNDI lookup.
   */
  public static void setDataSource(DataSource ds) {
    dataSource = ds;
  }
  
  private static DataSource dataSource = null;
}
