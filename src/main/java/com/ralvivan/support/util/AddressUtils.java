package com.ralvivan.support.util;

/**
 * The same IPv4 check as {@link IpUtils}, under the name DhcpSetup also uses.
 */
public class AddressUtils extends IpUtils {
}
