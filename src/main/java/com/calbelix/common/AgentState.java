/*
 * Holds process-wide collection state on one lazily created instance: a numeric status, two enable
 * flags parsed from strings, and a token.
 */
package com.calbelix.common;

/**
 * 采集状态
 *
 */
public class AgentState {

    private static AgentState instance = null;

    private int status = 0;
    private boolean primaryEnabled = false;
    private boolean secondaryEnabled = false;
    private String token;

    public static AgentState getInstance() {
        if (instance == null) {
            instance = new AgentState();
        }
        return instance;
    }

    private AgentState() {
        super();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPrimaryEnabled(String enabled) {
        // Only the exact string "1" enables; null, "true" or "01" all disable.
        if ("1".equals(enabled)) {
            this.primaryEnabled = true;
        } else {
            this.primaryEnabled = false;
        }
    }

    public void setSecondaryEnabled(String enabled) {
        // The enabling value here is "2", not "1"; any other string, including null, disables.
        if ("2".equals(enabled)) {
            this.secondaryEnabled = true;
        } else {
            this.secondaryEnabled = false;
        }
    }

    public boolean isPrimaryEnabled(){ return this.primaryEnabled; }

    public boolean isSecondaryEnabled() {
        return this.secondaryEnabled;
    }

    public int getStatus() {
        return this.status;
    }

    public void setToken(String token){ this.token = token; }

    public String getToken(){ return this.token; }
}
