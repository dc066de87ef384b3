/*
 * Grizzly client container that opens each client socket as a WebLoadClientSocket with one fixed
 * timeout and connects it at once.
 */
package org.glassfish.tyrus.container.grizzly.client;

import java.io.IOException;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.DeploymentException;

import org.glassfish.tyrus.spi.ClientEngine;

public class WebLoadClientContainer extends GrizzlyClientContainer {
	/**
	 * Timeout value handed to every WebLoadClientSocket this container creates.
	 */
	private static final long CLIENT_SOCKET_TIMEOUT = 30000;

	public void openClientSocket(ClientEndpointConfig cec,
			Map<String, Object> properties, ClientEngine clientEngine)
			throws DeploymentException, IOException {
		final WebLoadClientSocket clientSocket = new WebLoadClientSocket(
				CLIENT_SOCKET_TIMEOUT, clientEngine, properties);
		// Any exception from connect reaches the caller of openClientSocket.
		clientSocket.connect();
	}
}
