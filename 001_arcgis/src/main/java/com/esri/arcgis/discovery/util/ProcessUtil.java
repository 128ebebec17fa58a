package com.esri.arcgis.discovery.util;

import com.esri.arcgis.portal.util.StringUtil;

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

public class ProcessUtil {
	public static final String APP_SERVER_NAME = "";
	private static final String[] strings;
	private static String pidsDir = null;

    public static void killProcessesFromPidFiles() throws Exception {
        String pidsDir = PathFinder.getPidsDir(false);
        File f = new File(pidsDir);
        try {
            File[] files = f.listFiles();
            List<String> listOfPIDsToTerminate = new ArrayList<String>();
            for (File file : files) {
        	String pId = null;
        	try {
		            // Some pid files hold the PID as their content, the others
		            // carry it in their file name.
		            if (file.getName().contains(strings[0])
		                    || file.getName().contains(strings[1])) {
		                pId = FileUtil.readFileAsString(file.getAbsolutePath());
		            } else {
		                if (StringUtil.normalize(file.getName(), StringUtil.LOWER)
		                        .endsWith(strings[3])) {
		                    pId = file.getName().replace(strings[6], "");
		                }
		            }
		            if (pId != null) {
		                listOfPIDsToTerminate.add(pId);
		                file.delete();
		            }
		        } catch (Exception e) {
		            throw e;
		        }
            
	        }
	        killPids(listOfPIDsToTerminate);
        } catch (Exception e) {
            throw e;
        }
        final String userName = System.getProperty(strings[2]);
        String javaProcessName = strings[4];
        if (OSUtil.isWindows())
            javaProcessName += strings[5];
        kill(javaProcessName, userName);
	}
    
    
	/**
	 * Kills the processes whose pid file content matches the given owner.
	 * 
	 * @param owner
	 *            content of the pid files whose processes are to be killed
	 * @throws Exception 
	 */
	public static void killProcessesFromPidFiles(String owner) throws Exception {
		String pidsDir = PathFinder.getPidsDir(false);
		File f = new File(pidsDir);
		File[] files = f.listFiles();
		for (File file : files) {
			String pId = FileUtil.readFileAsString(file.getAbsolutePath());
			try {
				if (pId.equalsIgnoreCase(owner)
						&& StringUtil.normalize(file.getName(), StringUtil.LOWER)
								.endsWith(strings[25])) {
					kill(Integer.parseInt(file.getName().replace(strings[26],
							"")), null);
					file.delete();
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}
    
    /**
     * Kills a running process given the processes name and owner
     * @param processName name of the process to kill
     * @param processOwner user whose processes are to be killed
     * @return exit code of the shutdown process
     * @throws Exception
     */
	public static int kill(String processName, String processOwner) throws Exception {
        int exitCode = 0;
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        ArrayList<String> args = new ArrayList<String>();
        if (OSUtil.isWindows()) {
            args.add(PathFinder.getArcGISHomeDir() + strings[19] + File.separator 
                    + strings[20]);
            args.add(strings[24]);
            args.add(processName);
            processBuilder.command(args);
            Process process = processBuilder.start();
            exitCode = process.waitFor();
        } else { 
            args.add(strings[23]);
            args.add(strings[21]);
            String psFormat = strings[22];
            if (processOwner != null) {
                psFormat += strings[18] + processOwner;
            }
            psFormat += " " + processName;
            args.add(psFormat);
            processBuilder.command(args);
            Process process = processBuilder.start();
            exitCode = process.waitFor();
        }
        return exitCode;
    }   
    
    
    private static int killPids(List<String> pIds) throws Exception {
        int exitCode = 0;
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        ArrayList<String> args = new ArrayList<String>();
        
        if (OSUtil.isWindows()) {
            String killPidsTool = PathFinder.getArcGISHomeDir()
                    + strings[13] + File.separator + strings[9];
            File toolFile = new File(killPidsTool);
            if (!toolFile.exists()) {
                return 0;
            }
            args.add(killPidsTool);
            args.add(strings[10]);
        } else {
            args.add(strings[12]);
            args.add(strings[11]);  
            args.add(strings[14]);      
        }
        for (String pId : pIds) {
            try {
                Integer.valueOf(pId);
                args.add(pId);
            } catch (NumberFormatException ex) {
                // not a numeric pid, skip it
            }
        }
        processBuilder.command(args);
        Process process = processBuilder.start();
        exitCode = process.waitFor();
        return exitCode;
    }

	public static int kill(int pId, String processOwner) throws Exception {
		int exitCode = 0;
		ProcessBuilder processBuilder = new ProcessBuilder();
		processBuilder.redirectErrorStream(true);
		processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		ArrayList<String> args = new ArrayList<String>();
		if (OSUtil.isWindows()) {
			String killPidsTool = PathFinder.getArcGISHomeDir() + strings[28]
					+ File.separator + strings[31];
			File toolFile = new File(killPidsTool);
			if (!toolFile.exists()) {
				return 0;
			}
			args.add(killPidsTool);
			args.add(strings[32]);
			args.add(String.valueOf(pId));
		} else {
			args.add(strings[33]);
			args.add(strings[29]);
			args.add(strings[30] + String.valueOf(pId));
			
		}
		processBuilder.command(args);
		Process process = processBuilder.start();
		exitCode = process.waitFor();
		return exitCode;
	}
     /**
     * Writes a pid file
     * @param content Content that will be written to the pid file.
     * @return The pid number
     * @throws Exception  any exception if encountered while creating/writing to a pid file
     */
    public static String writePidFile(String content) throws Exception {
        String pId = getProcessID();
        File pdPidFile = new File(pidsDir + File.separator + pId + strings[15]);
        try {
        	pdPidFile.createNewFile();
	        if (content != null && !content.equals("")) {
	            FileUtil.writeStringToFile(pdPidFile.getCanonicalPath(), content, true);
	        }
        } catch (Exception e) {
            throw e;
        }
        return pId;
    }
    
    public static boolean deletePidFile() {
    	String pId = getProcessID();
    	File pdPidFile = new File(pidsDir + File.separator + pId + strings[27]);
		if (pdPidFile.exists())
	    	return pdPidFile.delete();
        return true;
    }
    
    public static String getProcessID() {
    	RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String processName = runtime.getName();
        if (processName != null)
        	return processName.split("", 0)[0]; // keep only the leading part of the runtime name
		return processName;
    }

    /**
     * Executes a process.
     * 
     * @param builderPath - working directory of the process.
     * @param execPath - exe to run.
     * @param processArgs - array of arguments to be passed to the exe.
     * @return Returns the pipe copying the process output.
     * @throws Exception 
     */
    public static Pipe execProcess(String builderPath, String execPath, String[] processArgs) throws Exception {
        return execProcess(builderPath, execPath, processArgs, true);
    }
     
    /**
     * Executes a process.
     * 
     * @param builderPath - working directory of the process.
     * @param execPath - exe to run.
     * @param processArgs - array of arguments to be passed to the exe.
     * @param daemon - whether the output pipe thread is a daemon thread.
     * @param outputWriter - output writer to get process output
     * @return Returns the pipe copying the process output.
     * @throws Exception 
     */
    public static Pipe execProcess(String builderPath, String execPath,
            String[] processArgs, boolean daemon, OutputStream outputWriter) throws Exception {
        Process process;
        ProcessBuilder processBuilder = generateShellProcessBuilder(builderPath, 
                execPath, processArgs);
        process = processBuilder.start();
        Pipe outputPipe = new Pipe(process.getInputStream(), outputWriter);
        outputPipe.setDaemon(daemon);
        outputPipe.start();
        return outputPipe;
    }
    /**
     * Executes a process.
     * 
     * @param builderPath - working directory of the process.
     * @param execPath - exe to run.
     * @param processArgs - array of arguments to be passed to the exe.
     * @param daemon - whether the output pipe thread is a daemon thread.
     * @return Returns the pipe copying the process output.
     * @throws Exception 
     */
    public static Pipe execProcess(String builderPath, String execPath,
            String[] processArgs, boolean daemon) throws Exception {
        Process process;
        ProcessBuilder processBuilder = generateShellProcessBuilder(builderPath, execPath,
                processArgs);
        process = processBuilder.start();
        Pipe outputPipe = new Pipe(process.getInputStream(), System.out);
        outputPipe.setDaemon(daemon);
        outputPipe.start();
        return outputPipe;
    }

     /**
     * Generates ProcessBuilder given the working directory, the exe to run
     * and array of arguments to be passed to the exe.
     * 
     * @param builderPath - working directory of the process.
     * @param execPath - exe to run.
     * @param processArgs - array of arguments to be passed to the exe.
     * @return Returns generated ProcessBuilder object.
     */
    public static ProcessBuilder generateShellProcessBuilder(String builderPath, String execPath,
            String[] processArgs) {
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.directory(new File(builderPath));
        processBuilder.redirectErrorStream(true);
        List<String> args = new ArrayList<String>();
        try {
        if (OSUtil.isWindows()) {
            args.add(strings[8]);
            args.add(strings[7]);
            args.add(execPath);
        } else {
            args.add(execPath);
        }
        if (processArgs != null) {
            for (String arg : processArgs) {
                args.add(arg);
            }
        }
        processBuilder.command(args);
        } catch (NumberFormatException nfe) {
            throw nfe;
        }
        return processBuilder;
    }

    /**
     * Executes a process.
     * 
     * @param processBuilder - process builder.
     */
    public static void waitForProcessExec(ProcessBuilder processBuilder) throws IOException, InterruptedException {
        Process process = processBuilder.start();
        Pipe consoleOutputPipe = new Pipe(process.getInputStream(), System.out);
        consoleOutputPipe.start();
        process.waitFor();
    }

    /**
     * Executes a process.
     * 
     * @param processBuilder - process builder.
     * @param outputWriter - output writer to get process output
     */
    public static void waitForProcessExec(ProcessBuilder processBuilder, OutputStream outputWriter) throws IOException, InterruptedException {
        Process process = processBuilder.start();
        Pipe consoleOutputPipe = new Pipe(process.getInputStream(), outputWriter);
        consoleOutputPipe.start();
        process.waitFor();
    }

    /**
     *  runs a command and returns an int value
     * @param commandString command string
     * @param defaultVal default value to return if exception occurs
     * @return the first output line parsed as an int, or defaultVal
     */
    public static int runIntCommand(String[] commandString, int defaultVal) {
        int returnVal = defaultVal;
        Process process;
        try {
            process = Runtime.getRuntime().exec(commandString);
            InputStream in = process.getInputStream();
            InputStreamReader inRead = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(inRead);
            String result = br.readLine();
            process.waitFor();
            br.close();
            returnVal = Integer.parseInt(result);
        } catch (Exception e) {
            //ToDo: log message
        }
        return returnVal;
    }

    private static class LineReader extends Thread {
        InputStream stream;
        String label;
        private List<String> lines = new ArrayList<String>();


        LineReader(InputStream stream, String label) {
            this.stream = stream;
            this.label = label;
        }

        public List<String> getLines() {
            return lines;
        }

        @Override
        public void run() {
            BufferedReader buff = null;
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                buff = new BufferedReader(inputStreamReader);
                String line = null;
                while ((line = buff.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                //TO-DO: log message
            } finally {
                try {
                    if (buff != null) {
                        buff.close();
                    }
                } catch (IOException ignore) {
                    //TO-DO: Log message
                }
            }
        }
    }

    /**
     *  runs a command and returns a string value
     * @param commandString command string
     * @return the output and error lines of the command, or an empty string
     */
    public static String runCommand(String commandString) {
        String returnVal = "";
        Process process;
        try {
            process = Runtime.getRuntime().exec(commandString);
            InputStream in = process.getErrorStream();
            LineReader errStream = new LineReader(in, strings[16]);
            LineReader inStream = new LineReader(process.getInputStream(), strings[17]);

            errStream.start();
            inStream.start();

            process.waitFor();
            errStream.join();
            inStream.join();

            List<String> result = inStream.getLines();
            result.addAll(errStream.getLines());

            returnVal = (result.size() > 0) ? result.toString() : "";

        } catch (Exception e) {
            //TO-DO: Log message
        }
        return returnVal;
    }
    
    
    static {
		strings = new String[34];
		strings[0] = strings[1] = "";
		strings[2] = "";
		strings[3] = strings[25] = strings[15] = strings[27] = "";
		strings[5] = strings[20] = strings[13] = strings[9] = strings[31] = strings[28] = strings[9] = strings[30] =strings[11] = strings[15] = strings[27] = "";
		strings[4] = strings[17] = strings[22] = "";
		strings[6] = strings[7] = strings[8] = strings[10] = strings[12] = strings[24] = strings[29] = strings[33] = strings[32] = "";
		strings[14] = strings[18] = "";
		strings[16] = "";
		strings[19] = "";
		strings[23] = strings[12] = strings[11] = "";
		strings[21] = "";
		strings[26] = "";

		try {
			pidsDir = PathFinder.getPidsDir(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
