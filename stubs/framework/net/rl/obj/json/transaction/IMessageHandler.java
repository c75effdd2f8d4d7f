// Stand-in for the maker's JSON protocol: sends a text message to the WebSocket clients.
package net.rl.obj.json.transaction;

public interface IMessageHandler {

  void sendWSMessage(String message) throws Exception;

}
