/*
 * Lazily builds one shared anonymous java.util.logging Logger that prints to the console through
 * its own handler, one line per message, prefixing only WARNING and SEVERE records with their
 * level; getLogger and setLevel each create it on first use.
 */
package com.fenreren.testsuite;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class TestSuiteLogger {

    private static Logger logger;
    private static Handler handler;

    private TestSuiteLogger(){
    }

    public static Logger getLogger(){
        if(logger == null)
            initializeLogger();
        return logger;
    }

    private static void initializeLogger(){
        logger = Logger.getAnonymousLogger();

        // Keeps records from also reaching the root logger's handlers.
        logger.setUseParentHandlers(false);
        handler = new ConsoleHandler();
        logger.setLevel(Level.INFO);
        // The handler accepts every level, so the logger's level alone filters output.
        handler.setLevel(Level.ALL);

        Formatter formatter = new Formatter(){

            @Override
            public String format(LogRecord record) {
                StringBuilder builder = new StringBuilder();
                Level level = record.getLevel();
                if(level == Level.WARNING || level == Level.SEVERE)
                    builder.append(level+ ": ");
                // Uses the raw message, so any record parameters are not substituted.
                builder.append(record.getMessage()).append("\n");
                return builder.toString();
            }

        };
        handler.setFormatter(formatter);
        logger.addHandler(handler);
    }

    public static void setLevel(Level level){
        if(logger == null)
            initializeLogger();
        logger.setLevel(level);
    }
}
