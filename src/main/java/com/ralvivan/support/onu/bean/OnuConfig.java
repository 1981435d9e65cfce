package com.ralvivan.support.onu.bean;

/**
 * Settings of a zero-config registration: the LOID (inherited) and the account paired with it.
 */
public class OnuConfig extends BeanOnuConfig {
    public String account;
}
