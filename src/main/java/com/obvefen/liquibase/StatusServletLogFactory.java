/*
 * Wraps each Liquibase logger so that its messages also reach LiquibaseStatusServlet's static log.
 * getLog takes the logger the base factory would hand out and wraps it. Each severe, warning, info
 * or debug call first records a java.util.logging LogRecord for the servlet, then forwards the
 * same call; the other methods pass straight through. The level filter reads the wrapped logger's
 * level on every call, so a later setLogLevel also changes what the servlet receives.
 */
package com.obvefen.liquibase;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.integration.servlet.LiquibaseStatusServlet;
import liquibase.logging.LogFactory;
import liquibase.logging.LogLevel;
import liquibase.logging.Logger;

/**
 * Liquibase's log factory that also hands every message of a Liquibase run to
 * {@link LiquibaseStatusServlet}, whose page (/liquibaseStatus) lists them; nothing in Liquibase
 * itself feeds that servlet. The messages still go to the logger Liquibase would use otherwise.
 * Installed with {@link LogFactory#setInstance(LogFactory)} before the update runs.
 */
public class StatusServletLogFactory extends LogFactory {

    @Override
    public Logger getLog(String name) {
        // Creates a new wrapper on every call; a wrapper holds nothing but its delegate.
        return new StatusServletLogger(super.getLog(name));
    }

    /**
     * Forwards to the logger it wraps and records each message it would log at or above its level.
     */
    static class StatusServletLogger implements Logger {

        private final Logger delegate;

        StatusServletLogger(Logger delegate) {
            this.delegate = delegate;
        }

        private void record(LogLevel level, Level julLevel, String message, Throwable e) {
            LogLevel current = delegate.getLogLevel();
            // Relies on LogLevel's declaration order rising with severity. At INFO, a DEBUG
            // message compares lower and is not recorded, while WARNING is recorded. With a null
            // or OFF level, the servlet still receives every message.
            if (current != null && current != LogLevel.OFF && level.compareTo(current) < 0) {
                return;
            }
            LogRecord r = new LogRecord(julLevel, message);
            // Every record is tagged "liquibase", whatever name the logger was created with.
            r.setLoggerName("liquibase");
            r.setThrown(e);
            LiquibaseStatusServlet.logMessage(r);
        }

        public void severe(String message) {
            // The one-argument forms pass a null throwable, so each level has a single recording
            // path.
            severe(message, null);
        }

        public void severe(String message, Throwable e) {
            record(LogLevel.SEVERE, Level.SEVERE, message, e);
            // Recorded before forwarding, so the servlet keeps the message even if the delegate
            // throws.
            delegate.severe(message, e);
        }

        public void warning(String message) {
            warning(message, null);
        }

        public void warning(String message, Throwable e) {
            record(LogLevel.WARNING, Level.WARNING, message, e);
            delegate.warning(message, e);
        }

        public void info(String message) {
            info(message, null);
        }

        public void info(String message, Throwable e) {
            record(LogLevel.INFO, Level.INFO, message, e);
            delegate.info(message, e);
        }

        public void debug(String message) {
            debug(message, null);
        }

        public void debug(String message, Throwable e) {
            // Liquibase's DEBUG maps to the JUL level FINE.
            record(LogLevel.DEBUG, Level.FINE, message, e);
            delegate.debug(message, e);
        }

        public void setName(String name) {
            delegate.setName(name);
        }

        public void setLogLevel(String level) {
            delegate.setLogLevel(level);
        }

        public void setLogLevel(LogLevel level) {
            delegate.setLogLevel(level);
        }

        public void setLogLevel(String logLevel, String logFile) {
            delegate.setLogLevel(logLevel, logFile);
        }

        public LogLevel getLogLevel() {
            return delegate.getLogLevel();
        }

        public void closeLogFile() {
            delegate.closeLogFile();
        }

        public void setChangeLog(DatabaseChangeLog databaseChangeLog) {
            delegate.setChangeLog(databaseChangeLog);
        }

        public void setChangeSet(ChangeSet changeSet) {
            delegate.setChangeSet(changeSet);
        }

        public int getPriority() {
            return delegate.getPriority();
        }
    }
}
