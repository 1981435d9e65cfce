package com.ralvivan.support.onu.bean;

/**
 * The name some Broadcom commands use for {@link CommandBean}.
 */
public class BeanOnuCmd extends CommandBean {
}
