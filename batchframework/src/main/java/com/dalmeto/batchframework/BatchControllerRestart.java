package com.dalmeto.batchframework;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.OutputFileParsers.OutputFileParserFactory;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IOutputFileParser;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.dalmeto.batchframework.queue.BatchMessage;
import com.dalmeto.batchframework.queue.ChainedQueue;
import com.dalmeto.batchframework.queue.QueueFactory;
import com.dalmeto.batchframework.queue.WriterChainedQueue;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * BatchControllerRestart implements the restart processing for the batch
 * utility.
 * 
 * The input file is compared with the processed output, the unprocessed records
 * (and, with -restartWithErrors, the failed ones) are written to a new input file,
 * and BatchController is then called with that file.
 */
public class BatchControllerRestart {

	public static final String copyright    = "Licensed Materials -- Property of Example Corp\n" +
    "(c) Copyright Example Corp. 2011\n" + 
 	"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private static final IDWLLogger logger =  DWLLoggerManager.getLogger(WriterChainedQueue.class);

	/**
	 * Single shared instance created when the class loads; main reaches every instance method
	 * through getControllerRestart().
	 */
	private static BatchControllerRestart controllerRestart = new BatchControllerRestart();	

	public static final String FILENAME = "Writer.properties";
	private Properties properties = new Properties();

	private static final String ERROR_PROPERTY_NOTFOUND =
		"Error_WriterChainedQueue_PropertyNotFound";
	
	private static final String RESTART_OPTION_STRING = "-restart";
	private static final String RESTART_WITH_ERRORS_OPTION_STRING = "-restartWithErrors";
	
