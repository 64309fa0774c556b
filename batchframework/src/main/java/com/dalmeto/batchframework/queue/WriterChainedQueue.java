/*
 * Builds a chain of writer queues from Writer.properties and acts as its head, so each call
 * reaches the first writer through nextQueue. open loads the file and takes the ';'-separated
 * class names listed under ChainedQueue. It instantiates each one through QueueFactory, opens it
 * on a file in the given directory and links them in order. isEmpty and size ask the first writer,
 * and close walks the links closing every writer. With no writer attached, isEmpty is true and
 * size is 0.
 */
package com.dalmeto.batchframework.queue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class WriterChainedQueue extends ChainedQueue {

        public static final String copyright = "Licensed Materials -- Property of Example Corp\n" +
            "(c) Copyright Example Corp. 2004, 2011\n" +
            "US Government Users Restricted Rights - Use, duplication or " +
            "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

        private static final IDWLLogger logger = DWLLoggerManager.getLogger(WriterChainedQueue.class);

        public static final String FILENAME = "Writer.properties";
        public static final String queueName = "ChainedQueue";

        // the properties
        private Properties properties = new Properties();
        private static final String EXCEPTION_READ_PROPERTY   = "Error_Shared_PropertyNotFound";
        private static final String ERROR_PROPERTY_NOTFOUND = "Error_WriterChainedQueue_PropertyNotFound";

        /**
         * Whether or not the chained queues are empty
         */
        public boolean isEmpty() {
            if (nextQueue != null) {
                return nextQueue.isEmpty();
            }
            else
                return true;
        }

        /**
         * Walks from this queue along nextQueue and closes each link; every link must be a
         * ChainedQueue or the cast fails. This queue's own close is not invoked.
         */
        public void close() throws QueueException {
            ChainedQueue currentQueue = this;
            while (currentQueue.nextQueue != null) {
                currentQueue.nextQueue.close();
                currentQueue = (ChainedQueue)currentQueue.nextQueue;
            }
        }

        public boolean open (String directory) throws QueueException {

            // A missing or unreadable file is only logged there, so the failure next shows up as
            // the missing ChainedQueue property.
            loadPropertyFile();
            String queueChain = null;
            try {
                queueChain  = properties.getProperty(queueName);
                if (queueChain == null)
                    throw new Exception(queueName);
            } catch ( Exception ex ) {
                if ( logger.isWarnEnabled() )
                    logger.warn( ResourceBundleHelper.resolve( "com.dalmeto.batchframework.nl.BatchControllerStrings", EXCEPTION_READ_PROPERTY,
                 new Object[]{queueName} ) );
                    throw new QueueException(ex);
            }

            // Example: ChainedQueue=A;B with A=ok.txt and B=bad.txt creates A as ChainedQueue1
            // opened on directory/ok.txt and B as ChainedQueue2 on directory/bad.txt. It links A
            // to B and makes A this queue's next. An empty value yields no writers and a null
            // next.
            StringTokenizer chain = new StringTokenizer(queueChain, ";");
            int i = 0;
            ChainedQueue headQueue = null;
            ChainedQueue previousQueue = null;
            while ( chain.hasMoreTokens() )
            {
                String writer = chain.nextToken();
                // The output file name is the property whose key is the writer's class name.
                String file = properties.getProperty(writer);
                // The created queue must extend ChainedQueue because it is cast and linked; a
                // class that does not fails here with ClassCastException.
                ChainedQueue currentQueue = (ChainedQueue) QueueFactory.createQueue(queueName + (++i), writer);
                currentQueue.open(directory + File.separator + file);
                if (headQueue == null)
                {
                    headQueue = currentQueue;
                }
                if (previousQueue != null)
                {
                    previousQueue.setNextQueue(currentQueue);
                }
                previousQueue = currentQueue;
            }
            // Set only after the whole list is built, so an exception part way through leaves this
            // queue's existing next unchanged.
            this.setNextQueue(headQueue);
            return true;
        }

        public int size() {
            if (nextQueue != null) {
                return nextQueue.size();
            }
            else
                return 0;
        }

        /**
         * Function to load the properties file
         */
        private void loadPropertyFile() {
            InputStream is = null;
            try{
                ClassLoader loader = this.getClass().getClassLoader();
                if(loader != null){
                    is =loader.getResourceAsStream(FILENAME);
                }
                else{
                    is = ClassLoader.getSystemResourceAsStream(FILENAME);
                }
                if(is != null) {
                    // Loads into the instance's properties, so each open adds to or overwrites
                    // keys from earlier loads rather than starting empty.
                    properties.load(is);
                    is.close();
                }
                else {                
                    if ( logger.isErrorEnabled() ){
                        logger.error(ResourceBundleHelper.resolve( "com.dalmeto.batchframework.nl.BatchControllerStrings", ERROR_PROPERTY_NOTFOUND,
                             new Object[]{FILENAME} ) ); 
                    }
                }
            }catch (Exception e) {
                if (logger.isErrorEnabled()){
                    logger.error(e.getLocalizedMessage());
                }
            }
        }

}
