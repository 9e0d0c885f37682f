/*
 * Checked exception whose toString returns only the stored message, without the class name prefix.
 */
package com.obrinex.sdk.configuration;

public class InvalidSettingsException extends Exception 
{
	private static final long serialVersionUID = 1L;
	private String exceptionMsg = "";
	
	public InvalidSettingsException (String msg) 
	{
		exceptionMsg = msg;
	}
	
	public String toString() 
	{
		return exceptionMsg;
	}
}
