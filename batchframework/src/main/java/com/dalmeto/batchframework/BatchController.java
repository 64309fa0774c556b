package com.dalmeto.batchframework;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.delegate.CustomerSingleton;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IExceptionListener;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.dalmeto.batchframework.queue.MemoryLimitedReaderQueueDecorator;
import com.dalmeto.batchframework.queue.QueueFactory;
import com.dalmeto.batchframework.queue.RandomizingReaderQueueDecorator;
import com.dalmeto.batchframework.throughput.CountingQueueDecorator;
import com.dalmeto.batchframework.throughput.ThroughputAdjuster;
import com.dalmeto.batchframework.throughput.ThroughputReporter;
import com.dalmeto.batchframework.throughput.ThroughputSampler;
import com.dalmeto.batchframework.throughput.ThroughputSamples;
import com.dalmeto.batchframework.util.Validate;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Application controller class.
 *
 * Reads a logfile and bulk processes the records.
 *
 */
public class BatchController implements IExceptionListener {
	
	public static final String copyright = "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2003, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or "
        + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static final String EXCEPTION_COUNT = "Exception_BatchController_ExceptionCount";
	private static final String OUT_COUNT_MAX = "Out_BatchController_ExceptionCountMax";
	private static final String OUT_CRITICALCONDITION_OCCURRED = "Out_BatchController_CriticalConditionOccurred";

	private static final String OUT_BEGINNING_BATCH = "Out_BatchController_Beginning";
	private static final String OUT_RESULT_BATCH = "Out_BatchController_Results";
	private static final String OUT_PROBLEM_OCCURRED = "Out_BatchController_ProblemOccurred";
	private static final String OUT_REVIEW_DONE = "Out_BatchController_Done";

	private static final String ERROR_THROUGHPUT_ADJUST_PROCESSOR_COUNT = "Error_Throughput_Adjust_Processor_Count";
	private static final String ERROR_THROUGHPUT_ADJUST_WINDOW_SIZE = "Error_Throughput_Adjust_Window_Size";
	private static final String ERROR_THROUGHPUT_ADJUST_SAMPLE_RATE = "Error_Throughput_Adjust_Sample_Rate";
	private static final String ERROR_THROUGHPUT_REPORT_SAMPLE_RATE = "Error_Throughput_Report_Sample_Rate";

	//Implemented as a singleton
	private static final IDWLLogger logger = DWLLoggerManager.getLogger(BatchController.class);
	/**
	 * Created eagerly, and the constructor is private, so this is the only instance.
	 */
	private static BatchController controller = new BatchController();
	
	//Chain of processors for processing of records
	private List<Processor> processors;
	//Queue with input objects
	private IQueue inputQueue;
	//Queue used for storing processed objects
	private IQueue outputQueue;

	private volatile boolean shutdownRequested;
	private int exceptionCount;
	private int maxExceptionsAllowed;

	private ThroughputAdjuster throughputAdjuster;
	private ThroughputSampler throughputSampler;
	private ThroughputReporter throughputReporter;
	private static String[] inputDataFiles;

	private int queueSize = -1;
	private boolean isBlockingQueue = false;

	/**
	 * 0 means the input queue has no randomizing decorator.
	 */
	private int defaultRandomizedWindowSize = 0;
	private int currentRandomizedWindowSize = 0;

	/**
	 * Controller constructor comment.
	 *
	 */
	private BatchController() {
		processors = new LinkedList<Processor>();
	}

	/**
	 * Starts the batch controller.
	 *
	 * Parameters <br>
	 * main(String[]) supports up to 5 parameters. The first two are mandatory.
	 *
	 * String Parameters:<br>
	 * arg[0] = input url arg[1] = output url arg[2] = batch_ext.properties name
	 * arg[3] = name of Batch Load properties file name arg[4] = instance.
	 * @param args Standard java command line arguments.
	 *
	 */
	public static void main(String[] args) {
		// With fewer than two arguments, a run is possible only when several input file names are
		// configured. Otherwise the usage text is printed and the JVM exits with status 1.
		if (args.length < 2) {
			if (hasMultipleInputs()) {
				try {
					getController().runBatch(BatchProperties.getProperty("SIF_INPUT_PATH"),
							BatchProperties.getProperty("SIF_OUTPUT_PATH"),
							null, null, null);
				} catch (Exception e) {
					if (logger.isFatalEnabled()) {
						logger.fatal(e.getLocalizedMessage());
					}
				}
				return;
			} else {
				System.out
						.println("java "
								+ BatchController.class.getName() + " inputURL outputURL [options]");
				System.out.println();
				System.out.println("  [options] = [batch_ext batchLoadPropertyFile instance]");
				System.out.println();
				System.exit(1);
			}
		}
		if (logger.isFineEnabled()) {
			logger.fine("-----------BEGIN BATCH ------------------------");
			logger.fine("Starting out");
			logger.fine("Reading " + args[0] + " and writing " + args[1]);
		}
		
		// More than five arguments match no branch, so nothing runs.
		if (args.length == 2){
			getController().runBatch(args[0], args[1], null, null, null);
		}else if (args.length == 3){
			getController().runBatch(args[0], args[1], args[2], null, null);
		}else if (args.length == 4){
			getController().runBatch(args[0], args[1], args[2], args[3], null);
		}else if (args.length == 5){
			getController().runBatch(args[0], args[1], args[2], args[3], args[4]);
		}
	
		if (logger.isFineEnabled()) {
			logger.fine("-------------END BATCH ------------------------");
		}

	}

