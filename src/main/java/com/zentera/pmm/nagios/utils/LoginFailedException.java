/*
 * Unchecked-style failure thrown by NagiosHttpConnector when a request is rejected with 401, 403
 * or 407.
 */
package com.zentera.pmm.nagios.utils;

import com.zentera.pmm.core.PmmException;

public class LoginFailedException extends PmmException{

	private static final long serialVersionUID = 1L;

	public LoginFailedException(){
		super();
	}
	public LoginFailedException(String message){
		super(message);
	}
}
