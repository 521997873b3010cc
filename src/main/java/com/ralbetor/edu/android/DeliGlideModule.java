/*
 * Glide module that routes every GlideUrl image download through an OkHttp client built here.
 * createOkHttpClient wraps the platform's default X509 trust manager in a delegating manager,
 * installs it in an SSLContext and gives its socket factory to OkHttp together with a hostname
 * verifier. registerComponents runs during Glide initialisation and replaces the default
 * GlideUrl-to-InputStream loader with an OkHttp loader that uses this client.
 */
package com.ralbetor.edu.android;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

public class DeliGlideModule extends AppGlideModule {

    /**
     * Any checked failure (missing algorithm, key store or context init) is rethrown as
     * RuntimeException, so Glide initialisation fails instead of continuing without a client.
     */
    public static OkHttpClient createOkHttpClient() {
        // Create an SSL socket Factory whose trust manager checks servers against the system's CAs
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default set of trusted CA
            // certificates.
            trustManagerFactory.init((KeyStore) null);
            // Only the first trust manager is used; if it were not an X509TrustManager the cast
            // would throw ClassCastException, which the outer catch wraps.
            final X509TrustManager systemTrust = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain,
                                                       String authType) throws CertificateException {
                            // Each check forwards to the system manager, so a rejected chain
                            // throws CertificateException exactly as the default would.
                            systemTrust.checkClientTrusted(chain, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain,
                                                       String authType) throws CertificateException {
                            systemTrust.checkServerTrusted(chain, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return systemTrust.getAcceptedIssuers();
                        }
                    }
            };

            // Install the checking trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean the context offers no client certificate; the SecureRandom
            // seeds the handshake.
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp needs the same trust manager as the socket factory so it can clean
            // certificate chains consistently.
            builder.sslSocketFactory(socketFactory, (X509TrustManager) trustManagers[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    // Each verified host name is printed to standard output before the standard
                    // OkHttp hostname check decides the result.
                    System.out.println("DeliGlideModule.verify " + s);
                    return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                }
            });
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // A new client is built on each call; Glide calls this once when it initialises.
        OkHttpClient client = createOkHttpClient();
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(client));
    }
}
