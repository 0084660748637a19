package stub.server;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for the host's trust store: a security provider, named in stubs/security.properties
 * as security.provider.13 and as ssl.TrustManagerFactory.algorithm ("StubPKIX"), whose
 * TrustManagerFactory adds the stand-in server's certificate to whatever key store it is given
 * (the platform's trusted certificates when given none), then hands on to PKIX. So the app's
 * pinned-certificate client and Qiniu's SDK reach the stand-in unchanged.
 */
public final class StubTrustProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public StubTrustProvider() {
        super("StubTrust", 1.0, "Trust for the stand-in server's certificate");
        put("TrustManagerFactory.StubPKIX", Factory.class.getName());
    }

    /** PKIX over the given key store plus the stand-in's certificate. */
    public static final class Factory extends TrustManagerFactorySpi {

        private TrustManagerFactory pkix;

        @Override
        protected void engineInit(KeyStore keyStore) throws KeyStoreException {
            try {
                pkix = pkix();
                KeyStore store = keyStore != null ? keyStore : platformStore();
                try {
                    store.setCertificateEntry(Certs.ALIAS, Certs.certificate());
                } catch (Exception e) {
                    System.err.println("stub-server: no certificate to trust: " + e);
                }
                pkix.init(store);
            } catch (KeyStoreException e) {
                throw e;
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
        }

        @Override
        protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
            try {
                pkix = pkix();
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            pkix.init(params);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            if (pkix == null) {
                throw new IllegalStateException("TrustManagerFactory not initialized");
            }
            return pkix.getTrustManagers();
        }

        /** The first provider's PKIX (Conscrypt's under Robolectric, else the JDK's). */
        private static TrustManagerFactory pkix() throws Exception {
            return TrustManagerFactory.getInstance("PKIX");
        }

        /** The certificates that the platform trusts by default, in a new key store. */
        private static KeyStore platformStore() throws Exception {
            TrustManagerFactory platform = pkix();
            platform.init((KeyStore) null);
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            int index = 0;
            for (TrustManager manager : platform.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    for (X509Certificate cert : ((X509TrustManager) manager).getAcceptedIssuers()) {
                        store.setCertificateEntry("platform-" + index++, cert);
                    }
                }
            }
            return store;
        }
    }
}
