/*
 * Stand-in for jManage's org.jmanage.core.auth.User (a modified jManage that no registry serves):
 * only the members the PMM code calls.
 */
package org.jmanage.core.auth;

public class User {
	private String username;
	private String plaintextPassword;

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPlaintextPassword(String plaintextPassword) {
		this.plaintextPassword = plaintextPassword;
	}

	public String getPlaintextPassword() {
		return plaintextPassword;
	}
}
