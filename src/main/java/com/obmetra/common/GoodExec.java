/*
 * Runs a command line through the platform's command interpreter and captures its stdout and
 * stderr text on two reader threads. The exit code and both outputs are kept in fields for the
 * getters. Each exec call first resets them through discard, so the getters reflect only the
 * latest run.
 */
package com.obmetra.common;

import java.io.IOException;
import java.util.logging.Level;

public class GoodExec
{
	/**
	 * Stays -1 when the process cannot be started or waitFor is interrupted.
	 */
	int m_iExitVal = -1;
	String m_stderr = null;
	String m_stdout = null;

	public void discard()
	{
		m_iExitVal = -1;
		m_stderr = null;
		m_stdout = null;
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings({"DE", "DLS", "REC"})
	public int exec(String cmd)
	{
		StringBuffer stderr = new StringBuffer();
		StringBuffer stdout = new StringBuffer();

		discard();

		try
		{
			String systemCmd = null;
			String osName = System.getProperty("os.name");

			LogUtils.getLogger().finest("osName = " + osName);

			// Names such as "Windows 95" get command.com, other Windows versions get cmd.exe, and
			// everything else runs the string directly, split on whitespace by Runtime.exec.
			if (osName.startsWith("Windows 9"))
			{
				systemCmd = "command.com /C " + cmd;  
			}
			else
				if (osName.startsWith("Windows"))
				{
					systemCmd = "cmd.exe /C " + cmd;   
				}
				else
				{
					systemCmd = cmd;
				}

			LogUtils.getLogger().finest("systemCmd = " + systemCmd);

			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(systemCmd);
			// Nothing is written to the command, so it reads end of input rather than waiting.
			proc.getOutputStream().close();

			// any error message?
			StreamGobbler errorGobbler = new 
			StreamGobbler("stderr", 
					proc.getErrorStream(), stderr);            

			// any output?
			StreamGobbler outputGobbler = new 
			StreamGobbler("stdout", 
					proc.getInputStream(), stdout);

			// kick them off
			errorGobbler.start();
			outputGobbler.start();

			try
			{
				m_iExitVal = proc.waitFor();
			}

			catch(Exception e) {
			}

			try
			{
				// Each join waits at most one second, so a reader that never finishes cannot block
				// exec indefinitely.
				errorGobbler.join(1000);
			}
			catch(Exception e) {}

			try
			{
				outputGobbler.join(1000);
			}
			catch(Exception e) {}

			synchronized(errorGobbler) {
				LogUtils.getLogger().finest("errorGobbler done");
			}

			synchronized(outputGobbler) {
				LogUtils.getLogger().finest("outputGobbler done");
			}
		}
		catch(IOException e) {
			LogUtils.getLogger().log(Level.SEVERE, "exec exceptioned", e);
		}

		// Set even after an IOException, giving empty strings rather than null.
		m_stderr = stderr.toString();
		m_stdout = stdout.toString();

		return m_iExitVal;
	}

	public int getExitCode()
	{
		return m_iExitVal;
	}

	public String getStderr()
	{
		return m_stderr;
	}

	public String getStdout()
	{
		return m_stdout;
	}
}
