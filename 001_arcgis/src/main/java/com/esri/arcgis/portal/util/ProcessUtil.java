package com.esri.arcgis.portal.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for executing processes and managing pid files.
 */
public class ProcessUtil {
	
	// Encoded string table, decoded once at class load.
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	private static String pidsDir;
	
	
	static {
		pidsDir = null;
		try {
			pidsDir = PathFinder.getPidsDir(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * XORs each character with a rotating five-value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 40;
					break;
				default:
					key = 82;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	
	/**
	 * Gets the ID of this process.
	 * 
	 * @return - The process id.
	 */
	public static String getProcessID() {
		
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		String jvmName = runtimeMXBean.getName();
		
		try {
			return (jvmName != null) ? jvmName.split("", 0)[0] : jvmName;
		} catch (java.lang.NumberFormatException e) {
			throw e;
		}
	}
	
	
	/**
	 * Creates a file with the current process ID as the name.<br>
	 * Note: If {@code text} is null or an empty String, no information will be written to the file.
	 * 
	 * @param text - Optional; additional text to write to the file.
	 * @return The process id.
	 * @throws Exception 
	 */
	public static String writePidFile(String text) throws Exception {
		
		String PID = getProcessID();
		
		File file = new File(pidsDir + File.separator + PID + STRINGS[31]);
		try {
			
			file.createNewFile();
			
			if (null == text || text.equals("")) return PID;
			
			FileUtil.writeStringToFile(file.getCanonicalPath(), text, true);
		} catch (Exception e) {
			throw e;
		}
		return PID;
	}
	
	
	
	/**
	 * Removes the pid file for this process from the pids directory.
	 * 
	 * @return - True if the pid file was deleted or did not exist, false otherwise
	 */
	public static boolean deletePidFile() {
		boolean fileDeleted = false;
		String PID = getProcessID();

		File file = new File(pidsDir + File.separator + PID + STRINGS[8]);
		try {
			if (file.exists()) {				
				fileDeleted = file.delete();
			} else {
				fileDeleted = true;
			}
		} catch (java.lang.NumberFormatException e) {
			throw e;
		}

		return fileDeleted;
	}


	/**
	 * Executes a command line statement and pipes the output.
	 * This method will execute the statement asynchronously and return the 
	 * Pipe object. The Pipe may be used to retrieve the output from the process
	 * once it is complete.
	 * <b>Note:</b> The stream will be redirected to <code>ostream</code>.
	 * 
	 * @param homeDirPath - The absolute path under which the program is installed.
	 * @param progName - The name of the program.
	 * @param args - Arguments that will be passed to the program.
	 * @param makeDaemon - <code>True</code> indicates that process pipes should run as daemon threds,
	 *                     <code>False</code> indicates otherwise.
	 * @param ostream - The stream that receives the process output.
	 * @return the Pipe object containing output.
	 * @throws Exception
	 */

	public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon, OutputStream ostream) throws Exception {	
		Process process = generateShellProcessBuilder(homeDirPath, progName, args).start();
		
		Pipe pipe = new Pipe(process.getInputStream(), ostream);
		pipe.setDaemon(makeDaemon);
		pipe.start();
		
		return pipe;
	}
	
	
	/**
	 * Executes a command line statement and pipes the output.
	 * This method will execute the statement asynchronously and return the 
	 * Pipe object. The Pipe may be used to retrieve the output from the process
	 * once it is complete.
	 * <b>Note:</b> The stream will be redirected to <code>System.out</code>.
	 * 
	 * @param homeDirPath - The absolute path under which the program is installed.
	 * @param progName - The name of the program.
	 * @param args - Arguments that will be passed to the program.
	 * @param makeDaemon - <code>True</code> indicates that process pipes should run as daemon threds,
	 *                     <code>False</code> indicates otherwise.
	 * @return the Pipe object containing output.
	 * @throws Exception
	 */
	public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon) throws Exception {	
		Process process = generateShellProcessBuilder(homeDirPath, progName, args).start();
		
		// Create pipe and redirect standard stream to System.out.
		Pipe pipe = new Pipe(process.getInputStream(), System.out);     
		pipe.setDaemon(makeDaemon);
		pipe.start();
		
		return pipe;
		
	}
	
	
	/**
	 * Executes a command line statement and pipes the output.
	 * This method will execute the statement asynchronously and return the 
	 * Pipe object. The Pipe may be used to retrieve the output from the process
	 * once it is complete.
	 * <b>Note:</b> The stream will be redirected to <code>System.out</code>.
	 * 
	 * @param homeDirPath - The absolute path under which the program is installed.
	 * @param progName - The name of the program.
	 * @param args - Arguments that will be passed to the program.
	 * @return the Pipe object containing output.
	 * @throws Exception
	 */
	public static Pipe execProcess(String homeDirPath, String progName, String[] args) throws Exception {
		return execProcess(homeDirPath, progName, args, true);
	}
	
	
	/**
	 * Generates a ProcessBuilder that runs the given program with its arguments.
	 * 
	 * @param frameworkDirPath - Working directory of the process.
	 * @param progName - The name of the program.
	 * @param args - The arguments passed to the program.
	 * @return the ProcessBuilder instance.
	 */
	public static ProcessBuilder generateShellProcessBuilder(String frameworkDirPath, String progName, String[] args) {
		
		ProcessBuilder  pb = new ProcessBuilder();
		pb.directory(new File(frameworkDirPath));
		pb.redirectErrorStream(true);
		
		List<String> command = new ArrayList<String>();
		
		if (OSUtil.isWindows()) {
			command.add(STRINGS[10]);
			command.add(STRINGS[9]);
			command.add("");
			command.add(progName);
		}
		else {
			command.add(progName);
		}
		
		if (args != null)
		for (String arg : args) {
			command.add(arg);
		}
		
		if (OSUtil.isWindows()) {
			command.add("");
		}
		
		pb.command(command);
			
		return pb;
	}
	
	
	
	/**
	 * This method is used to spawn a process and wait for the process 
	 * to finish. 
	 * @param pb The ProcessBuilder configured with the proper process to run.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void waitForProcessExec(ProcessBuilder pb) throws IOException, InterruptedException {
		
		Process process = pb.start();
		// Create pipe and redirect standard stream to System.out.
		Pipe pipe = new Pipe(process.getInputStream(), System.out);
		pipe.start();       
		process.waitFor(); 
	}
	
	
	public static Process waitForProcessExec(ProcessBuilder pb, OutputStream ostream) throws IOException, InterruptedException {
		
		Process process = pb.start();
		Pipe pipe = new Pipe(process.getInputStream(), ostream);
		pipe.start();       
		process.waitFor(); 
		
		return process;
	}
	
	
	/**
	 * Reads the files in the pids directory and attempts 
	 * to kill the associated running processes.
	 * @throws Exception 
	 */
	public static void killProcessesFromPidFiles() throws Exception {
		
		String pidsDir = PathFinder.getPidsDir(false);
		
		File[] files = new File(pidsDir).listFiles();
		
		List<String> pids = new ArrayList<String>();
		
		for (File file : files) {
			
			String pidStr = null;
			try {
				if (file.getName().contains(STRINGS[21]) || file.getName().contains(STRINGS[17])) {
					pidStr = FileUtil.readFileAsString(file.getAbsolutePath());
				} else if (StringUtil.normalize(file.getName(), StringUtil.LOWER).endsWith(STRINGS[20])) {
					pidStr = file.getName().replace(STRINGS[16], "");
				}
				
				if (pidStr != null) {
					pids.add(pidStr);
					file.delete();
				}
			} catch (Exception e) {
				throw e;
			}	
		}
		
		killProcesses(pids);
		
		String owner = System.getProperty(STRINGS[19]);
		String processName = STRINGS[15];
		if (OSUtil.isWindows())
			processName += STRINGS[18];
		
		kill(processName, owner);
	}
	
	
	/**
	 * Spawns a process that terminates the given list of process ids.
	 * @param pids - The process ids to kill.
	 * @return The exit code of the spawned process.
	 * @throws Exception 
	 */
	private static int killProcesses(List<String> pids) throws Exception {
		try {
			if (pids.size() <= 0) return 0;
		} catch (NumberFormatException e) {
			throw e;
		}
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		List<String> command = new ArrayList<String>();
		
		String killArgs = "";
		if (OSUtil.isWindows()) {
			String killToolPath = PathFinder.getFrameworkDir() + File.separator + STRINGS[38] + File.separator + STRINGS[35];
			
			try {
				if ( ! new File(killToolPath).exists() ) return 0;
			} catch (java.lang.NumberFormatException e) {
				throw e;
			}
			
			command.add(killToolPath);
			command.add(STRINGS[33]);
			command.add(STRINGS[37]);
			command.add(STRINGS[36]);			
		} else {
			command.add(STRINGS[34]);
			command.add(STRINGS[39]);
			killArgs = STRINGS[32];
		}
		
		for (String pid : pids) {
			try {
				// Non-numeric ids are skipped.
				Integer.valueOf(pid);
				if (OSUtil.isWindows()) {
					command.add(pid);
				} else {
					killArgs += " " + pid;
				}
			} catch (java.lang.NumberFormatException e) {}
		}
		
		if ( ! OSUtil.isWindows() ) {
			command.add(killArgs);
		}
		
		pb.command(command);
		return pb.start().waitFor();
	}
	
	
	/**
	 * Kills the processes with the given name.
	 * @param processName - The name of the process to kill.
	 * @param user - The owner of the process; may be null.
	 * @return The exit code of the spawned process.
	 * @throws Exception 
	 */
	public static int kill(String processName, String user) throws Exception {
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		List<String> command = new ArrayList<String>();
		String posixKillStr = "";
		
		if (OSUtil.isWindows()) {
			
			String killToolPath = PathFinder.getFrameworkDir() + File.separator + STRINGS[24] + File.separator + STRINGS[23];
			try {
				if ( ! new File(killToolPath).exists() ) return 0;
			} catch (Exception e) {
				throw e;
			}
			
			command.add(killToolPath);
				command.add(STRINGS[29]);
				command.add(STRINGS[25]);
				command.add(STRINGS[28]);
				command.add(processName);
		} else {
			command.add(STRINGS[26]);
			command.add(STRINGS[22]);
			posixKillStr = STRINGS[27];
			if (user != null) {
				posixKillStr += STRINGS[30] + user;
			}
			
			posixKillStr += " " + processName;
			command.add(posixKillStr);
		}
		
		pb.command(command);
		return pb.start().waitFor();
		
	}
	
	
	public static int kill(int pid, String user) throws Exception {
				
		ProcessBuilder pb = new ProcessBuilder();
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		List<String> command = new ArrayList<String>();
		if (OSUtil.isWindows()) {
			String killToolPath = PathFinder.getFrameworkDir() + File.separator + STRINGS[4] + File.separator + STRINGS[6];
			
			try {
				if ( ! new File(killToolPath).exists() ) return 0;
			} catch (Exception e) {
				throw e;
			}
			command.add(killToolPath);
			command.add(STRINGS[7]);
			command.add(STRINGS[5]);
			command.add(STRINGS[3]);
			command.add(String.valueOf(pid));	
		} else {
			command.add(STRINGS[0]);
			command.add(STRINGS[2]);
			String posixKill = STRINGS[1] + String.valueOf(pid) + "";
			command.add(posixKill);
		}
		
		pb.command(command);
		return pb.start().waitFor();
	}
	
	
	/**
	 * Kills the processes whose pid file in the pids directory contains 
	 * the given service name, and removes those pid files.
	 * @throws Exception 
	 */
	public static void killProcessesFromPidFiles(String serviceName) throws Exception {
		
		File pidsDir = new File(PathFinder.getPidsDir(false));
		if ( ! pidsDir.exists() ) return;
		
		File[] files = new File(PathFinder.getPidsDir(false)).listFiles();
		
		for (File file : files) {
			
			String service = FileUtil.readFileAsString(file.getAbsolutePath());
			
			try {
				if (StringUtil.normalize(service, StringUtil.UPPER).equalsIgnoreCase(StringUtil.normalize(serviceName, StringUtil.UPPER))) {
					
					// The process id is the file name without its suffix.
					if  (StringUtil.normalize(file.getName(), StringUtil.LOWER).endsWith(STRINGS[14])) {
						String pidStr = file.getName().replace(STRINGS[13], "");
						int pid = Integer.parseInt(pidStr);
						
						kill(pid, null);
						try {
							file.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				throw e;
			}	
			
		}
	}	
	
	
	public static int runIntCommand(String[] commandLine, int defaultValue) {
		try {
			Process p = Runtime.getRuntime().exec(commandLine);
			InputStream in = p.getInputStream();
			InputStreamReader inr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(inr);
			String tmp = br.readLine();
			p.waitFor();
			br.close();
			return Integer.parseInt(tmp);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	
	public static String runCommand(String commandLine) {
		try {
			Process p = Runtime.getRuntime().exec(commandLine);
			StreamLinesThread stderr = new StreamLinesThread(p.getErrorStream(), STRINGS[11]);
			StreamLinesThread stdinput = new StreamLinesThread(p.getInputStream(), STRINGS[12]);
			stderr.start();
			stdinput.start();
			p.waitFor();
			stderr.join();
			stdinput.join();
			List<String> lines = stdinput.getLines();
			try {
				lines.addAll(stderr.getLines());
			} catch (Exception e) {
				throw e;
			}
			return lines.size() > 0 ? lines.toString() : "";
		} catch (Exception e) {
			return "";
		}
	}

	
	private static class StreamLinesThread extends Thread {
		InputStream stream;
		String name;
		private List<String> lines = new ArrayList<String>();
		
		StreamLinesThread(InputStream stream, String name) {
			this.stream = stream;
			this.name = name;
		}
		
		public List<String> getLines() {return lines;} 
		
		public void run() {
			BufferedReader br = null;
		      try {
		        InputStreamReader isr = new InputStreamReader(stream);
		        br = new BufferedReader(isr);
		        String line = null;
		        while ( (line = br.readLine()) != null) {
		        	lines.add(line);
		        }
		    } catch (IOException ioe) {
		    } finally {
		    	try {
		    		if (br != null) br.close();
		    	} catch (IOException e) {/*already closed*/}
		    }
		}
	}

	
}
