/* Stand-in for the SonicMQ client (not the real product): JNDI access to the Directory Service
 * (DirectoryStandIn) of Context.PROVIDER_URL. */
package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.standin.DirectoryStandIn;

import java.util.Collections;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Opens the JNDI tree of a Sonic domain ({@value #DOMAIN}, default {@value #DEFAULT_DOMAIN}) in the
 * Directory Service at {@link Context#PROVIDER_URL} (a comma-separated list: the first running one).
 */
public class MFContextFactory implements InitialContextFactory {
    /** Environment property naming the Sonic domain. */
    public static final String DOMAIN = "com.bradetec.jndi.mfcontext.domain";
    /** Domain used when the environment names none. */
    public static final String DEFAULT_DOMAIN = "Domain1";

    @Override
    public Context getInitialContext(final Hashtable<?, ?> environment) throws NamingException {
        final Hashtable<?, ?> env = environment == null ? new Hashtable<>() : environment;
        final Object url = env.get(Context.PROVIDER_URL);
        final Object domain = env.get(DOMAIN);
        try {
            final DirectoryStandIn service = DirectoryStandIn.connect(url == null ? null : url.toString());
            final String domainName = domain == null ? DEFAULT_DOMAIN : domain.toString();
            service.jndiRoot(domainName);
            return new MFContext(service, domainName, Collections.emptyList(), env);
        } catch (MFRuntimeException e) {
            final NamingException failure = new NamingException("Cannot connect to the Directory Service at " + url);
            failure.setRootCause(e);
            throw failure;
        }
    }
}
