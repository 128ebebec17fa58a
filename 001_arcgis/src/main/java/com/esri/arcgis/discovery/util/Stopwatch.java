package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Useful for getting consistent timing results for a block of code
 *
 */
public class Stopwatch {
   private long startTime = 0;
   private long stopTime = 0;	
   
   private class Entry{
	  protected String msg;
	  protected long elapsedTime;
   }
   
   private ArrayList <Entry> entries = new ArrayList <Entry>();

   // XOR-masked string table, decoded at class load
   private static final String[] STRINGS = { decode(""), decode("") };

   private static String decode(String s) {
	  char[] chars = s.toCharArray();
	  for (int i = 0; i < chars.length; i++) {
		  int key;
		  switch (i % 5) {
			  case 0: key = 5; break;
			  case 1: key = 120; break;
			  case 2: key = 83; break;
			  case 3: key = 112; break;
			  default: key = 24; break;
		  }
		  chars[i] = (char) (chars[i] ^ key);
	  }
	  return new String(chars).intern();
   }
 
	/**
	 * Start time in Milliseconds
	 */
   public void startMillis(){
   	stopTime = 0;
   	startTime = System.currentTimeMillis();
   }
   
	/**
	 * Stop time in Milliseconds
	 */
   public void stopMillis(){
   	stopTime = System.currentTimeMillis();
   }
 
	/**
	 * Start time in Nanoseconds
	 */
   public void startNano(){
   	stopTime = 0;
   	startTime = System.nanoTime();
   }
   
	/**
	 * Stop time in Nanoseconds
	 */
   public void stopNano(){
   	stopTime = System.nanoTime();
   }
   
	/**
	 * reset & clears entries
	 */  
   public void reset(){
	stopTime = 0;
	startTime = 0;  	
	entries.clear();
   }   
   
   /**
    * method to get elapsed time simple in the unit you want 
    */
   public long elapsedTime(){
   	return stopTime - startTime;
   }
  
   /**
    * elapsed time as a readable string
    */
   public String prettyElapsedTime(){
	  long milis = stopTime - startTime;
	  return milis+STRINGS[1]+TimeUnit.MILLISECONDS.toMinutes(milis)+STRINGS[0];
  }
   
  
   public void printElapsedTime(String msg){
	   System.out.println(msg+" "+(stopTime - startTime)+"");
   }
   
   public void storeElapsedTime(String msg){
	   Entry entry = new Entry();
	   entry.msg = msg;
	   entry.elapsedTime = (stopTime - startTime);
	   entries.add(entry);
   }
   
   public void printStoredValues(){
	   System.out.println();
	   for(Entry entry : entries){
		   System.out.println(entry.msg+" "+entry.elapsedTime+"");
	   }
   }

   public double avgOfStoredValues(){
	   if(entries.size()==0){ return 0; }
	   long sum = 0;
	   long size = entries.size();
	   for(Entry entry : entries){
		   sum = sum + entry.elapsedTime;
	   }
	   return (double) sum / size;
   }
   
}
