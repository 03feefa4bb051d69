/*
 * Runs the SchemaExporter command line into temp files, once with the ddl format and once with
 * hbm, and looks for table, column and entity names in the text it wrote. Each test first sets a
 * PostgreSQL dialect system property. Afterwards it puts back a clone of the properties taken
 * before, so the setting does not leak into other tests in the same JVM.
 */
package com.obvefen.forms.cli;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SchemaExporter writes the DDL and the hbm mapping of the submission tables from the mapping of
 * TeneoServicesFactory (no database: the dialect comes from a system property).
 */
public class SchemaExporterTest {

    private Properties saved;

    @Before
    public void saveSystemProperties() {
        // A clone is needed: keeping the live Properties object would carry the dialect setting
        // along, and restoring it would change nothing.
        saved = (Properties) System.getProperties().clone();
        System.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL82Dialect");
    }

    @After
    public void restoreSystemProperties() {
        System.setProperties(saved);
    }

    @Test
    public void writesDdlOfTheSubmissionTables() throws Exception {
        File out = File.createTempFile("schema", ".sql");
        File extra = File.createTempFile("extra", ".sql");
        Files.write(extra.toPath(), "create index x on y(z);".getBytes(StandardCharsets.UTF_8));
        try {
            SchemaExporter.main(new String[] { "--format=ddl", "--output=" + out.getPath(),
                    "--appendFile=" + extra.getPath(), "--append=COMMIT;" });
            String ddl = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            // The expected text has double-quoted lower-case identifiers, so these checks depend
            // on the chosen dialect as much as on the mapping.
            assertTrue(ddl, ddl.contains("create table \"formsubmission\""));
            assertTrue(ddl, ddl.contains("\"formid\" varchar(255)"));
            assertTrue(ddl, ddl.contains("create table \"controlsubmission\""));
            assertTrue(ddl, ddl.contains("\"formsubmission_form_id\" varchar(255)"));
            // attachments have their own table (native delete in FormSubmissionService)
            assertTrue(ddl, ddl.contains("create table \"attachmentsubmission\""));
            assertTrue(ddl, ddl.contains("create table \"securedresource\""));
            // The appendFile content must follow the first create table, and the --append text
            // must be the last thing in the file.
            assertTrue(ddl, ddl.indexOf("create index x on y(z);") > ddl.indexOf("create table"));
            assertTrue(ddl, ddl.trim().endsWith("COMMIT;"));
        } finally {
            // Running in finally, the temp files are removed even when an assertion fails.
            out.delete();
            extra.delete();
        }
    }

    @Test
    public void writesTheHbmMapping() throws Exception {
        File out = File.createTempFile("mapping", ".hbm.xml");
        try {
            SchemaExporter.main(new String[] { "--format=hbm", "--output=" + out.getPath() });
            String hbm = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            assertTrue(hbm, hbm.contains("<class entity-name=\"FormSubmission\""));
            assertTrue(hbm, hbm.contains("<subclass entity-name=\"FlowSubmission\""));
            assertTrue(hbm, hbm.contains("<union-subclass entity-name=\"AttachmentSubmission\""));
        } finally {
            out.delete();
        }
    }
}