	/**
	 * This config gives the names of the output file parsers used in the
	 * ChainedQueue Writer mechanism separated by ;
	 */
	private static final String CHAINEDQUEUE_OUTPUTFILEPARSERS_PROPERTY_NAME = "BatchRestart.ChainedQueueOutputFileParsers";
	private static final String FILEWRITER_OUTPUTFILEPARSERS_PROPERTY_NAME = "BatchRestart.FileWriterOutputFileParser";
	private static final String UNPROCESSEDRECORDS_PROPERTY_NAME = "BatchRestart.UnprocessedRecordsFile";
	
	
	/**
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String[] batchControllerArgs;
		try{
			// With fewer than three arguments the usage text is printed and the JVM exits with
			// status 1 before any file is read.
			if ((args.length < 3)) {
				System.out.println("java "+BatchControllerRestart.class.getName()+" restart/restartWithErrors inputURL outputURL [options]");
				System.out.println();
				System.out.println("  [options] = [batch_ext batchLoadPropertyFile instance]");
				System.out.println();
				System.exit(1);
			}
			
			String restartOption = args[0];
			String inputURL = args[1];
			String outputURL = args[2];
			
			// One slot shorter than args because the restart option is dropped and the input URL
			// is replaced. For example, {-restart, in, out, ext, props} becomes {unprocessedFile,
			// out, ext, props}.
			batchControllerArgs = new String[args.length - 1];
			// Check for -restart or -restartWithErrors option
			if((restartOption.equalsIgnoreCase(RESTART_OPTION_STRING) == false) &&
					(restartOption.equalsIgnoreCase(RESTART_WITH_ERRORS_OPTION_STRING) == false)){
				System.out.println("java "+BatchControllerRestart.class.getName()+" restart/restartWithErrors inputURL outputURL [options]");
				System.out.println();
				System.out.println("  [options] = [batch_ext batchLoadPropertyFile instance]");
				System.out.println();
				System.exit(1);
			}
			else{
				// Must run before hasMultipleOutputFiles and getUnprocessedRecords, because both
				// read queue and parser names from BatchProperties. The bundles load only once, so
				// the batch_ext given as fourth argument is loaded here.
				BatchProperties.init(args.length > 3 ? args[3] : null);
				boolean hasMultipleOutputFiles = getControllerRestart().hasMultipleOutputFiles();
				// Compare input messages with messages processed and identify the unprocessed ones.
				String unprocessedRecordsFileName = getControllerRestart().getUnprocessedRecords(inputURL,outputURL,hasMultipleOutputFiles,restartOption);
				// null means no record is left to run, so the batch is not started at all.
				if(unprocessedRecordsFileName == null){
					System.out.println("No Records to be processed during restart");
				}
				else{
					batchControllerArgs[0] = unprocessedRecordsFileName;// input with Unprocessed records.
					// Copies args[2..] into slots 1.., so outputURL stays the second argument and
					// the optional ones keep their order.
					for(int i=1 ;i<batchControllerArgs.length;i++){
						batchControllerArgs[i] = args[i+1];
					}
					getControllerRestart().callBatchController(batchControllerArgs);
				}
			}
		}
		catch(Exception e){
			// Any exception ends the restart here with status 1; the batch is not started.
			e.printStackTrace();
			System.exit(1);
		}
	}

	private void callBatchController(String[] args){
		if (logger.isFineEnabled()) {
			logger.fine("-----------BEGIN BATCH ------------------------");
			logger.fine("Starting out");
			logger.fine("Reading "+args[0]+" and writing "+args[1]);
		}
		// Only 2 to 5 arguments reach runBatch, and absent optional ones are passed as null. For
		// any other length only the log lines are written.
		if (args.length == 2)
			BatchController.getController().runBatch(args[0], args[1], null, null, null);
		else if (args.length == 3)
			BatchController.getController().runBatch(args[0], args[1], args[2], null, null);
		else if (args.length == 4)
			BatchController.getController().runBatch(args[0], args[1], args[2], args[3], null);
		else if(args.length == 5)
			BatchController.getController().runBatch(args[0], args[1], args[2], args[3], args[4]);
		if (logger.isFineEnabled()) {
			logger.fine("-------------END BATCH ------------------------");
		}

	}
		
	/**
	 * Check if any Multi values queues are used in the loop or not.
	 * @return
	 * @throws Exception
	 */
	private boolean hasMultipleOutputFiles()throws Exception{
		
		String queueClassName = BatchProperties.getProperty("WriterQueue");
		// A queue instance is created only to test its type. A ChainedQueue writer means one
		// output file per chained writer.
		IQueue outputQueue = QueueFactory.createQueue("WriterQueue", queueClassName);
		if (outputQueue instanceof ChainedQueue)	{
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * The method will open the input files and process files and compare the messageIds. If not processed,
	 * writes into a new input file. This is used only in case of restart flow. 
	 * @param inputURL
	 * @param outputURL
	 * @param hasMultipleOutputFiles
	 * @throws Exception
	 */
	private String getUnprocessedRecords(String inputURL, String outputURL,boolean hasMultipleOutputFiles,String restartOption)throws Exception{

		Vector<BatchMessage> inputBatchMessages = getAllBatchMessagesFromInputFile(inputURL);
		Vector<BatchMessage> processedMessages = getProcessedMessagesFromAllOutputFiles(outputURL,hasMultipleOutputFiles);
		Vector<BatchMessage> failedMessages = new Vector<BatchMessage>();
		if(restartOption.equalsIgnoreCase(RESTART_WITH_ERRORS_OPTION_STRING)){
			failedMessages = getFailedRecords(processedMessages);
		}
		
		Vector<BatchMessage> unprocessedMessages = new Vector<BatchMessage>();
		boolean messageProcessed = false;
		// Messages are matched by message ID only. An input message whose ID appears in any output
		// file counts as processed, whether it succeeded or failed.
		for(int i=0;i<inputBatchMessages.size();i++){
			messageProcessed = false;
			for(int j=0;j<processedMessages.size();j++){
				if(inputBatchMessages.get(i).getMessageID().equals(processedMessages.get(j).getMessageID())){
					messageProcessed = true;
					break;
				}
			}
			if(messageProcessed==false){
				unprocessedMessages.add(inputBatchMessages.get(i));
			}
		}
		
		boolean messageFailed = false;
		// failedMessages is empty unless the option is -restartWithErrors. A failed ID is also in
		// processedMessages, so the first loop skipped it. Here it is appended after all
		// unprocessed records, with its original input content.
		for(int i=0;i<inputBatchMessages.size();i++){
			messageFailed = false;
			for(int j=0;j<failedMessages.size();j++){
				if(inputBatchMessages.get(i).getMessageID().equals(failedMessages.get(j).getMessageID())){
					messageFailed = true;
					break;
				}
			}
			if(messageFailed){
				unprocessedMessages.add(inputBatchMessages.get(i));
			}
				
		}
		String unprocessedRecordsFileName = null;
		if(unprocessedMessages.size() > 0){

			File f = new File(outputURL);
			// A file path is reduced to its directory, so the new input file is written beside the
			// output. For example, /out/result.txt gives /out, and result.txt the working folder.
			if(f.isFile()){
				outputURL = f.getParent() != null ? f.getParent() : ".";
			}
			unprocessedRecordsFileName = outputURL+File.separator+BatchProperties.getProperty(UNPROCESSEDRECORDS_PROPERTY_NAME);
			File unprocessedRecordsFile = new File(unprocessedRecordsFileName);
			if (!unprocessedRecordsFile.exists()) {
				unprocessedRecordsFile.createNewFile();
			}
			// FileOutputStream truncates an existing file, so records left by an earlier restart
			// are replaced. Each message is written as one UTF-8 line, with auto-flush on.
			PrintStream ps = new PrintStream(new FileOutputStream(unprocessedRecordsFileName),true,"UTF-8");
			for(int i=0;i<unprocessedMessages.size();i++){
				ps.println(unprocessedMessages.get(i).getMessageContent());
			}
			ps.close();
		}
		return unprocessedRecordsFileName;
	}

	
	private Vector<BatchMessage> getProcessedMessagesFromAllOutputFiles(String url,boolean hasMultipleOutputFiles)throws Exception{
		Vector<BatchMessage> processedMessages = new Vector<BatchMessage>();
		// The property holds parser names separated by ';'. Each parser name maps to a writer name
		// in BatchProperties, and the writer name maps to a file name in Writer.properties. That
		// file is resolved inside url as a directory, so "A;B" reads two files.
		if(hasMultipleOutputFiles){
			this.loadPropertyFile();
			String chainedOutputFileParsers = BatchProperties.getProperty(CHAINEDQUEUE_OUTPUTFILEPARSERS_PROPERTY_NAME);
			StringTokenizer chain = new StringTokenizer(chainedOutputFileParsers, ";");
			while (chain.hasMoreTokens())	{
				// Nth chained IOutputFileParser
				String eachOutputFileParserName = chain.nextToken();
				IOutputFileParser eachOutputFileParser = OutputFileParserFactory.createOutputFileParser(eachOutputFileParserName);
				// writer associated with the parser; its output file name is looked up in Writer.properties
				String writerAssociated = BatchProperties.getProperty(eachOutputFileParserName);
				processedMessages.addAll(eachOutputFileParser.getMessages(url+File.separator+properties.getProperty(writerAssociated)));
			}
		}
		else{
			// With a single writer, url itself is handed to the parser as the output file.
			String fileWriterOutputFileParser = BatchProperties.getProperty(FILEWRITER_OUTPUTFILEPARSERS_PROPERTY_NAME);
			IOutputFileParser successOutputFileParser = OutputFileParserFactory.createOutputFileParser(fileWriterOutputFileParser);
			processedMessages.addAll(successOutputFileParser.getMessages(url));
		}
		return processedMessages;
	}

	private Vector<BatchMessage> getFailedRecords(Vector<BatchMessage> batchMessages)throws Exception{

		Vector<BatchMessage> failedMessages = new Vector<BatchMessage>();
		for(int i=0;i<batchMessages.size();i++){
			// Messages parsed from output with isValid() false are the failed records.
			if(batchMessages.get(i).isValid()==false){
				failedMessages.add(batchMessages.get(i));
			}
		}
		return failedMessages;
	}
	
	
	/**
	 * controllerRestart is a static variable initialized once during the static
	 * constructor. This method is nothing but getter method for controllerRestart
	 */
	public static BatchControllerRestart getControllerRestart() {
		return controllerRestart;
	}
	
	/**
	 * The input file given for Batch Processing is read and all the messages are put into a 
	 * vector and send back. This input file should have all the records available, which are 
	 * used by BatchProcessing.
	 * @param inputURL
	 * @return
	 * @throws Exception
	 */
	private Vector<BatchMessage> getAllBatchMessagesFromInputFile(String inputURL)throws Exception {
			
			String queueName = "ReaderQueue";
			Vector<BatchMessage> allMsgs = new Vector<BatchMessage>();
			String queueClassname = BatchProperties.getProperty(queueName);
			IQueue inputQueue = QueueFactory.createQueue(queueName, queueClassname);
			inputQueue.open(inputURL);
			// Drains the reader queue completely. Null removals are skipped, and every non-null
			// message must be a BatchMessage or the cast throws.
			while (!inputQueue.isEmpty())
			{
				IMessage msg = inputQueue.remove();
				if (msg != null)
					allMsgs.add((BatchMessage)msg);
			}
			return allMsgs;
		
	}
	
	/**
	 * This method is to read the property file with ClassName and QueueWriters associated.
	 * This method parse the file and loads all the key value pairs into a properties
	 */
	private void loadPropertyFile() {
		try {
			InputStream is = null;
			ClassLoader loader = getClass().getClassLoader();
			// getClassLoader() returns null under the bootstrap loader, hence the system-loader
			// fallback.
			if (loader != null) {
				is = loader.getResourceAsStream(FILENAME);
			} else {
				is = ClassLoader.getSystemResourceAsStream(FILENAME);
			}
			// If the resource is missing, only an error is logged. properties keeps whatever it
			// held, and lookups of unknown writers return null.
			if (is != null) {
				properties.load(is);
				is.close();
			} else {
				if (logger.isErrorEnabled()) {
					logger.error(ResourceBundleHelper.resolve(
					"com.dalmeto.batchframework.nl.BatchControllerStrings",
					ERROR_PROPERTY_NOTFOUND, new Object[] { FILENAME }));
				}
			}
		} catch (Exception e) {
			// Load failures are logged and swallowed; the caller continues with the current
			// properties.
			if (logger.isErrorEnabled()) {
				logger.error(e.getLocalizedMessage());
			}
		}
	}


}
