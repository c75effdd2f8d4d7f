package net.mibetix.pos.satellite.service;

import java.util.Date;
import java.util.HashSet;
import java.util.TreeMap;

import net.rl.obj.json.transaction.IMessageHandler;
import net.rl.obj.json.transaction.ISalesInvLockHandler;

/**
 * Locking von Bons
 */
public class BonLock implements ISalesInvLockHandler {


	private TreeMap<String, LockElement> locks = new TreeMap<String, LockElement>();

	private IMessageHandler messageHandler;

	/**
	 * Holds the owning session and the last touch time; lastAccessTs drives removeLocks, so every
	 * path that stores an element also sets it.
	 */
	private class LockElement {
		private String sessionId;
		private Integer salesInvId;
		private String id;
		private Date lastAccessTs;

	}

	/**
	 * Locks zurücksetzen
	 */
	public void cleanup() {

		synchronized (this.locks) {
			this.locks.clear();
		}
	}

	/**
	 * Erzeugung Key
	 * 
	 * @param sessionId
	 * @param salesInvId
	 * @return
	 */
	public String createKey(String sessionId, Integer salesInvId) {

		// The key depends only on salesInvId; sessionId is ignored, so two sessions asking for the
		// same bon hit one entry, e.g. 42 gives "SI_42".
		StringBuilder sb = new StringBuilder();
		sb.append("SI_").append(salesInvId);
		return sb.toString();
	}

	/**
	 * Versuch, ein Bon für die SessionId zu lock, true des gelungen ist
	 * 
	 * @see net.rl.obj.json.transaction.ISalesInvLockHandler#setLock(java.lang.String,
	 *      java.lang.Integer)
	 */
	public boolean setLock(String sessionId, Integer salesInvId) {

		// Key für die Sperrliste zusammenstellen
		String key = this.createKey(sessionId, salesInvId);

		// Stays true when the entry was just created, because the new element already carries this
		// session.
		boolean sameLock = true;

		synchronized (this.locks) {

			LockElement el = this.locks.get(key);

			// Wenn noch kein Lock definiert ist
			if (el == null) {
				// Neu erzeugen und in die Liste eintragen
				el = new LockElement();
				el.sessionId = sessionId;
				el.salesInvId = salesInvId;
				el.id = key;
				this.locks.put(el.id, el);
			}

			System.err.println("setLock sessionId : " + sessionId);

			// Wenn eine andere SessionId mit dem Lock registriert ist
			if (!el.sessionId.equals(sessionId)) {
				// Ja, dann fehlschlagen
				sameLock = false;
			} // Wenn wir hier sind, ist ein Lock vorhanden, der zu unserer SessionId gehört
			else {
				// Dann die letzte Benutzung neu setzen
				el.lastAccessTs = new Date();
			}
		}

		return sameLock;
	}

	/**
	 * Eigentümer des Locks wechseln
	 * 
	 * @param newSessionId
	 * @param salesInvId
	 */
	public void switchLock(String newSessionId, Integer salesInvId) {

		// Key für die Sperrliste zusammenstellen
		String key = this.createKey(newSessionId, salesInvId);
		String message = "";
		synchronized (this.locks) {

			LockElement el = this.locks.get(key);

			// Wenn noch kein Lock definiert ist
			if (el == null) {
				// Neu erzeugen und in die Liste eintragen
				el = new LockElement();
				el.salesInvId = salesInvId;
				el.id = key;
				this.locks.put(el.id, el);
			}
			// On a freshly created entry the old session is still null and appears as the text
			// null in the message.
			message = this.createWsMessage(salesInvId, newSessionId, el.sessionId);
			// Neuen Eigentümer eintragen
			el.sessionId = newSessionId;

			// Zeitpunkt der letzten Benutzung merken
			el.lastAccessTs = new Date();

		}

		// The message is sent outside the synchronized block so a slow handler does not hold the
		// lock map; send failures are only printed and the switch stays in place.
		try {
			if (this.messageHandler != null) {
				this.messageHandler.sendWSMessage(message);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * erzeugt die Mitteilungsdaten an die Kasse ob ein Lock umgeschaltet wurde
	 * 
	 * @param salesInvId
	 * @param newSessionId
	 * @param oldSessionId
	 * @return
	 */
	private String createWsMessage(Integer salesInvId, String newSessionId, String oldSessionId) {

		String message = "";

		message += "{ ";
		message += " \"notify\" : \"lockswitched\",";
		message += " \"oldSession\" : \"" + oldSessionId + "\",";
		message += " \"newSession\" : \"" + newSessionId + "\",";
		// intValue throws on a null salesInvId, after the entry has already been stored.
		message += " \"noteId\" : " + salesInvId.intValue();
		message += "}";

		return message;
	}

	/**
	 * Einen Lock anhand der betreffenden SessionId entfernen
	 * 
	 * @see net.rl.obj.json.transaction.ISalesInvLockHandler#removeLock(java.lang.String,
	 *      java.lang.Integer)
	 */
	public void removeLock(String sessionId, Integer salesInvId) {

		// Key für die Sperrliste zusammenstellen
		String key = this.createKey(sessionId, salesInvId);

		synchronized (this.locks) {
			LockElement el = this.locks.get(key);
			// Nur die Session, der der Lock gehört, darf ihn entfernen
			if (el != null && sessionId.equals(el.sessionId)) {
				this.locks.remove(key);
			}
		}

	}

	/**
	 * Sperren aufheben, die länger als die übergebene Zeit her sind
	 * 
	 * @see net.rl.obj.json.transaction.ISalesInvLockHandler#removeLocks(java.util.Date)
	 */
	public void removeLocks(Date ts) {

		synchronized (this.locks) {

			// Keys are collected first and removed afterwards, because removing from the map while
			// iterating its key set would throw ConcurrentModificationException.
			HashSet<String> locksToDelete = new HashSet<String>();
			for (String key : this.locks.keySet()) {
				LockElement el = this.locks.get(key);
				// Wenn der Lock älter ist, als die übergebene Zeit
				if (el.lastAccessTs.before(ts)) {
					locksToDelete.add(key);
				}
			}

			// Ungültige Lock löschen
			for (String key : locksToDelete) {
				this.locks.remove(key);
			}

		}

	}

	public void setMessageHandler(IMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

}
