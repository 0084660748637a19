/*
 * Builds an OkHttpClient and wraps it in HttpClient for HTTPS calls. create(timeout) first builds
 * a trust manager from one embedded PEM certificate, then passes it to create(timeout,
 * trustManager). That method makes a TLS socket factory from the trust manager and uses the
 * platform's default hostname verifier. It gives the connect, read and write steps the same
 * timeout, and adds an interceptor that follows a single 307 redirect.
 */
package com.cj.lib.app.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * HTTP客户端
 * 
 */
public class HttpClient {

    /**
     * Set once in the private constructor and never replaced.
     */
    private final OkHttpClient client;

    private HttpClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * 获取OkHttpClient
     * 
     * @return OkHttpClient
     */
    public OkHttpClient getClient() {
        return client;
    }

    /**
     * 创建HttpClient
     * 
     * @param timeout 超时时间
     * @return HttpClient
     */
    public static HttpClient create(long timeout) {
        X509TrustManager trustManager = createDefaultTrustManager();
        // If building the trust manager fails, it is null, and that null is passed straight on.
        return create(timeout, trustManager);
    }

    /**
     * 创建HttpClient
     * 
     * @param timeout 超时时间
     * @param trustManager 信任管理器
     * @return HttpClient
     */
    public static HttpClient create(long timeout, final X509TrustManager trustManager) {
        // The timeout is in seconds for all three phases, so create(30) gives 30 s each.
        // addInterceptor makes the redirect interceptor wrap the whole call, so it sees each
        // response after OkHttp's own follow-up handling.
        OkHttpClient client = new OkHttpClient().newBuilder()
                                                .sslSocketFactory(createSocketFactory(trustManager),
                                                                  trustManager)
                                                .hostnameVerifier(createHostnameVerifier())
                                                .connectTimeout(timeout, TimeUnit.SECONDS)
                                                .readTimeout(timeout, TimeUnit.SECONDS)
                                                .writeTimeout(timeout, TimeUnit.SECONDS)
                                                .addInterceptor(new RedirectInterceptor())
                                                .build();

        return new HttpClient(client);
    }

    private static X509TrustManager createDefaultTrustManager() {
        Log.e("***", "common BuildConfig.RELEASE");
        // Stays null if any step below throws.
        X509TrustManager trustManager = null;

        try {
            // 初始化信任管理器
            InputStream[] certificateStreams = new InputStream[] {
                    new Buffer().writeUtf8("-----BEGIN CERTIFICATE-----\nMIIDADCCAegCCQCmDVRjqAV/nzANBgkqhkiG9w0BAQUFADBCMQswCQYDVQQGEwJYWDEVMBMGA1UE\nBwwMRGVmYXVsdCBDaXR5MRwwGgYDVQQKDBNEZWZhdWx0IENvbXBhbnkgTHRkMB4XDTE2MDYxNDA4\nMjYxMFoXDTI2MDYxMjA4MjYxMFowQjELMAkGA1UEBhMCWFgxFTATBgNVBAcMDERlZmF1bHQgQ2l0\neTEcMBoGA1UECgwTRGVmYXVsdCBDb21wYW55IEx0ZDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCC\nAQoCggEBALR1XdOxECBgTC6IDdKPdiR7XQtbZ4eSZRz3EtJcG74IlfpgKTibh4yTJJOIqXSktlmd\nQm3XQKNfJ7LOjFxuPhObQuhEKws/FwX3bciZLaOzkxclHRieJ/Qk+5U5GI4QCqSRl9t/ycSyZ9jc\nVxKqDsNtvfw49yM/eyQbbgoHxTmNHXYmHbZtWTep8TWhpPsPxdosXGbNFuBkOTo4JFyHhQacENIi\njoII6LB/5J//HdF2XBFkVODDAf9x2fVtRe7u/n8bIm10t8gvipEXoC9n6ZrKjeT92K2vq+IiCiQD\ngBK8y7Pc0bnmFwR3NYSV1yPGSTFg+3QFqCuts8+Iro1yTAkCAwEAATANBgkqhkiG9w0BAQUFAAOC\nAQEAfhrEb8/RRFk3NggryppF2axdAyp7BrfrhSc1KN+czFISm7HGyHuyy3W7dFovHQWB5IWQeOYo\nCNIR8Ha0W6gZ5FXvGeA6iTAbM2Y4AtT5H5LUCq6ysxTncfO072zz9NgwElruR0m+QoIQjhF4taHf\naQ6EVABf7YH5bz2rElQVSkzztovGeLF+MkH49MGJpfZLLrY1EPLJCmRfiNFv5IufiIjgH89L5Esw\nZSC1eYjvBA1X61/+pCnYNqsfdfQ4TywIFiDZIRhFoQkam3Abg1a4ddOdJsOe7nr7m02kx+e1SHEn\nwREyWuM9O+RvPp2tUd7kq9Dy77oh8HH8gp0vePkA5g==\n-----END CERTIFICATE-----").inputStream()
            };
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore, so only the embedded certificate is
            // trusted and the system CAs are not.
            keyStore.load(null);

            // Each certificate gets an alias from a counter: "0", "1", and so on.
            int index = 0;
            for (InputStream certificateStream : certificateStreams) {
                keyStore.setCertificateEntry(Integer.toString(index++),
                                             certificateFactory.generateCertificate(certificateStream));

                // Each stream is closed once it has been parsed; a failure to close is ignored.
                if (certificateStream != null) {
                    try {
                        certificateStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // 初始化TrustManagerFactory
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(defaultAlgorithm);
            // A factory set up from this keystore yields trust managers that accept only chains
            // ending in its certificates.
            trustManagerFactory.init(keyStore);

            // 默认只有一个trustManager
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (Exception e) {
            e.printStackTrace();
            trustManager = null;
        }

        return trustManager;
    }

    private static HostnameVerifier createHostnameVerifier() {
        // The platform verifier checks that the server certificate matches the requested host
        // name.
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    private static javax.net.ssl.SSLSocketFactory createSocketFactory(TrustManager trustManager) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is sent. Peer checking depends
            // only on the supplied trust manager.
            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A checked security failure becomes an unchecked Error that propagates out of create.
            throw new AssertionError();
        }
    }

    /**
     * Re-sends a request once when the response code is 307. A second 307 is returned as it is.
     */
    static class RedirectInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);

            // 状态码307表示临时重定向
            if (response.code() == 307) {
                String redirectUrl = response.header("Location");
                HttpUrl redirectHttpUrl = redirectUrl == null ? null : request.url().resolve(redirectUrl);
                if (redirectHttpUrl == null) {
                    return response;
                }
                // The first response body is closed to release its connection before the second
                // call goes out.
                response.body().close();
                // The new request keeps the original method, headers and body; only the URL
                // changes.
                Request redirectRequest = request.newBuilder().url(redirectHttpUrl).build();
                return chain.proceed(redirectRequest);
            }
            return response;
        }

    }

}
