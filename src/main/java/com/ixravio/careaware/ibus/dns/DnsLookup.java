package com.ixravio.careaware.ibus.dns;

import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

/**
 * DNS look-ups with dnsjava's default resolver. dnsjava takes its servers from the system property
 * <code>dns.server</code> (comma separated <code>host[:port]</code> entries) when set, else from the system's
 * resolver settings; a change of <code>dns.server</code> is picked up by the next look-up.
 */
public final class DnsLookup {
    private static final I18N I18N = I18NFactory.createI18N(DnsLookup.class);

    /** Value of <code>dns.server</code> the default resolver was last set up with; at first equal to none. */
    private static Object appliedServers = new Object();

    private DnsLookup() {
    }

    /**
     * Looks up the SRV records of a name such as <code>_service._tcp.example.com</code>, by priority (lowest first)
     * and then weight (highest first); empty when there are none or the look-up fails.
     */
    public static List<SrvConnectionRecord> lookupSrvRecords(String name) {
        List<SrvConnectionRecord> result = new ArrayList<>();
        try {
            refreshResolver();
            Lookup lookup = new Lookup(name, Type.SRV);
            Record[] records = lookup.run();
            if (lookup.getResult() != Lookup.SUCCESSFUL) {
                I18N.trace("No SRV records for {0}: {1}", name, lookup.getErrorString());
                return result;
            }
            for (Record record : records) {
                if (record instanceof SRVRecord srv) {
                    result.add(new SrvConnectionRecord(srv.getTarget().toString(), srv.getPort(), srv.getPriority(),
                            srv.getWeight()));
                }
            }
        } catch (Exception e) {
            I18N.trace("Error looking up SRV records for {0}", e, name);
            return new ArrayList<>();
        }
        result.sort(Comparator.comparingInt(SrvConnectionRecord::getPriority)
                .thenComparing(Comparator.comparingInt(SrvConnectionRecord::getWeight).reversed()));
        I18N.trace("SRV records for {0}: {1}", name, result);
        return result;
    }

    /** Sets dnsjava's default resolver up again when <code>dns.server</code> changed since it was set up. */
    private static synchronized void refreshResolver() {
        String servers = System.getProperty("dns.server");
        if (!Objects.equals(servers, appliedServers)) {
            ResolverConfig.refresh();
            Lookup.refreshDefault();
            appliedServers = servers;
        }
    }
}
