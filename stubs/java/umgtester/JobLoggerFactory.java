/*
 * Stand-in for the logger factory of the sibling test project UMGTester, which is not here: it
 * gives the logger of the job the calling thread runs, named after the thread.
 */
package umgtester;

import org.apache.log4j.Logger;

public class JobLoggerFactory {

    public static Logger getLogger() {
        return Logger.getLogger("umg." + Thread.currentThread().getName());
    }
}
