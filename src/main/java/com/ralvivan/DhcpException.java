package com.ralvivan;

/** The network card could not be prepared for DHCP. */
public class DhcpException extends Exception {
}
