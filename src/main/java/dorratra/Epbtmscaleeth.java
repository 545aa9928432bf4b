/*
 * Builds the input files for an Ethernet scale-transfer DLL from database rows, calls the DLL, and
 * turns its result code and per-device result log into a status map. updatePlu writes
 * TransScale.ini and ScaleAddress.ini into JAVARUNPATH, then ET_text.txt (category texts) and
 * m1.txt (PLU rows) into a temp folder, calls Transfer_Ethernet with the TransScale.ini path, and
 * finally reads resultlog.ini through getDeviceToReMsgMapping. The static EMPTY_CAT7ID_SET is
 * refilled during the category pass and read by the label choice in the PLU pass, so that order of
 * steps must hold.
 */
package dorratra;

import com.epb.persistence.LocalPersistence;
import com.epb.pst.entity.Stkcat7;
import com.epb.pst.entity.Stkmas;
import com.epb.pst.entity.Weighingline;
import com.epb.pst.entity.Weighingscalemas;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Epbtmscaleeth {

	/**
	 * Keys and the success value of the map that updatePlu returns.
	 */
	public static final String COMPLETE = "Complete";
	public static final String TASK_STATUS = "TaskStatus";
	public static final String XML_CONTEXT = "XmlContext";

	/**
	 * The DLL is loaded when INSTANCE is first touched; a load failure throws an Error, which the
	 * Throwable catch in updatePlu turns into an empty result map.
	 */
	interface MtScaleEthApi extends Library {
		MtScaleEthApi INSTANCE = Native.loadLibrary("D:\\MtFile\\oldmt\\TransferEth.dll", MtScaleEthApi.class);
		public int Transfer_Ethernet(String filePath);
	}

	/**
	 * Returns TASK_STATUS and XML_CONTEXT entries; if an exception is thrown partway, whatever
	 * entries were put so far are returned, often none.
	 */
	public static Map<String, String> updatePlu(List<Weighingscalemas> weighingscaleList, List<Weighingline> weighinglineList){
		Map<String, String> returnMapping = new HashMap<String, String>();
		BufferedWriter writer = null;
		try{
			LOG.debug("exec update plu......");
			// Set before the first use of INSTANCE below, so the DLL load itself is logged.
			System.setProperty("jna.debug_load", "true");
			
			MtScaleEthApi mtScaleEthApi = MtScaleEthApi.INSTANCE;
			

			// Resolves to <user.dir>/Temp/Data/EthInput.
			String tempInputPath = TEMPDIRPATH + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR)
					+ "Temp" + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR) + "Data" + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR) + "EthInput";
			if(!new File(tempInputPath).exists()){
				new File(tempInputPath).mkdirs();
			}
			LOG.debug("----2----");
			// If mkdirs could not create the folder, TASK_STATUS is the empty string and no
			// XML_CONTEXT is set.
			if(!new File(tempInputPath).exists()){
				returnMapping.put(TASK_STATUS, EMPTY);
				return returnMapping;
			}
			LOG.debug("----3----");
			
			
			// Both data files are later opened in append mode, so old files must be removed first
			// or earlier rows would be sent again.
			for(File f : new File(tempInputPath).listFiles()){
				f.delete();
			}
			

			
			// Two lines per scale, e.g. device S1 gives "S1:<dir>\ET_text.txt" and
			// "S1:<dir>\m1.txt"; the file is deleted first because FileWriter appends.
			String transscaleFilePath = JAVARUNPATH + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR) + 
					"TransScale.ini";
			new File(transscaleFilePath).delete();
			PrintWriter transscaleFile = new PrintWriter(new FileWriter(transscaleFilePath,true), true);
			for(Weighingscalemas weighingscalemas : weighingscaleList){
				transscaleFile.println(weighingscalemas.getDeviceId() + ":" + tempInputPath + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR) + "ET_text.txt");
				transscaleFile.println(weighingscalemas.getDeviceId() + ":" + tempInputPath + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR) + "m1.txt");
			}
			transscaleFile.close();

			// THREADNUM equals the number of scales, so two scales give THREADNUM=2 followed by
			// two [deviceId] sections with IP and PORT.
			String scaleaddressFilePath = JAVARUNPATH + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR) 
					+ "ScaleAddress.ini";
			new File(scaleaddressFilePath).delete();
			PrintWriter scaleaddressFile = new PrintWriter(new FileWriter(scaleaddressFilePath,true), true);
			scaleaddressFile.println("[CONFIG]");
			scaleaddressFile.println("THREADNUM=" + weighingscaleList.size());
			scaleaddressFile.println("MEDIA=1");
			scaleaddressFile.println("");
			for(Weighingscalemas weighingscalemas : weighingscaleList){
				scaleaddressFile.println("[" + weighingscalemas.getDeviceId() + "]");
				scaleaddressFile.println("NAME=" + weighingscalemas.getDeviceId());
				scaleaddressFile.println("IP=" + weighingscalemas.getIpAddress());
				scaleaddressFile.println("PORT=" + weighingscalemas.getIpPort());
			}
			scaleaddressFile.close();
			
			// Cleared so category IDs found empty in an earlier call do not affect this call's
			// label choice.
			EMPTY_CAT7ID_SET.clear();
			


			List<Object> ls = LocalPersistence.getResultList(Stkcat7.class, "SELECT * FROM STKCAT7 " +
					"ORDER BY CAT7_ID ASC");
			
			if(ls != null && !ls.isEmpty()){
				String xCat7Id;
				String xName;
				String xRemark;
				for(Object o : ls){
					xCat7Id = ((Stkcat7)o).getCat7Id();
					xName = ((Stkcat7)o).getName();
					xRemark = ((Stkcat7)o).getRemark();
					// A category counts as empty when its name is null, empty or "NULL" in any
					// case and its remark is null or empty.
					if((xName == null || xName.isEmpty() || "NULL".equals(xName.toUpperCase())) &&
							(xRemark == null || xRemark.isEmpty())){
						EMPTY_CAT7ID_SET.add(xCat7Id);
					}
				}
				
				String etTextFilePath = tempInputPath + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR) + "ET_text.txt";
				
			
				// GBK encoding carries the Chinese label prefixes; ET_text.txt is only written
				// when STKCAT7 has rows, though TransScale.ini still lists its path.
				BufferedWriter etWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(etTextFilePath,true), "GBK"));
		    	
		    	etWriter.write("[MT_STAND_FIRE,Extra Text,Write,0,0,0,0]");
				etWriter.write("\r\n");
				
				for(Object o : ls){
					String desc = "";
					Stkcat7 stkcat7 = (Stkcat7)o;
					// Both texts give ingredients, a <br>, then storage text; only a remark gives
					// ingredients; only a usable name gives storage; neither still writes the row
					// with an empty text. Example: remark "salt", name "NULL" gives "配料:salt".
					if(stkcat7.getName() != null && stkcat7.getName().length() != 0 && !"NULL".equals(stkcat7.getName().toUpperCase()) && 
							stkcat7.getRemark() != null && stkcat7.getRemark().length() != 0){
						desc = "配料:" + stkcat7.getRemark() + 
								"<br>储存条件及食用方法:" + stkcat7.getName();
					}else if(stkcat7.getRemark() != null && stkcat7.getRemark().length() != 0){
						desc = "配料:" + stkcat7.getRemark();
					}else if(stkcat7.getName() != null && stkcat7.getName().length() != 0 && !"NULL".equals(stkcat7.getName().toUpperCase())){
						desc = "储存条件及食用方法:" + stkcat7.getName();
					}
					etWriter.write(stkcat7.getCat7Id() + COMMA + "<p font=21>" + desc);
					etWriter.write("\r\n");
				}
				etWriter.close();
			}
			
			
			String m1FilePath = tempInputPath + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR) + "m1.txt";
			
			
			// Declared outside the try so the catch block can close it after a failure.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m1FilePath,true), "GBK"));
	    	
	    	writer.write("[MT_STAND_FIRE,PLU,Write,0,0,0,0]");
			writer.write("\r\n");

			// Weighing lines whose STK_ID has no stock row are skipped; otherwise the first
			// returned row is used.
			for(Weighingline wl : weighinglineList){
				ls = LocalPersistence.getResultList(Stkmas.class, "SELECT * FROM STKMAS WHERE STK_ID = ?", wl.getStkId());
				if(ls == null || ls.isEmpty()){
					continue;
				}
				Stkmas stkmas = (Stkmas)ls.get(0);
				
				// Only flag 'A' yields by-piece; flag 'Y' with a non-KG unit and any other flag
				// both fall to by-weight, e.g. 'Y' with "PCS" is still by weight.
				Character weight = null;
				if(BY_WEIGHT.equals(stkmas.getWeighingFlg()) && "KG".equals(wl.getUomId().toUpperCase())){
					weight = BY_WEIGHT;
				}else if(BY_PIECE.equals(stkmas.getWeighingFlg())){
					weight = BY_PIECE;
				}else{
					weight = BY_WEIGHT;
				}
				
				// Labels 5 to 8 apply when the item has no category or its category has no text.
				// Labels 1 to 4 apply otherwise. A negative warranty matches neither the >0 nor
				// the ==0 branch, so it falls to 8. Example: a piece item with warranty 0 and a
				// category that has text gets 4.
				String labelIndex = null;
				if(BY_WEIGHT.equals(weight) &&
						stkmas.getWarrantyDuration() != null && stkmas.getWarrantyDuration().intValue() > 0 &&
						(stkmas.getCat7Id() == null || stkmas.getCat7Id().length() == 0
								|| EMPTY_CAT7ID_SET.contains(stkmas.getCat7Id())))
				{
					labelIndex = "5";
				}else if(BY_PIECE.equals(weight) &&
						stkmas.getWarrantyDuration() != null && stkmas.getWarrantyDuration().intValue() > 0 &&
						(stkmas.getCat7Id() == null || stkmas.getCat7Id().length() == 0
								|| EMPTY_CAT7ID_SET.contains(stkmas.getCat7Id())))
				{
					labelIndex = "6";
				}else if(BY_WEIGHT.equals(weight) &&
						(stkmas.getWarrantyDuration() == null || stkmas.getWarrantyDuration().intValue() == 0) &&
						(stkmas.getCat7Id() == null || stkmas.getCat7Id().length() == 0
								|| EMPTY_CAT7ID_SET.contains(stkmas.getCat7Id())))
				{
					labelIndex = "7";
				}else if(BY_PIECE.equals(weight) &&
						(stkmas.getWarrantyDuration() == null || stkmas.getWarrantyDuration().intValue() == 0) &&
						(stkmas.getCat7Id() == null || stkmas.getCat7Id().length() == 0
								|| EMPTY_CAT7ID_SET.contains(stkmas.getCat7Id())))
				{
					labelIndex = "8";
				}else if(BY_WEIGHT.equals(weight) &&
						stkmas.getWarrantyDuration() != null && stkmas.getWarrantyDuration().intValue() > 0 &&
						stkmas.getCat7Id() != null && stkmas.getCat7Id().length() > 0)
				{
					labelIndex = "1";
				}else if(BY_PIECE.equals(weight) &&
						stkmas.getWarrantyDuration() != null && stkmas.getWarrantyDuration().intValue() > 0 &&
						stkmas.getCat7Id() != null && stkmas.getCat7Id().length() > 0)
				{
					labelIndex = "2";
				}else if(BY_WEIGHT.equals(weight) &&
						(stkmas.getWarrantyDuration() == null || stkmas.getWarrantyDuration().intValue() == 0) &&
						stkmas.getCat7Id() != null && stkmas.getCat7Id().length() > 0)
				{
					labelIndex = "3";
				}else if(BY_PIECE.equals(weight) &&
						(stkmas.getWarrantyDuration() == null || stkmas.getWarrantyDuration().intValue() == 0) &&
						stkmas.getCat7Id() != null && stkmas.getCat7Id().length() > 0)
				{
					labelIndex = "4";
				}else{
					labelIndex = "8";
				}
				
				// Comma-separated PLU row: line ref, PLU id, price as a double (12.5 prints
				// "12.5"), category or "0", label, warranty or "0", 1 for by-piece else 0, and
				// name; ending with COMMA + EMPTY leaves a trailing comma.
				writer.write(wl.getLineRef() + COMMA  
						+ wl.getPluId() + COMMA
						+ "0" + COMMA
						+ wl.getNetPrice().doubleValue() + COMMA 
						+ "0" + COMMA
						+ (stkmas.getCat7Id() == null || stkmas.getCat7Id().length() == 0 ? "0" : stkmas.getCat7Id()) + COMMA
						+ labelIndex + COMMA
						+ (stkmas.getWarrantyDuration() == null ? "0" : stkmas.getWarrantyDuration()) + COMMA 
						+ "0" + COMMA 
						+ "0" + COMMA 
						+ (BY_PIECE.equals(weight) ? "1" : "0") + COMMA  
						+ "0" + COMMA  
						+ "0" + COMMA  
						+ wl.getName() + COMMA  
						+ EMPTY);
				writer.write("\r\n");
			}
			writer.close();
			

			
			System.out.println("----transscaleFilePath:" + transscaleFilePath);
			// The DLL reads the scale list from TransScale.ini and returns a numeric code.
			int result = mtScaleEthApi.Transfer_Ethernet(transscaleFilePath);
			
			boolean doubleCheck = true;
			
			// Only codes 0 and 1 go on to read the result log; every other code returns at once
			// with TASK_STATUS set to the code as text, e.g. "9998" with "Invalid IP address".
			switch(result)
			{
			   case 0:
			   	  	doubleCheck = true;
			        break;
			   case 1:
			   	  	doubleCheck = true;
			        break;
			   case 9998:
					doubleCheck = false;
				   	returnMapping.put(TASK_STATUS, result + EMPTY);
				   	returnMapping.put(XML_CONTEXT, "Invalid IP address");
				    break;
			   case 9997:
					doubleCheck = false;
				   	returnMapping.put(TASK_STATUS, result + EMPTY);
				   	returnMapping.put(XML_CONTEXT, "Failed to open file");
				    break;
			   case 9996:
					doubleCheck = false;
				   	returnMapping.put(TASK_STATUS, result + EMPTY);
				   	returnMapping.put(XML_CONTEXT, "Failed to open file");
				    break;
			   case 9999:
					doubleCheck = false;
				   	returnMapping.put(TASK_STATUS, result + EMPTY);
				   	returnMapping.put(XML_CONTEXT, "user break");
				    break;
			   default:
					doubleCheck = false;
				   	returnMapping.put(TASK_STATUS, result + EMPTY);
				   	returnMapping.put(XML_CONTEXT, "unkown reason");
			}
			
			if(!doubleCheck)return returnMapping;
			
			String resultLogPath = JAVARUNPATH + System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR)
					+ "resultlog.ini";
			String errorMsg = EMPTY;

			// Blocks for up to about 100 seconds while waiting for the log file.
			Map<String, String> deviceToReMsgMapping = getDeviceToReMsgMapping(resultLogPath);
			// An existing log with no device=message line is reported as "Failed to transfer".
			if(deviceToReMsgMapping == null || deviceToReMsgMapping.isEmpty()
					){
				errorMsg = "Failed to transfer";
				returnMapping.put(TASK_STATUS, "Fail");
				returnMapping.put(XML_CONTEXT, errorMsg);
				return returnMapping;
			}
			
			// Non-SUCCEED devices are joined as key=message with commas, e.g. S2 "TIMEOUT" and S3
			// "ERR" give "S2=TIMEOUT,S3=ERR", in HashMap order rather than file order.
			for(String key : deviceToReMsgMapping.keySet()){
				String retMsg = deviceToReMsgMapping.get(key);
				if(!SUCCEED.equals(retMsg)){
					LOG.debug("----" + key + "=" + retMsg);
					if(errorMsg == null || EMPTY.equals(errorMsg)){
						errorMsg = key + "=" + retMsg;
					}else{
						errorMsg = errorMsg + COMMA + key + "=" + retMsg;
					}
				}
			}
			
			if(errorMsg != null && errorMsg.length() != 0){
				returnMapping.put(TASK_STATUS, "Fail");
				returnMapping.put(XML_CONTEXT, errorMsg);
				return returnMapping;
			}else{
				LOG.debug("----done----");
				returnMapping.put(TASK_STATUS, COMPLETE);
				returnMapping.put(XML_CONTEXT, COMPLETE);
				return returnMapping;
			}
		}catch(Throwable e){
			LOG.error("error update plu", e);
			try{
				if(writer != null)writer.close();
			}catch(IOException ioe){
			}
			return returnMapping;
		}
	}
	
	/**
	 * Checks for the file up to 20 times with a 5-second sleep after each miss; if it never
	 * appears, FileReader throws FileNotFoundException, which updatePlu's catch handles.
	 */
	private static Map<String, String> getDeviceToReMsgMapping(String fileNamePath) throws FileNotFoundException, IOException, InterruptedException{
		Map<String, String> deviceToReMsgMapping = new HashMap<String, String>();
		final int maxTimes = 20;
		int i = 0;
		File txtFile;
		// wait for the result log to be written by the transfer DLL
		do{
			txtFile = new File(fileNamePath);
			if(txtFile.exists())break;
			Thread.sleep(5000);
		}while(++i < maxTimes);
			
		BufferedReader bufferedReader = new BufferedReader(new FileReader(txtFile));
		String lineString = bufferedReader.readLine();
		while(lineString != null){
			lineString = lineString.replaceAll("\r\n", EMPTY).replaceAll("\n", EMPTY);
			if(lineString != null && !EMPTY.equals(lineString) && lineString.contains("=")){
				// Splits at the first '=', so "S1=a=b" gives device "S1" and message "a=b"; lines
				// without '=' are ignored and a repeated device keeps its last message.
				int position = lineString.indexOf("=");
				int length = lineString.length();
				String deviceId = lineString.substring(0, position);
				String msg = lineString.substring(position + 1, length);
				if(SUCCEED.equals(msg)){
					deviceToReMsgMapping.put(deviceId, SUCCEED);
				}else{
					deviceToReMsgMapping.put(deviceId, msg);
				}
			}			
			lineString = bufferedReader.readLine();
		}
		bufferedReader.close();
		return deviceToReMsgMapping;
	}
	
	
	/**
	 * Entries from this class are logged under DorratraApi's logger name.
	 */
	private static final Log LOG = LogFactory
	.getLog(DorratraApi.class);
	private static final String EMPTY = "";
	private static final String COMMA = ",";
	/**
	 * Compared against Stkmas weighing flags: 'Y' means by weight, 'A' by piece.
	 */
	private static final Character BY_WEIGHT = 'Y';
	private static final Character BY_PIECE = 'A';
	private static final String SYSTEM_PROPERTY_FILE_SEPARATOR = "file.separator";
	private static final String SYSTEM_PROPERTY_USER_DIR = "user.dir";
	private static final String USERDIRPATH = System.getProperty(SYSTEM_PROPERTY_USER_DIR);
	private static final File USERDIR = new File(USERDIRPATH);
	private static final String TEMPDIRPATH = USERDIR.getAbsolutePath();
	/**
	 * Fixed folder that holds both .ini inputs and the resultlog.ini written after the transfer.
	 */
	private static final String JAVARUNPATH = "D:\\EPBrowser\\Tools\\jre6\\bin";
	private static final String SUCCEED  = "SUCCEED";
	/**
	 * Static and shared by all calls; filled during each updatePlu call and read by its label
	 * choice.
	 */
	private static final Set<String> EMPTY_CAT7ID_SET = new HashSet<String>();

	/**
	 * Sends every scale and every weighing line in the database and prints the returned status
	 * map.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main(String[] args) throws IOException, FileNotFoundException, InterruptedException {
		List scales = LocalPersistence.getResultList(Weighingscalemas.class, "SELECT * FROM WEIGHINGSCALEMAS");
		List lines = LocalPersistence.getResultList(Weighingline.class, "SELECT * FROM WEIGHINGLINE");
		System.out.println(updatePlu(scales, lines));
	}
}
