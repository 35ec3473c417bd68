/*
 * Splits a comma-separated extension list, trims each entry and adds a leading dot where one is
 * missing. For example "txt, .log,,zip" gives ".txt", ".log", "" and ".zip".
 */
package com.jaltatia.vsp.webconsole.util.patch;

public class FileExtParser {
	
	public static String[] parse(String fileExts) {
		
		String[] fileExtArray = fileExts.split(",");
		if(fileExtArray != null ){
			for(int i=0;i<fileExtArray.length;i++){
				fileExtArray[i] = fileExtArray[i].trim();
				if(fileExtArray[i] != null && !fileExtArray[i].startsWith(".") && fileExtArray[i].trim().length()>0){
					fileExtArray[i] = "." + fileExtArray[i];
				}
			}
		}
		
		return fileExtArray;
	}

}
