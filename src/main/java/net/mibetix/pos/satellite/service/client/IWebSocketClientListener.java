/*
 * Callback contract through which a WebSocketClient hands each connection event (open, whole text
 * message, error, close) to its registered receivers.
 */
package net.mibetix.pos.satellite.service.client;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * Empfänger der Ereignisse eines WebSocketClient
 */
public interface IWebSocketClientListener {

  void processOpen(Session session);

  void processMessage(String message);

  void processError(Throwable t);

  void processClose(CloseReason reason);

}
