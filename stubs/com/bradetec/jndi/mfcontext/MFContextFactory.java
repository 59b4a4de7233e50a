/* Stand-in for the SonicMQ client (not the real product): JNDI access to the Directory Service
 * (DirectoryStandIn) of Context.PROVIDER_URL. */
package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.standin.DirectoryStandIn;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/** Opens the JNDI tree of the domain {@value #DOMAIN} (default {@value #DEFAULT_DOMAIN}). */
public class MFContextFactory implements InitialContextFactory {
    public static final String DOMAIN = "com.bradetec.jndi.mfcontext.domain";
    public static final String DEFAULT_DOMAIN = "Domain1";

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        String url = (String) environment.get(Context.PROVIDER_URL);
        String domain = (String) environment.get(DOMAIN);
        try {
            DirectoryStandIn service = DirectoryStandIn.connect(url);
            return new MFContext(service, domain == null ? DEFAULT_DOMAIN : domain, List.of());
        } catch (MFRuntimeException e) {
            throw MFContext.failure("Cannot connect to the Directory Service at " + url, e);
        }
    }
}
