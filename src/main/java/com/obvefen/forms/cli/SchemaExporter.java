/*
 * Command-line tool that builds a services factory from the JVM system properties and writes
 * either the Hibernate mapping XML or a DDL create script to the path given by --output. Any
 * format other than exactly "ddl" produces the mapping file. In DDL mode the script is written
 * first, then the contents of --appendFile, then each file of --appendFiles in listed order, then
 * the literal --append text. Each of these steps reopens the output in append mode.
 */
package com.obvefen.forms.cli;

import com.galranex.forms.submission.service.TeneoServicesFactory;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;

/**
 * Generates hbm or ddl for current database configuration.
 */
public class SchemaExporter {
    /**
     * Each flag is matched by prefix in its own if, so a repeated flag keeps its last value and
     * unknown arguments are ignored; "--appendFiles=x" does not match "--appendFile=" because an
     * 's' stands where that prefix needs '='.
     */
    public static void main(String[] args) throws Exception {
        String format = "hbm"; // ddl or hbm (default to hbm)
        String output = null; // where to write the file
        String append = null; // text to append
        String appendFile = null; // single file path
        String appendFiles = null; // multiple files list separated by ','
        
        // Process arguments
        for (String arg : args) {
            if (arg.startsWith("--format=")) {
                format = arg.substring("--format=".length());
            }
            if (arg.startsWith("--output=")) {
                output = arg.substring("--output=".length());
            }
            if (arg.startsWith("--append=")) {
                append = arg.substring("--append=".length());
            }
            if (arg.startsWith("--appendFile=")) {
                appendFile = arg.substring("--appendFile=".length());
            }
            
            if (arg.startsWith("--appendFiles=")) {
                appendFiles = arg.substring("--appendFiles=".length());
            }            
        }
        
        // Only --output is required; without it the program prints usage and exits with -1 before
        // any factory is built.
        if (output == null) {
            System.out.println("Usage:");
            System.out.println(" --format=hbm --output=pathtohbmfile --append=GO;");
            System.out.println(" --format=ddl --output=pathtoddlfile --append=COMMIT;");
            System.out.println(" --format=ddl --output=pathtoddlfile --appendFile=<fileName>");
            System.out.println(" --format=ddl --output=pathtoddlfile --appendFiles=<fileName1>,<fileName2>,....,<fileNameN>");
            System.exit(-1);
        }
        
        // The factory is built before the format is checked, so both modes initialize the data
        // store.
        TeneoServicesFactory tsf = getServicesFactory();
        
        // In this branch the append options are parsed but never used.
        if (!"ddl".equals(format)) {
            System.out.println("Generating Hibernate Mapping file to " + output);
            // A plain FileWriter truncates any existing file at the output path.
            FileWriter w = new FileWriter(output);
            try {
                w.write(tsf.getDataStore().getMappingXML());
            } finally {
                w.close();
                w = null;
            }
        } else {
            System.out.println("Generating DDL file to " + output);
            Configuration cfg = tsf.getDataStore().getHibernateConfiguration();
            SchemaExport se = new SchemaExport(cfg).setHaltOnError(true).setFormat(true).setOutputFile(output).setDelimiter(";");
            boolean script = false; // don't export to std out; want to write to file instead
            // The arguments are script, export, justDrop and justCreate: nothing is printed to
            // standard output, nothing is run against the database, and only create statements
            // reach the output file.
            se.execute(script, false, false, true); // create statements only
            
            // if appendFile exists, append to generated ddl
            if(appendFile != null) {
                appendFile(output, appendFile);
            }
            
            // if appendFiles exists, append to generated ddl
            if(appendFiles != null) {
                // StringTokenizer skips empty tokens, so "a,,b" yields a and b, while spaces stay
                // part of the names.
                StringTokenizer st = new StringTokenizer(appendFiles, ",");
                while(st.hasMoreTokens()){
                    String file = st.nextToken();
                    // append to generated ddl
                    appendFile(output, file);
                }
            }            
            
            if (append != null) {
                // Append mode keeps the generated DDL and any appended files; the text follows two
                // blank lines.
                FileWriter w = new FileWriter(output, true);
                try {
                    w.write("\n");
                    w.write("\n");
                    w.write(append);
                    w.write("\n");
                } finally {
                    w.close();
                }
            }
        }
    }

    /**
     * Copies the file one char at a time in the default charset, between two leading newlines and
     * one trailing newline; if the input file cannot be opened, the two newlines are still flushed
     * into the output when the writer closes, and the exception propagates.
     */
    private static void appendFile(String output, String appendFile) throws IOException {
        System.out.println("Appending file: "+ appendFile + " to the generated DDL file");
        FileWriter w = new FileWriter(output, true);
        try {
            w.write("\n");
            w.write("\n");
            FileReader reader = new FileReader(appendFile);
            try {
                int ch;
                while(-1 != (ch = reader.read())) {
                    w.write(ch);
                }
                w.write("\n");
            } finally {
                reader.close();
            }
        } finally {
            w.close();
        }                    
    }

    private static TeneoServicesFactory getServicesFactory() throws IOException {
        Properties props = getProperties();
        TeneoServicesFactory tsf = new TeneoServicesFactory(props);
        
        // initialize the data store through the entity manager factory
        tsf.getEntityManagerFactory();
        return tsf;
    }

    private static Properties getProperties() {
        // These are the live JVM properties, so the default is stored globally, and a value passed
        // with -D is kept.
        Properties props = System.getProperties();
        if (props.getProperty("hibernate.cache.use_second_level_cache") == null) {
            props.setProperty(
                "hibernate.cache.use_second_level_cache",
                Boolean.FALSE.toString());
        }

        return props;
    }

    
}