	/**
	 * Get the single instance of this class.
	 * @return Single instance of this class.
	 *
	 */
	public static BatchController getController() {
		return controller;
	}

	/**
	 * This can be used to change configuration values in the middle of bulk
	 * load operation.
	 * @param overrideConfiguration List of overriden configuration values to
	 * override the values specified in the properties file. E.g.
	 *
	 * <pre>
	 *
	 *            List&lt;String&gt; config = new ArrayList&lt;String&gt;();
	 *            config.add(&quot;numWriterQueueConsumers=5&quot;);
	 *            BatchController.getController().overrideConfiguration(config);
	 *
	 * </pre>
	 *
	 */
	public void overrideConfiguration(List<String> overrideConfiguration) {

		boolean resetRequired = false;
		boolean isKeepDefaultRWS = true;

		for (String newConfig : overrideConfiguration) {
			String key = newConfig;
			String value = null;

			int idx = newConfig.indexOf("=");
			// An entry without '=' (or starting with it) keeps the whole text as key with a null
			// value. That null is written over an existing property and forces a reset.
			if (idx > 0) {
				key = newConfig.substring(0, idx).trim();
				value = newConfig.substring(idx + 1).trim();
			}

			String currentValue = null;
			try {
				currentValue = BatchProperties.getProperty(key);
			} catch (Exception e) {
				logger.error(e);
				continue;
			}

			if (key.equalsIgnoreCase("randomizedWindowSize")) {
				isKeepDefaultRWS = false;
				if (inputQueue instanceof RandomizingReaderQueueDecorator
						&& (value == null || currentRandomizedWindowSize != Integer.valueOf(value).intValue())) {
					int randomSize;
					if (value != null && Integer.valueOf(value).intValue() >= 1) {
						randomSize = Integer.valueOf(value);
					}else{
						randomSize = 1;
					}
					((RandomizingReaderQueueDecorator)inputQueue).setRandomizedWindowSize(randomSize);
					currentRandomizedWindowSize = randomSize;
				}
				continue;
			}
			//	There are the following combinations:
			//	currentValue	value	Reset
			//			null		null	no
			//			null		!null	yes
			//			!null		null	yes
			//			!null		!null	maybe
			if (currentValue != null && !currentValue.equals(value)
					|| (currentValue == null && value != null)) {
				BatchProperties.setProperty(key, value);
				resetRequired = true;
			}
		}

		// No randomizedWindowSize entry in this call puts the window back to its default.
		// defaultRandomizedWindowSize is set positive only in initInput at the point it wraps the
		// queue in the randomizing decorator.
		if (defaultRandomizedWindowSize > 0 && isKeepDefaultRWS
				&& defaultRandomizedWindowSize != currentRandomizedWindowSize) {
			((RandomizingReaderQueueDecorator)inputQueue).setRandomizedWindowSize(defaultRandomizedWindowSize);
			currentRandomizedWindowSize = defaultRandomizedWindowSize;
		}

		// initProcessors reuses existing Processor objects by name, updating their consumer count
		// and stop flag rather than rebuilding the chain. Failures here are only logged.
		if (resetRequired) {
			try {
				initProcessors();
			} catch (Exception e) {
				logger.info(e);
				//	Ignore this one
			}
		}

	}

