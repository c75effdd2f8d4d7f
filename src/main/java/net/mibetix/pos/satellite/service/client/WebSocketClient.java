/*
 * Keeps a WebSocket connection to one server URI alive on its own thread and reconnects until
 * shutdown is called. The run loop connects, then waits on a shared lock until the session ends or
 * the stop flag is set. A fresh inner Endpoint per attempt relays open, message, error and close
 * events to the listeners, and wakes the loop when the connection closes. After each connection
 * ends or fails, the loop pauses up to five seconds before retrying. shutdown sets the flag and
 * notifies the lock, so either wait returns at once.
 */
package net.mibetix.pos.satellite.service.client;

import java.net.URI;
import java.util.Vector;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * WebSocket-Verbindung zu einem Server, die bis zum shutdown immer wieder aufgebaut wird
 */
public class WebSocketClient extends Thread {

  private String uri;

  /**
   * Vector makes add and remove synchronized. Events are dispatched over an array snapshot from
   * getListeners, so listeners may be added or removed while a dispatch is running.
   */
  private Vector<IWebSocketClientListener> listeners = new Vector<IWebSocketClientListener>();

  /**
   * Monitor shared by run, shutdown and ClientEndpoint.onClose; every wait and notify in this
   * class goes through it.
   */
  private Object lock = new Object();

  /**
   * Volatile so that the value set by shutdown on another thread is seen by the loop conditions in
   * run.
   */
  private volatile boolean stop;

  public WebSocketClient(String uri) {
    this.uri = uri;
  }

  public void addListener(IWebSocketClientListener listener) {
    this.listeners.add(listener);
  }

  public void removeListener(IWebSocketClientListener listener) {
    this.listeners.remove(listener);
  }

  /**
   * Verbinden, warten solange die Verbindung offen ist, nach Abbruch kurz warten und neu verbinden
   */
  @Override
  public void run() {
    WebSocketContainer container = ContainerProvider.getWebSocketContainer();
    while (!this.stop) {
      // A new endpoint per attempt, so its closed flag starts false for each connection.
      ClientEndpoint endpoint = new ClientEndpoint();
      try {
        Session session = container.connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(),
            new URI(this.uri));
        synchronized (this.lock) {
          // The loop re-checks after every wake-up, so spurious wake-ups do no harm. It also
          // leaves the wait once the session reports it is no longer open.
          while (!this.stop && !endpoint.closed && session.isOpen()) {
            this.lock.wait();
          }
        }
        // The session is closed here only on shutdown; a session the server closed needs nothing
        // more.
        if (this.stop) {
          session.close();
        }
      }
      catch (Exception cause) {
        // Connect failures, such as a malformed URI or an unreachable server, reach the listeners
        // as errors, and the loop retries after the pause.
        for (IWebSocketClientListener listener : this.getListeners()) {
          listener.processError(cause);
        }
      }
      synchronized (this.lock) {
        // No pause once shutdown has run, so the thread ends without the 5 s delay; a notifyAll
        // from shutdown also cuts a running pause short.
        if (!this.stop) {
          try {
            this.lock.wait(5000);
          }
          catch (InterruptedException e) {
          }
        }
      }
    }
  }

  /**
   * Beenden: Schleife stoppen, offene Verbindung schließen
   */
  public void shutdown() {
    this.stop = true;
    synchronized (this.lock) {
      this.lock.notifyAll();
    }
  }

  private IWebSocketClientListener[] getListeners() {
    return this.listeners.toArray(new IWebSocketClientListener[0]);
  }

  /**
   * Reicht die Ereignisse der Verbindung an die Listener weiter
   */
  private class ClientEndpoint extends Endpoint {

    private boolean closed;

    @Override
    public void onOpen(Session session, EndpointConfig config) {
      session.addMessageHandler(new MessageHandler.Whole<String>() {
        @Override
        public void onMessage(String message) {
          for (IWebSocketClientListener listener : WebSocketClient.this.getListeners()) {
            listener.processMessage(message);
          }
        }
      });
      for (IWebSocketClientListener listener : WebSocketClient.this.getListeners()) {
        listener.processOpen(session);
      }
    }

    @Override
    public void onError(Session session, Throwable t) {
      for (IWebSocketClientListener listener : WebSocketClient.this.getListeners()) {
        listener.processError(t);
      }
    }

    @Override
    public void onClose(Session session, CloseReason reason) {
      for (IWebSocketClientListener listener : WebSocketClient.this.getListeners()) {
        listener.processClose(reason);
      }
      // closed is set under the lock so that the wait condition in run sees it. The notify then
      // wakes the loop, which pauses and reconnects.
      synchronized (WebSocketClient.this.lock) {
        this.closed = true;
        WebSocketClient.this.lock.notifyAll();
      }
    }

  }

}
