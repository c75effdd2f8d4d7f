package net.mibetix.pos.satellite.service.client;

public class WebSocketClient extends Thread {

  public WebSocketClient(String uri) {
  }

  public void addListener(IWebSocketClientListener listener) {
  }

  public void removeListener(IWebSocketClientListener listener) {
  }

  public void shutdown() {
  }

}
