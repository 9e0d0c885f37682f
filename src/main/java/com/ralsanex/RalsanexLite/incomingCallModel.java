/*
 * Serializable holder for an incoming call's contact name, address and integer call type, set once
 * by a constructor and read back through getters.
 */
package com.ralsanex.RalsanexLite;

import java.io.Serializable;

public class incomingCallModel implements Serializable {
	private String mContactName = null;
	private String mContactAddress = null;
	private int mCallType;
	
	/**
	 * The default model has a null name and address and call type 0.
	 */
	public incomingCallModel() {
		mContactName = null;
		mContactAddress = null;
		mCallType = 0;
	}
	
	// incoming call model with contact name
	public  incomingCallModel(String contactName, String contactAddress, int callType ) {
		mContactName = contactName;  
		mContactAddress = contactAddress;
		mCallType = callType;
	}
	
	public String getName() {
		return mContactName;
	}
	
	public String getAddress() {
		return mContactAddress;
	}
	
	public int getCallType(){
		return mCallType;
	}
	
}
