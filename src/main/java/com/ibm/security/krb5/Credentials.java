/*
 * Groups a ticket with the client and server names and the session key that go with it. Each value
 * is set once in the constructor and returned as the same reference, with no copying or checks, so
 * a null argument stays null.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;

/**
 * A service ticket with its client, server and session key.
 */
public class Credentials {

    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }
}
