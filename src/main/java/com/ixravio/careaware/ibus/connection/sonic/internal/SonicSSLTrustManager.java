package com.ixravio.careaware.ibus.connection.sonic.internal;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that SonicMQ uses for SSL broker connections (system property {@code sonic.mq.ssl.trustManager}): a
 * broker's certificate must be valid for the JVM's trust store and name, as its common name, one of the brokers the
 * connections were configured with.
 */
public class SonicSSLTrustManager implements X509TrustManager {
    /** A broker of a URL list, {@code [protocol://]host[:port][/...]}; other pieces (e.g. {@code p#quota#size}) name none. */
    private static final Pattern BROKER_URL = Pattern.compile("(?:\\w+://)?([\\w.-]+)(?::\\d+)?(?:/.*)?");
    private static final Set<String> TRUSTED_BROKER_NAMES = ConcurrentHashMap.newKeySet();

    private final X509TrustManager defaultTrustManager;

    public SonicSSLTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
            }
        }
        this.defaultTrustManager = found;
    }

    /**
     * Trusts the host names of the broker URLs, e.g. {@code ssl://broker1:2506,broker2:2506[ssl://broker3:2506]}.
     */
    public static void addTrustedBrokerNames(String urls) {
        for (String url : urls.split("[,\\[\\]]")) {
            Matcher broker = BROKER_URL.matcher(url.trim());
            if (broker.matches()) {
                TRUSTED_BROKER_NAMES.add(broker.group(1).toLowerCase(Locale.ENGLISH));
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkServerTrusted(chain, authType);
        try {
            for (Rdn rdn : new LdapName(chain[0].getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())
                    && TRUSTED_BROKER_NAMES.contains(rdn.getValue().toString().toLowerCase(Locale.ENGLISH))) {
                    return;
                }
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("Broker certificate " + chain[0].getSubjectX500Principal() + " names no trusted broker");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
