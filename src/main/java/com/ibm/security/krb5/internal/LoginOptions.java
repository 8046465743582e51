package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The options a login asks for; a cached credential is used only if its
 * forwardable, proxiable and renewable flags equal them (see TicketFlags.match).
 */
public class LoginOptions extends KDCOptions {
}