	private String inputURL = null;
	private String outputURL = null;
	private String batch_ext = null;
	private String batchLoadPropertyFile = null;
	private String instance = null;
	/**
	 * Starts the process of loading the files.
	 * @param inputURL Input url of log file.
	 * @param outputURL Output url of data file.
	 *
	 */
	public void runBatch(String inputURL, String outputURL, String batch_ext, String batchLoadPropertyFile, String instance) {
		
		this.inputURL = inputURL;
		this.outputURL = outputURL;
		this.batch_ext = batch_ext;
		this.batchLoadPropertyFile = batchLoadPropertyFile;
		this.instance = instance;
		
		System.out.println(ResourceBundleHelper.resolve(
				"com.dalmeto.batchframework.nl.BatchControllerStrings", OUT_BEGINNING_BATCH, new Object[] {
					inputURL}, null, false));

		System.out.println(ResourceBundleHelper.resolve(
				"com.dalmeto.batchframework.nl.BatchControllerStrings", OUT_RESULT_BATCH, new Object[] {
					outputURL}, null, false));
			
		long startTime = System.currentTimeMillis();
		int records = 0;
		try {
			// inputDataFiles is filled only as a side effect of hasMultipleInputs(). With two or
			// more arguments, main never calls it before this point, so one input/output pair is
			// processed.
			if (inputDataFiles != null && inputDataFiles.length > 0){
				String tmpInputURL = null;
				String tmpOutputURL = null;
				for (int i = 0; i < inputDataFiles.length; i++){
					tmpInputURL = new StringBuffer().append(inputURL).append("/").append(inputDataFiles[i]).toString();
					// The output name is the file name up to its first '.', so "a.b.txt" writes to
					// outputURL/a. A name with no '.' gives indexOf -1, substring throws, and the
					// catch below ends the whole run.
					tmpOutputURL = new StringBuffer().append(outputURL).append("/").append(inputDataFiles[i].substring(0,inputDataFiles[i].indexOf("."))).toString();
					// Only the first file does the full initialize and starts the cancel and
					// throughput threads. Later files reuse the same processors and only get fresh
					// input and output queues, once the previous file's are closed.
					if (i == 0){
						initialize(tmpInputURL, tmpOutputURL, batch_ext, batchLoadPropertyFile, instance);
						UserCancel.start();
						if (throughputSampler != null) {
							throughputSampler.start();
						}
						if (throughputAdjuster != null) {
							throughputAdjuster.start();
						}
						if (throughputReporter != null) {
							throughputReporter.start();
						}
					}else{
						IQueue previousOutputQueue = outputQueue;
						closeIOqueues();
						initInput(tmpInputURL);
						initOutput(tmpOutputURL);
						// The throughput counter goes on counting, now around the new output queue.
						if (previousOutputQueue instanceof CountingQueueDecorator) {
							((CountingQueueDecorator)previousOutputQueue).setWrappedQueue(outputQueue);
							outputQueue = previousOutputQueue;
							processors.get(processors.size() - 1).setOutQueue(outputQueue);
						}
					}
					
					System.out.println("\n\n-------- Start processing " + inputDataFiles[i] + " ------------");
					// records adds up the files, so the final report shows the count of all of them.
					records += waitUntilCompleted();
					
				}
			}else{
				initialize(inputURL, outputURL, batch_ext, batchLoadPropertyFile, instance);
				UserCancel.start();
				if (throughputSampler != null) {
					throughputSampler.start();
				}
				if (throughputAdjuster != null) {
					throughputAdjuster.start();
				}
				if (throughputReporter != null) {
					throughputReporter.start();
				}
				records = waitUntilCompleted();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(ResourceBundleHelper.resolve(
					"com.dalmeto.batchframework.nl.BatchControllerStrings", OUT_PROBLEM_OCCURRED, new Object[] {
						e.getLocalizedMessage()}, null, false));
		} finally {
			// Make sure the batch controller is aware we're done
			shutdownRequested = true;
			closeIOqueues();
		}
		long endTime = System.currentTimeMillis();
		System.out.println(ResourceBundleHelper.resolve(
				"com.dalmeto.batchframework.nl.BatchControllerStrings", OUT_REVIEW_DONE, new Object[] {
					new Integer(records), new Long(endTime - startTime) },
						null, false));
		System.out.println("-----------------------------------------------");
	}

	/**
	 * Tells controller to start shutting down all processes.
	 *
	 */
	public void requestShutdown() {
		// Only the first request is logged, and the flag is never cleared.
		if (!isShuttingDown()) {
			shutdownRequested = true;
			if (logger.isFineEnabled()) {
				logger.fine("requestShutdown");
			}
		}
	}

	/**
	 * Checks if shutdown was requested.
	 * @return boolean True if shutdown was requested.
	 *
	 */
	public boolean isShuttingDown() {
		return shutdownRequested;
	}

	private void closeIOqueues() {
		try {
			// Close failures are ignored so that the output queue is still closed after an input
			// queue failure. A queue is still null when initialize failed before creating it.
			if (inputQueue != null)
				inputQueue.close();
		} catch (QueueException ex) {
		}
		try {
			if (outputQueue != null)
				outputQueue.close();
		} catch (QueueException ex) {
		}
	}

	/**
	 * Initializes controller from properties file.
	 * @throws Exception if an error occurs while reading the controller
	 * properties.
	 *
	 */
	private void initialize(String inputURL, String outputURL, String batch_ext,
			String batchLoadPropertyFile, String instance) throws Exception {

		//Read from batch_ext.properties.
		BatchProperties.init(batch_ext);
		try{
			// A missing or unreadable queueSize becomes -1, which means no size limit.
			queueSize= BatchProperties.getIntProperty("queueSize", "queueSize");
		}catch (Exception e) {
			queueSize = -1;
		}
		if(queueSize > 0){
			isBlockingQueue = true;
		} else {
			isBlockingQueue = false;
		}
		
		// Server configuration must exist before processors are built, and processors before
		// initOutput, which attaches the output queue to the last processor. initThroughput comes
		// last because it wraps that output queue.
		initServerConfiguration(batchLoadPropertyFile, instance);
		initMaxExceptionsAllowed();
		initProcessors();
		initInput(inputURL);
		initOutput(outputURL);
		initThroughput();
	}

	private void initServerConfiguration(String batchLoadPropertyFile, String instance) throws Exception {
		Map<String, String> mapServer = BatchProperties.getPropertyGroup("ServerConfiguration");
		//Get the configuration groups for the 3 process objects
		Map<String, Object> mapParser = BatchProperties.getPropertyGroup("ParserConfiguration");
		Map<String, Object> mapTransx = BatchProperties.getPropertyGroup("ProcessConfiguration");
		Map<String, Object> mapSubmit = BatchProperties.getPropertyGroup("ParseAndExecConfiguration");
		// The same map instance is shared by all three groups. It is added only when either value
		// is given, and either entry may still be null.
		if(batchLoadPropertyFile != null || instance != null){
			Map<String, String> batchLoadMap = new HashMap<String, String>();
			batchLoadMap.put("BatchLoadPropertyFileName", batchLoadPropertyFile);
			batchLoadMap.put("Instance", instance);
			mapParser.put("BatchLoadParams", batchLoadMap);
			mapTransx.put("BatchLoadParams", batchLoadMap);
			mapSubmit.put("BatchLoadParams", batchLoadMap);
		}

		CustomerSingleton.init(mapServer, mapParser, mapTransx, mapSubmit);
	}

	private void initMaxExceptionsAllowed() throws Exception {
		String key = "MaxExceptionsAllowed";
		maxExceptionsAllowed = BatchProperties.getIntProperty(null, key);
		// -1 is allowed and means no exception limit.
		Validate.checkMinimum(null, key, maxExceptionsAllowed, -1);
	}

	private void initProcessors() throws Exception {
		String processorNames = BatchProperties.getProperty("Processors");

		//Create array of processor names
		String[] names = processorNames.split(",");
		//Create pipeline of processors and cache them
		Processor last = null;
		// Chain order follows the comma list exactly. Names are not trimmed, so each must match
		// its property group name as written.
		for (String name : names) {
			Map<String, String> map = BatchProperties.getPropertyGroup(name);
			Processor processor = createProcessor(name, map);
			if (last != null) {
				last.setNextProcessor(processor);
			}
			last = processor;

		}
	}

	private Processor createProcessor(String name, Map<String, String> map)
			throws Exception {
		String key = "number";
		String strValue = map.get(key);
		int consumers = Validate.valueInt(name, key, strValue);
		Validate.checkMinimum(name, key, consumers, 1);

		String classname = map.get("classname");
		Validate.isNotNull(name, classname);

		//Optional parameter defaults to true
		key = "ForceStopAtCriticalError";
		strValue = map.get(key);
		boolean stopAtCritical = false;
		if (strValue == null
				|| strValue.equalsIgnoreCase("true")) {
			stopAtCritical = true;
		}

		//Create new Processor
		Processor processor = null;
		// make sure that the name of the processor is unique
		for (Processor p : processors) {
			// Processors are matched by name, so a name repeated in the list yields one Processor,
			// and reloading does not add duplicates.
			if (p.getName().equals(name)) {
				processor = p;
				break;
			}
		}
		if (processor == null) {
			processor = new Processor(name, classname, consumers,
					stopAtCritical);
			processors.add(processor);
		} else {
			processor.setConsumers(consumers);
			processor.setStopAtCritical(stopAtCritical);
		}
		return processor;
	}

	private void initInput(String inputURL) throws Exception {
		//Create BufferedReaderQueue for reading from opened stream
		String queueName = "ReaderQueue";
		String queueClassname = BatchProperties.getProperty(queueName);
		inputQueue = QueueFactory.createQueue(queueName, queueClassname);

		// The randomizing decorator, when used, wraps the memory-limited one, so it sits
		// outermost.
		if(!isBlockingQueue){
			// Only limit by memory when the input queue has no size limit
			inputQueue = new MemoryLimitedReaderQueueDecorator(inputQueue);
		}

		// Wrap the input queue with the randomizing decorator when configured
		Integer randomizedWindowSize = BatchProperties.getIntProperty(null,"randomizedWindowSize");
		if (randomizedWindowSize != null && randomizedWindowSize > 0) {
			inputQueue = new RandomizingReaderQueueDecorator(inputQueue , randomizedWindowSize);

			this.defaultRandomizedWindowSize = randomizedWindowSize;
			this.currentRandomizedWindowSize = this.defaultRandomizedWindowSize;
		}

		inputQueue.open(inputURL);
	}
	
	public int getQueueSize(){
		return queueSize;
	}
	
	public boolean isBlockingQueue(){
		return isBlockingQueue;
	}

	private void initOutput(String outputURL) throws Exception {
		//Create BufferedWriterQueue for writing to opened stream
		String queueName = "WriterQueue";
		String queueClassname = BatchProperties.getProperty(queueName);
		outputQueue = QueueFactory.createQueue(queueName, queueClassname);
		
	    File f = new File(outputURL);
	    // hasMultipleInputs() also calls BatchProperties.init(null) and reassigns inputDataFiles.
	    // The directory is created only in the multi-file layout.
	    if (hasMultipleInputs() && !f.exists()) {
	    	f.mkdir();
		}
	    
		outputQueue.open(outputURL);

		// Associate the output queue with the last processor
		processors.get(processors.size() - 1).setOutQueue(outputQueue);
	}

	private void initThroughput() throws Exception {
		int maxThroughput = BatchProperties.getIntProperty(null,"maximumThroughput");
		int sampleTime = BatchProperties.getIntProperty(null,"throughputSampleTime");
		int throughputWindowSize = BatchProperties.getIntProperty(null,"throughputWindowSize");
		int throughputReportingPeriod = BatchProperties.getIntProperty(null,"throughputReportingPeriod");
		CountingQueueDecorator counter = null;
		ThroughputSamples throughputSamples = null;

		if (maxThroughput > -1) {
			// Throughput adjustment assumes exactly three processors: index 1 is throttled and the
			// output of index 2 is counted.
			if (processors.size() != 3) {
				if (logger.isWarnEnabled()) {
					logger.warn(ResourceBundleHelper
						.resolve(
								"com.dalmeto.batchframework.nl.BatchControllerStrings",
								ERROR_THROUGHPUT_ADJUST_PROCESSOR_COUNT));
				}
			} else if (throughputWindowSize < 1) {
				if (logger.isWarnEnabled()) {
					logger.warn(ResourceBundleHelper
						.resolve(
								"com.dalmeto.batchframework.nl.BatchControllerStrings",
								ERROR_THROUGHPUT_ADJUST_WINDOW_SIZE));
				}
			} else if (sampleTime < 1 || sampleTime >= throughputWindowSize*15) {
				if (logger.isWarnEnabled()) {
					logger.warn(ResourceBundleHelper
						.resolve(
								"com.dalmeto.batchframework.nl.BatchControllerStrings",
								ERROR_THROUGHPUT_ADJUST_SAMPLE_RATE));
				}
			} else {
				// The counter replaces outputQueue, so later closeIOqueues closes the counting
				// wrapper.
				Processor submitter = processors.get(1);
				counter = new CountingQueueDecorator(outputQueue);
				outputQueue = counter;
				Processor lastProcessor = processors.get(2);
				lastProcessor.setOutQueue(counter);

				throughputSamples = new ThroughputSamples();
				throughputSampler = new ThroughputSampler(submitter, counter,
						throughputSamples, sampleTime);

				throughputAdjuster = new ThroughputAdjuster(submitter,
						throughputSamples, throughputWindowSize, maxThroughput);
			}
		}

		if (throughputReportingPeriod > 0) {
			// The reporter reuses the adjuster's counter when one exists, so both read the same
			// counts. Otherwise the last processor's output gets its own counter.
			if (counter == null) {
				counter = new CountingQueueDecorator(outputQueue);
				outputQueue = counter;
				Processor lastProcessor = processors.get(processors.size()-1);
				lastProcessor.setOutQueue(counter);
			}
			throughputReporter = new ThroughputReporter(throughputReportingPeriod, counter);
		}

	}

	private int  waitUntilCompleted() throws Exception {
		if (logger.isFineEnabled()) {
			logger.fine("waitUntilCompleted");
		}

		
		int requests = 0;
		//Submit all object message to the first Processor
		Processor firstProcessor = processors.get(0);
		// A null message is skipped and not counted. The loop ends as soon as the input queue
		// reports empty or shutdown is requested.
		while(!inputQueue.isEmpty() && !shutdownRequested) {
			IMessage msg = inputQueue.remove();
			if (msg != null) {
				requests ++;
				firstProcessor.process(msg);
			}
		}
		
		if (logger.isFineEnabled()) {
			logger.fine("All input read, waiting for processors to finish");
		}
		
		for (Processor proc : processors) {
			// This only stops waiting on shutdown for a processor with stopAtCritical set. Any
			// other processor is waited on until its queue is empty and no consumer is busy, even
			// after shutdown.
			while(!shutdownRequested || !proc.getStopAtCriticalvalue()) {
				if (proc.getInputQueueSize() > 0
						|| proc.getBusyConsumersCount() > 0) {
					try {
						// The drain is polled every 200 ms, and an interrupt just causes another
						// poll.
						Thread.sleep(200L);
					} catch (InterruptedException ex) {
					}
				}else{
					break;
				}
			}
		}
		return requests;
	}

	@Override
	public boolean criticalErrorOccurred(Throwable th, String name) {
		System.out.println(ResourceBundleHelper.resolve(
				"com.dalmeto.batchframework.nl.BatchControllerStrings",
				OUT_CRITICALCONDITION_OCCURRED, null
				, false));

		if (logger.isErrorEnabled()) {
			logger.error(ResourceBundleHelper.resolve(
					"com.dalmeto.batchframework.nl.BatchControllerStrings",
					OUT_CRITICALCONDITION_OCCURRED, null
					, false));
			logger.error(th);
		}
		requestShutdown();
		// Every critical error requests shutdown and asks for termination.
		return true;
	}

	@Override
	public boolean exceptionOccurred(Exception ex, String name, Object msgId) {
		exceptionCount++;
		if (logger.isErrorEnabled()) {
			logger.error(ResourceBundleHelper.resolve(
					"com.dalmeto.batchframework.nl.BatchControllerStrings",
					EXCEPTION_COUNT, new Object[] {
							new Integer(exceptionCount), name, msgId,
							ex.getLocalizedMessage() }));
		}

		// With a limit of 10 the 11th exception returns true. The count is never reset, including
		// between input files.
		if (maxExceptionsAllowed > -1
				&& exceptionCount > maxExceptionsAllowed) {
			System.out.println(ResourceBundleHelper.resolve(
					"com.dalmeto.batchframework.nl.BatchControllerStrings",
					OUT_COUNT_MAX, new Object[] {
						new Integer(maxExceptionsAllowed) }, null, false));
			//We have exceeded max errors.  Force termination.
			return true;
		} else {
			//We have not exceeded max exceptions allowed.  Keep going.
			return false;
		}
	}
	
	private static boolean hasMultipleInputs(){
		 String dataFiles = null;
		 try {
			BatchProperties.init(null);
			// Any failure to read the properties is logged and treated as a single input.
			dataFiles = BatchProperties.getProperty("SIF_INPUT_FILE_NAMES");
		} catch (Exception e) {
			 if (logger.isFatalEnabled()) {
				 logger.fatal(e.getLocalizedMessage());
			 }
		 }
		 
		 if (dataFiles != null){
			 inputDataFiles = dataFiles.split(",");
			 // A single configured name still sets inputDataFiles but returns false.
			 if (inputDataFiles.length > 1) {
				return true;
			} else {
				return false;
			}
		 }else{
			 return false;
		 }
	}
}
