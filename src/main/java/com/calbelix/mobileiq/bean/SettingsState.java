/*
 * A serializable set of independent flags, connection settings and strings, each with a plain
 * getter and setter. Nothing links the fields: setting finished does not clear running, and level
 * accepts any int. Every string starts as "" and every flag starts as false.
 */
package com.calbelix.mobileiq.bean;

import java.io.Serializable;

public class SettingsState implements Serializable {

	/**
	 * These are the named values for level, which starts at STATUS_IDLE. setLevel stores any int
	 * without checking it against them.
	 */
	public final static int STATUS_IDLE = 0;
	public final static int STATUS_ACTIVE = 1;
	public final static int STATUS_DONE = 2;

	/**
	 * The UID is fixed, so adding or removing a field does not by itself break reading older
	 * serialized data. On read, a newly added field gets the Java default (null, false or 0), not
	 * its initializer here.
	 */
	private static final long serialVersionUID = 1L;

	private int level = STATUS_IDLE;
	private boolean connected = false;
	/**
	 * running, paused, finished, failed and cancelled are separate booleans. The class does not
	 * enforce that only one is true, so callers must keep them consistent.
	 */
	private boolean running = false;
	private boolean paused = false;
	private boolean finished = false;
	private boolean failed = false;
	private boolean cancelled = false;

	private boolean hidden = false;
	private String title = "";
	private boolean loaded = false;
	
	/**
	 * These settings start as "", so reading one before it is set gives "". A setter given null
	 * stores null, and the getter then returns it. port is kept as text with no parsing or range
	 * check.
	 */
	private String host = "";
	private String port = "";
	private String path = "";
	private String user = "";
	private String password = "";
	
	private String token = "";
	private String region = "";
	private String version = "";
	
	/**
	 * These four flags are only stored and read back through their getters. Nothing in this class
	 * acts on them.
	 */
	private boolean verified = false;
	private boolean locked = false;
	private boolean debug = false;
	private boolean secure = false;

	public boolean isConnected() {
		return connected;
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
}
