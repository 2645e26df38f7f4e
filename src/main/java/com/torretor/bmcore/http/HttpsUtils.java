/*
 * Builds the TLS parts used with HttpsURLConnection. getSslSocketFactory finds the platform's X509
 * trust manager, wraps it in TorreTorTrustManager and installs that in a fresh SSLContext.
 * getHostnameVerifier checks the leaf certificate's names before passing the host to the platform
 * verifier. VerifyCertificateIP is a separate check that resolves the certificate's names and
 * compares the results with its IP entries. getDnsNames feeds both name checks, so a change to how
 * names are gathered affects both of them.
 */
package com.torretor.bmcore.http;

import android.content.Context;

import com.torretor.common.util.log.LogUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS setup for the HttpsURLConnection requests (chat config, warrant, license). A server chain
 * whose leaf issuer names TorreTor is trusted (the rule WebFragment applies to SSL errors); any
 * other chain goes to the platform's trust manager.
 */
public class HttpsUtils {

    private static final String TAG = "HttpsUtils";

    /**
     * These are the type tags of getSubjectAlternativeNames entries. Each entry is a list whose
     * first item is the tag (2 for a DNS name, 7 for an IP address) and whose second item is the
     * value as a String.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    public static class SSLParams {
        public SSLContext sslContext;
        public SSLSocketFactory sSLSocketFactory;
    }

    /**
     * On a GeneralSecurityException the error is only logged, and the returned SSLParams has both
     * fields null, so callers must check them before use.
     */
    public static SSLParams getSslSocketFactory(Context context) {
        SSLParams params = new SSLParams();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store. The first
            // X509TrustManager found becomes the fallback for every chain the issuer test does not
            // accept.
            tmf.init((KeyStore) null);
            X509TrustManager platform = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    platform = (X509TrustManager) tm;
                    break;
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {new TorreTorTrustManager(platform)}, null);
            params.sslContext = sslContext;
            params.sSLSocketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            LogUtils.e(TAG, "Cannot set up TLS: " + e);
        }
        return params;
    }

    /**
     * Accepts the host when it matches one of the certificate's DNS names (exactly or by a "*."
     * wildcard); otherwise asks the platform's default verifier.
     */
    public static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String host, SSLSession session) {
                try {
                    // certs[0] is the server's own certificate. A match on any of its names,
                    // including the subject CN that getDnsNames appends, accepts the host without
                    // the platform check.
                    Certificate[] certs = session.getPeerCertificates();
                    if (certs.length > 0 && certs[0] instanceof X509Certificate) {
                        for (String name : getDnsNames((X509Certificate) certs[0])) {
                            if (hostMatches(host, name)) {
                                return true;
                            }
                        }
                    }
                } catch (SSLPeerUnverifiedException e) {
                    LogUtils.w(TAG, "No peer certificate: " + e);
                }
                // This is reached when no name matches, when the leaf is not X509, or when the
                // session has no peer certificate, so those cases get the platform's normal
                // verification.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
            }
        };
    }

    /**
     * Checks that one of the leaf certificate's DNS names resolves to one of its IP addresses.
     * @return the certificate's serial number as upper-case hex, or "" when they do not match
     */
    public static String VerifyCertificateIP(Certificate[] certs) {
        // "" is the result of every failing path: a missing or non-X509 leaf here, an unparsable
        // IP entry below, or no resolved address matching.
        if (certs == null || certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
            return "";
        }
        X509Certificate cert = (X509Certificate) certs[0];
        List<InetAddress> certIps = new ArrayList<InetAddress>();
        try {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    // The catch sits outside the loop, so one IP entry that fails to parse ends
                    // the whole check with "", even when other entries are valid.
                    if ((Integer) san.get(0) == SAN_IP) {
                        // An IP literal is parsed without a lookup.
                        certIps.add(InetAddress.getByName((String) san.get(1)));
                    }
                }
            }
        } catch (CertificateParsingException | UnknownHostException e) {
            LogUtils.w(TAG, "Bad subjectAltName: " + e);
            return "";
        }

        // The names include the subject CN as well as the DNS entries. Each lookup queries DNS and
        // blocks the calling thread. Wildcard names are skipped because they cannot be resolved.
        for (String name : getDnsNames(cert)) {
            if (name.startsWith("*.")) {
                continue;
            }
            try {
                // InetAddress equality compares the raw address bytes, so a resolved address
                // matches an IP entry whatever host name it carries. For example, a match on a
                // certificate with serial 255 returns "FF".
                for (InetAddress address : InetAddress.getAllByName(name)) {
                    if (certIps.contains(address)) {
                        return cert.getSerialNumber().toString(16).toUpperCase(Locale.US);
                    }
                }
            } catch (UnknownHostException e) {
                // A name that does not resolve is only logged, and the remaining names are still
                // tried.
                LogUtils.w(TAG, "Cannot resolve " + name);
            }
        }
        return "";
    }

    /** SAN DNS names, then the subject CN. */
    private static List<String> getDnsNames(X509Certificate cert) {
        // DNS entries are added first, in certificate order, and the CN last. A parse error in the
        // alternative names still leaves the CN to be collected.
        List<String> names = new ArrayList<String>();
        try {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    if ((Integer) san.get(0) == SAN_DNS) {
                        names.add((String) san.get(1));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            LogUtils.w(TAG, "Bad subjectAltName: " + e);
        }
        // The principal's string form lists comma-separated attribute=value pairs, so each trimmed
        // pair starting with CN= yields one name.
        for (String part : cert.getSubjectX500Principal().getName().split(",")) {
            if (part.trim().startsWith("CN=")) {
                names.add(part.trim().substring(3));
            }
        }
        return names;
    }

    /**
     * Matching ignores case, and "*." covers exactly one leftmost label. Host a.b.c has its first
     * dot at index 1, so ".b.c" is compared with "*.b.c" minus the star and matches. Host x.a.b.c
     * gives ".a.b.c" and fails. A host with no dot gets -1, so only an exact match counts.
     */
    private static boolean hostMatches(String host, String name) {
        if (host.equalsIgnoreCase(name)) {
            return true;
        }
        int dot = host.indexOf('.');
        return name.startsWith("*.") && dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1));
    }

    /**
     * Trusts a chain whose leaf issuer DN contains "TorreTor"; otherwise delegates.
     */
    private static class TorreTorTrustManager implements X509TrustManager {

        private final X509TrustManager platform;

        TorreTorTrustManager(X509TrustManager platform) {
            this.platform = platform;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // contains is case-sensitive and reads only chain[0]'s issuer DN. On a match the
            // method returns without throwing, which the TLS layer takes as trust, and the
            // platform manager is never asked.
            if (chain != null && chain.length > 0
                    && chain[0].getIssuerX500Principal().getName().contains("TorreTor")) {
                return;
            }
            // A null or empty chain also lands here, so the platform manager decides it.
            platform.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }
}
