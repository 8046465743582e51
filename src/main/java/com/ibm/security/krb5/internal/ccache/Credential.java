package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential as the cache file holds it: the ticket, kept as its DER
 * encoding, with the client's view of it.
 */
public class Credential {

    /** One authorization data entry: its type and contents. */
    public static class AuthData {
        final int type;
        final byte[] data;

        public AuthData(int type, byte[] data) {
            this.type = type;
            // The data is copied, so later changes to the caller's array do not change the entry;
            // null data throws NullPointerException.
            this.data = data.clone();
        }
    }

    final PrincipalName cname;
    final PrincipalName sname;
    final EncryptionKey key;
    final KerberosTime authtime;
    final KerberosTime starttime;
    final KerberosTime endtime;
    final KerberosTime renewTill;
    final boolean isEncInSKey;
    final TicketFlags flags;
    final HostAddresses caddr;
    final AuthData[] authorizationData;
    final byte[] ticket;
    final byte[] secondTicket;

    /**
     * Builds a credential; starttime, renewTill, caddr, authorizationData and
     * secondTicket may be null.
     */
    public Credential(PrincipalName cname, PrincipalName sname, EncryptionKey key,
            KerberosTime authtime, KerberosTime starttime, KerberosTime endtime, KerberosTime renewTill,
            boolean isEncInSKey, TicketFlags flags, HostAddresses caddr, AuthData[] authorizationData,
            byte[] ticket, byte[] secondTicket) {
        this.cname = cname;
        this.sname = sname;
        this.key = key;
        // Null times are written as 0 and read back as time 0, not null.
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.caddr = caddr;
        // A null array becomes an empty one, so the writer can loop over it without a null check.
        this.authorizationData = authorizationData == null ? new AuthData[0] : authorizationData.clone();
        // The ticket is required, and null throws NullPointerException.
        this.ticket = ticket.clone();
        // A null second ticket is stored as empty and written with zero length, so it reads back
        // as empty, not null.
        this.secondTicket = secondTicket == null ? new byte[0] : secondTicket.clone();
    }
}
