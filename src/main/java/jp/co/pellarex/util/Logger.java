/*
 * Gives the program one shared log4j Category, used only through static methods of this class. The
 * static initializer calls init() when the class loads, which attaches a console appender at
 * DEBUG. init(conf) can later rebuild the setup from a properties file. Each logging method
 * re-runs init() first if logger is null, then forwards to the matching Category call; those
 * methods are synchronized, while init and assertTrue are not.
 */
package jp.co.pellarex.util;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

public class Logger{

    public static void init() {
        if (logger!= null) {
            // LogManager.shutdown acts on the whole log4j hierarchy, so a repeat init closes and
            // removes the earlier appenders before a new one is added, and messages are not
            // printed twice.
            LogManager.shutdown();
        }

        if(loggerClass == null){
            try{
                // Looked up once and cached in loggerClass; its name is the Category name, so each
                // init gets the same Category back.
                loggerClass = Class.forName("jp.co.pellarex.util.Logger");
            }catch(ClassNotFoundException e){
                // Rethrown as an unchecked Error so init can run from the static initializer
                // without a throws clause.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        logger = Category.getInstance(loggerClass.getName());

        // Each line holds a timestamp, the priority padded to five characters in brackets (e.g.
        // "[INFO ]"), a slash and the message.
        ConsoleAppender a = new ConsoleAppender(
            new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} [%-5p]/ %m%n")
            );
        a.setThreshold(Priority.DEBUG);
        logger.addAppender(a);
        logger.info("logger static init");
    }

    // Falls back to console output when the configuration defines no root appender
    public static void init(String conf) {
        if (logger!= null) {
            LogManager.shutdown();
        }

        if(loggerClass == null){
            try{
                loggerClass = Class.forName("jp.co.pellarex.util.Logger");
            }catch(ClassNotFoundException e){
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        logger = Category.getInstance(loggerClass.getName());

        boolean isConsoleOut = false;

        Priority level = Priority.DEBUG;
        if(conf != null){
            // Loads the log4j properties file at path conf; any root appenders it defines are
            // inherited by this Category.
            PropertyConfigurator.configure(conf);
            Enumeration enu = Category.getRoot().getAllAppenders();
            // No root appender means nothing would be written, so the console appender is added
            // just as for a null conf.
            if(!enu.hasMoreElements()){
                isConsoleOut = true;
            }
        }else{
            isConsoleOut = true;
        }

        if(isConsoleOut){
            ConsoleAppender a = new ConsoleAppender(
                new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} [%-5p]/ %m%n")
                );
            a.setThreshold(level);
            logger.addAppender(a);
        }
        logger.info("logger init");
    }

    /**
     * Must stay above the static block: static initializers run in text order, so a later "= null"
     * would wipe the logger that init() just set.
     */
    protected static Category logger = null;
    static Class loggerClass;

    static {
	init();
    }

    /**
     * assertTrueはデバッグ時の処理条件チェックにおいて序実行するための
     * メソッド。obj引数はassertTrue()を呼び出すクラスのインスタンスとなる。
     */
    public static final void assertTrue(boolean test,Object obj) throws AssertionException{
	if( ! test ){
            if(logger==null){
                init();
            }
            // obj must not be null when test is false, because its class name goes into the
            // message; the message is logged at FATAL before the exception is thrown.
            String msg = "ASSERTION caused(1): ["+obj.getClass().getName()+"]";
            logger.fatal(msg);
            throw new AssertionException(msg);
	}
    }

    public final static synchronized void trace(String s){
        if(logger==null){
            init();
        }
        logger.debug(s);
    }

    public static synchronized void debug(String msg){
        if(logger==null){
            init();
        }
        logger.debug(msg);
    }

    public static synchronized void info(String msg){
        if(logger==null){
            init();
        }
        logger.info(msg);
    }

    public static synchronized void info(String msg, Exception e){
        if(logger==null){
            init();
        }
        logger.info(msg,e);
    }

    public static synchronized void info(Exception e){
        if(logger==null){
            init();
        }
        // Empty message with the exception, so the output holds little more than the stack trace.
        logger.info("",e);
    }

    public static synchronized void warn(String msg){
        if(logger==null){
            init();
        }
        logger.error(msg);
    }

    public static synchronized void warn(Exception e){
        if(logger==null){
            init();
        }
        // Unlike error(Exception), the exception is passed as the message object, so log4j writes
        // its toString() and no stack trace.
        logger.error(e);
    }

    public static synchronized void warn(String msg, Exception e){
        if(logger==null){
            init();
        }
        logger.error(msg,e);
    }

    public static synchronized void error(String msg){
        if(logger==null){
            init();
        }
        logger.error(msg);
    }

    public static synchronized void error(Exception e){
        if(logger==null){
            init();
        }
        logger.error("",e);
    }

    public static synchronized void error(String msg, Exception e){
        if(logger==null){
            init();
        }
        logger.error(msg,e);
    }

    public static synchronized void fatal(String msg){
        if(logger==null){
            init();
        }
        logger.fatal(msg);
    }

    public static synchronized void fatal(Exception e){
        if(logger==null){
            init();
        }
        logger.fatal("",e);
    }

    public static void main(String[] args) {
        // Demo that logs a plain string and an exception's text at DEBUG through the console setup
        // made at class load.
        debug("normal string");
        IOException e = new IOException("IOException");
	debug(e.toString());
    }
}
