/*
 * Builds an apache SSLSocketFactory for TLS with a client certificate. The key named by alias is
 * read from a PKCS12 stream and offered as the client identity, while the trust manager makes no
 * checks on server chains and the hostname verifier accepts every host.
 * SyncHttpClient.setSSLSocketFactory takes the result and wraps it for HttpsURLConnection.
 */
package cn.com.selmelin.android.tools.net;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.*;

/**
 * 出示 PKCS12 中的客户端密钥，信任任何服务器证书与主机名
 */
public class TrustAnyVerifiClientSSLSocketFactory {

    public static SSLSocketFactory getDefineSSLSocketFactory(InputStream p12, String storePass, String alias,
                                                             String keyPass) throws IOException {
        // try-with-resources closes the caller's p12 stream whether loading succeeds or fails.
        try (InputStream in = p12) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, storePass.toCharArray());
            KeyStore client = KeyStore.getInstance("PKCS12");
            // A new empty keystore that will hold only the alias entry, so the key manager offers
            // just that key even if the file holds others.
            client.load(null, null);
            // keyPass unlocks the source key and also protects the copied entry, and kmf.init uses
            // the same password, so all three must match.
            client.setKeyEntry(alias, store.getKey(alias, keyPass.toCharArray()), keyPass.toCharArray(),
                    store.getCertificateChain(alias));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(client, keyPass.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // Both check methods return without throwing, which accepts any chain;
            // getAcceptedIssuers lists no issuers.
            context.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            SSLSocketFactory factory = new SSLSocketFactory(context.getSocketFactory());
            factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            return factory;
        } catch (GeneralSecurityException e) {
            // Keystore, key and context errors are rethrown as IOException, so callers handle a
            // single exception type.
            throw new IOException(e);
        }
    }
}
